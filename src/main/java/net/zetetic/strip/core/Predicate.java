package net.zetetic.strip.core;

/**
 * Composable boolean test over a single value.
 */
public interface Predicate<T> {
    public abstract boolean test(T obj);

    public abstract Predicate<T> and(Predicate<? super T> predicate);

    public abstract Predicate<T> or(Predicate<? super T> predicate);
    
    public abstract Predicate<T> negate();
}
