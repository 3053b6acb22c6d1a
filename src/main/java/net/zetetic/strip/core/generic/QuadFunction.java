/*
 * Four-argument callback whose invoke returns void, like a consumer.
 */
package net.zetetic.strip.core.generic;

public interface QuadFunction<T, U, V, W> {

    void invoke(T t, U u, V v, W w);
}
