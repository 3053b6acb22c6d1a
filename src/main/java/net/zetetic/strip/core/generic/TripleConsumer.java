/*
 * Three-argument callback consuming T, S and U, returning nothing.
 */
package net.zetetic.strip.core.generic;

public interface TripleConsumer<T, S, U> {

    void accept(T t, S s, U u);
}
