/*
 * Three-argument boolean test over values of types T, U and V.
 */
package net.zetetic.strip.core.generic;

public interface TriPredicate<T, U, V> {

    boolean test(T t, U u, V v);
}
