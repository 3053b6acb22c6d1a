/*
 * Single-input callback of type T that returns nothing.
 */
package net.zetetic.strip.core.generic;

public interface Action<T> {

	void invoke(T input);
}
