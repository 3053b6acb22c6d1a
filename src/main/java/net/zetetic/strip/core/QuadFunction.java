/*
 * A function of four arguments of separate types that returns one result through apply.
 */
package net.zetetic.strip.core;

public interface QuadFunction<T, T2, T3, T4, R> {
	R apply(T t1, T2 t2, T3 t3, T4 t4);
}
