/*
 * Lets a holder be given a handler for back presses.
 */
package net.zetetic.strip.core;

public interface BackPressAware {
    void setBackPressHandler(BackPressHandler handler);
}
