/*
 * Accepts only null values; chaining wraps it in And, Or or Negate predicates built by Predicates.
 */
package net.zetetic.strip.core;

public final class IsNullPredicate implements Predicate {

    public IsNullPredicate() {
    }

    @Override
    public final boolean test(Object value) {
        // Holds no state, so any two instances behave identically.
        return Predicates.isNull(value);
    }

    @Override
    public Predicate and(Predicate other) {
        return Predicates.andOf(this, other);
    }

    @Override
    public Predicate negate() {
        return Predicates.negationOf(this);
    }

    @Override
    public Predicate or(Predicate other) {
        return Predicates.orOf(this, other);
    }
}
