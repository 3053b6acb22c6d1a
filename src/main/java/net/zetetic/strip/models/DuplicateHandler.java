/*
 * Callback that receives a target and its duplicate to act on.
 */
package net.zetetic.strip.models;

public interface DuplicateHandler<T> {
    void handleDuplicate(T target, T duplicate);
}
