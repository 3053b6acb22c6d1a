/*
 * Wraps one view id and tests candidate tokens against it, so Collections.any can ask whether the
 * id contains any token in a list. and, or and negate hand off to the Predicates combinators.
 */
package net.zetetic.strip.services.autofill.matchers;

import net.zetetic.strip.core.Predicate;
import net.zetetic.strip.core.Predicates;

public final class ViewIdTokenPredicate implements Predicate<String> {
    public final String value;

    public ViewIdTokenPredicate(String value) {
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
        return EditFieldMatcher.viewIdContainsToken(this.value, item);
    }
}
