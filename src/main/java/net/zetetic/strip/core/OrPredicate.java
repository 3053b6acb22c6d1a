/*
 * Combines two predicates so a value passes when either accepts it; testing and further chaining
 * are delegated to Predicates.
 */
package net.zetetic.strip.core;

public final class OrPredicate implements Predicate {

    public final Predicate first;

    public final Predicate second;

    public OrPredicate(Predicate first, Predicate second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean test(Object value) {
        // Short-circuits: second is only tested when first rejects the value.
        return Predicates.testAnyOf(this.first, this.second, value);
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
