/*
 * Binds fixed text; a candidate passes when AutofillOverlayService.containsIgnoreCase(text,
 * candidate) returns true, and a non-String candidate throws ClassCastException.
 */
package net.zetetic.strip.services.autofill;

import net.zetetic.strip.core.Predicate;

public final class OverlayTextPredicate implements Predicate {

    public final CharSequence text;

    public OverlayTextPredicate(CharSequence text) {
        this.text = text;
    }

    public final boolean test(Object value) {
        return AutofillOverlayService.containsIgnoreCase(this.text, (String) value);
    }
}
