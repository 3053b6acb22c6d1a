/*
 * A test on one object; and, or and negate build compound predicates through Predicates.andOf,
 * orOf and negationOf.
 */
package net.zetetic.strip.core;

public interface Predicate<T> {
    public abstract boolean test(T obj);

    public default Predicate<T> and(Predicate<? super T> predicate) {
        return Predicates.andOf(this, predicate);
    }

    public default Predicate<T> or(Predicate<? super T> predicate) {
        return Predicates.orOf(this, predicate);
    }
    
    public default Predicate<T> negate() {
        return Predicates.negationOf(this);
    }
}
