/*
 * Callback that takes a variable number of untyped arguments.
 */
package net.zetetic.strip.helpers;

public interface ArgumentsRunnable {
    public void invoke(Object... arguments);
}
