/*
 * Two-argument consumer returning nothing, separate from java.util.function.BiConsumer.
 */
package net.zetetic.strip.core.generic;

public interface BiConsumer<T, K> {

    void accept(T t, K k);
}
