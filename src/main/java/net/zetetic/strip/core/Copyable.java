/*
 * Returns a copy of the object as type T.
 */
package net.zetetic.strip.core;

public interface Copyable<T> {
    T copy();
}
