/*
 * Declares isEqual, comparing a T argument against the implementing object.
 */
package net.zetetic.strip.core.generic;

public interface Equal<T> {
    boolean isEqual(T obj);
}
