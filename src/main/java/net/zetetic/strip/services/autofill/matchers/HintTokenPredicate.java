/*
 * Wraps one hint text and tests candidate tokens against it, so Collections.any can ask whether
 * the hint contains any token in a list. and, or and negate hand off to the Predicates
 * combinators.
 */
package net.zetetic.strip.services.autofill.matchers;

import net.zetetic.strip.core.Predicate;
import net.zetetic.strip.core.Predicates;

public final class HintTokenPredicate implements Predicate<String> {
    public final String value;

    public HintTokenPredicate(String value) {
        this.value = value;
    }

    @Override
    public Predicate<String> and(Predicate<? super String> predicate) {
        return Predicates.andOf(this, predicate);
    }

    @Override
    public Predicate<String> negate() {
        return Predicates.negationOf(this);
    }

    @Override
    public Predicate<String> or(Predicate<? super String> predicate) {
        return Predicates.orOf(this, predicate);
    }

    @Override
    public final boolean test(String item) {
        // value is the text searched and item is the token.
        return EditFieldMatcher.hintContainsToken(this.value, item);
    }
}
