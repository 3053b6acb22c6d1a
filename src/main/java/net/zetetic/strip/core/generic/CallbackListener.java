/*
 * Single-method callback receiving one value of type T, returning nothing.
 */
package net.zetetic.strip.core.generic;

public interface CallbackListener<T> {

    void invoke(T data);
}
