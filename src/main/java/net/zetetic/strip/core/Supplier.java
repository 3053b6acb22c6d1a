/*
 * A producer with no input that returns a value through get.
 */
package net.zetetic.strip.core;

public interface Supplier<TOut> {
	TOut get();
}
