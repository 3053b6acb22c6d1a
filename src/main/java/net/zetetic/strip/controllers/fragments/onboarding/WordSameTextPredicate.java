/*
 * A String predicate like WordMatchPredicate but using WordEntryTextWatcher.isSameText as its
 * comparison. Composition goes through the same Predicates helpers.
 */
package net.zetetic.strip.controllers.fragments.onboarding;

import net.zetetic.strip.core.Predicate;
import net.zetetic.strip.core.Predicates;

public final class WordSameTextPredicate implements Predicate<String> {
    /**
     * Kept as the passed reference, so later changes to a mutable CharSequence affect each later
     * test.
     */
    public final CharSequence text;

    public WordSameTextPredicate(CharSequence text) {
        this.text = text;
    }

    @Override
    public final boolean test(String input) {
        return EnterWordListForSyncKeyScreen.WordEntryTextWatcher.isSameText(text, input);
    }

    @Override
    public final Predicate and(Predicate other) {
        return Predicates.andOf(this, other);
    }

    @Override
    public final Predicate or(Predicate other) {
        return Predicates.orOf(this, other);
    }

    @Override
    public final Predicate negate() {
        return Predicates.negationOf(this);
    }
}
