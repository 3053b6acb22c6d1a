/*
 * Binds fixed text; a candidate passes when AutofillOverlayService.containsIgnoreCaseWord(text,
 * candidate) returns true, and a non-String candidate throws ClassCastException.
 */
package net.zetetic.strip.services.autofill;

import net.zetetic.strip.core.Predicate;

public final class OverlayPackagePredicate implements Predicate {

    public final CharSequence text;

    public OverlayPackagePredicate(CharSequence text) {
        this.text = text;
    }

    public final boolean test(Object value) {
        return AutofillOverlayService.containsIgnoreCaseWord(this.text, (String) value);
    }
}
