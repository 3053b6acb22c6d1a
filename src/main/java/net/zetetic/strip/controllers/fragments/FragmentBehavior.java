/*
 * Starts a long-running operation, labelled by text or resource id, and ends it.
 */
package net.zetetic.strip.controllers.fragments;

public interface FragmentBehavior {
    void beginLongRunningOperation(String text);
    void beginLongRunningOperation(int textId);

    void endLongRunningOperation();
}
