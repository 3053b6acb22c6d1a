/*
 * Callback that takes no arguments and returns nothing, run through invoke.
 */
package net.zetetic.strip.core;

public interface Action {
    void invoke();
}
