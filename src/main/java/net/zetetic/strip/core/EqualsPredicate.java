/*
 * Accepts values equal to a stored value, deciding equality with the stored value's own equals
 * method through Predicates.equalTo.
 */
package net.zetetic.strip.core;

public final class EqualsPredicate implements Predicate {

    public final Object value;

    public EqualsPredicate(Object value) {
        this.value = value;
    }

    @Override
    public final boolean test(Object value) {
        // The stored value is the receiver of equals, so it must be non-null; Predicates.isEqualTo
        // sends null targets to IsNullPredicate instead.
        return Predicates.equalTo(this.value, value);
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
