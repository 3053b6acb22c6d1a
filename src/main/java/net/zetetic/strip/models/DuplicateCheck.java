/*
 * Lets a type decide whether another instance duplicates it.
 */
package net.zetetic.strip.models;

public interface DuplicateCheck<T> {
    boolean isDuplicateOf(T target);
}
