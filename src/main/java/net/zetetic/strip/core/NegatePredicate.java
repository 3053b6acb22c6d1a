/*
 * Inverts the result of a wrapped predicate for each tested value.
 */
package net.zetetic.strip.core;

public final class NegatePredicate implements Predicate {

    public final Predicate predicate;

    public NegatePredicate(Predicate predicate) {
        this.predicate = predicate;
    }

    @Override
    public final boolean test(Object value) {
        return Predicates.testNotOf(this.predicate, value);
    }

    @Override
    public Predicate and(Predicate other) {
        return Predicates.andOf(this, other);
    }

    @Override
    public Predicate negate() {
        // Wraps rather than unwraps, so negating twice nests two NegatePredicates instead of
        // returning the inner predicate.
        return Predicates.negationOf(this);
    }

    @Override
    public Predicate or(Predicate other) {
        return Predicates.orOf(this, other);
    }
}
