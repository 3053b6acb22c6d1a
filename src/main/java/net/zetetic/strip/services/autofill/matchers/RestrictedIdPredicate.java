/*
 * Wraps one node resource name and tests candidate restricted names for an exact lowercased match,
 * letting Collections.any check a node against the host's restricted names. and, or and negate
 * hand off to Predicates.
 */
package net.zetetic.strip.services.autofill.matchers;

import net.zetetic.strip.core.Predicate;
import net.zetetic.strip.core.Predicates;

public final class RestrictedIdPredicate implements Predicate<String> {
    public final String value;

    public RestrictedIdPredicate(String value) {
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
        // A null or empty wrapped name makes every test false.
        return EditFieldMatcher.matchesRestrictedName(this.value, item);
    }
}
