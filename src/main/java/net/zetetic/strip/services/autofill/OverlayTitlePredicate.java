/*
 * Binds fixed text; a candidate passes when AutofillOverlayService.containsIgnoreCaseToken(text,
 * candidate) returns true, and a non-String candidate throws ClassCastException.
 */
package net.zetetic.strip.services.autofill;

import net.zetetic.strip.core.Predicate;

public final class OverlayTitlePredicate implements Predicate {

    public final CharSequence text;

    public OverlayTitlePredicate(CharSequence text) {
        this.text = text;
    }

    public final boolean test(Object value) {
        return AutofillOverlayService.containsIgnoreCaseToken(this.text, (String) value);
    }
}
