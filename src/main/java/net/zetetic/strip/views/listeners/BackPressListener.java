/*
 * Single-method callback for reacting to a back press.
 */
package net.zetetic.strip.views.listeners;

public interface BackPressListener {
    void backPressed();
}
