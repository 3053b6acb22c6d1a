/*
 * A one-argument function, used as the continuation type in Either.andThen.
 */
package net.zetetic.strip.core;

public interface Func<TIn, TOut> {
	TOut invoke(TIn input);
}
