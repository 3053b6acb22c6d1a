/*
 * One-argument callback that returns nothing, the generic form of a consumer.
 */
package net.zetetic.strip.core;

public interface Consumer<TIn> {
    void accept(TIn t1);
}
