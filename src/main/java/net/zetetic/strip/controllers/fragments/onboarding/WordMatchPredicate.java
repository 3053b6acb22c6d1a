/*
 * A String predicate that compares its input with a fixed text using
 * WordEntryTextWatcher.isSameContent. and, or and negate build composite predicates through the
 * Predicates helpers.
 */
package net.zetetic.strip.controllers.fragments.onboarding;

import net.zetetic.strip.core.Predicate;
import net.zetetic.strip.core.Predicates;

public final class WordMatchPredicate implements Predicate<String> {
    /**
     * The reference is stored as given, so a mutable CharSequence changed later changes what test
     * returns.
     */
    public final CharSequence text;

    public WordMatchPredicate(CharSequence text) {
        this.text = text;
    }

    @Override
    public final boolean test(String input) {
        return EnterWordListForSyncKeyScreen.WordEntryTextWatcher.isSameContent(text, input);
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
