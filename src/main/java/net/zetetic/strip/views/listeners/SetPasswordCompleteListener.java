/*
 * Called when setting a password completes; LoginRequestListener implements it by opening the main
 * screen.
 */
package net.zetetic.strip.views.listeners;

public interface SetPasswordCompleteListener
{
    void passwordSetCompleted();
}
