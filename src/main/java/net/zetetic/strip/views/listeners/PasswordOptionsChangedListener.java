/*
 * Callback with no arguments, signaling that password options have changed.
 */
package net.zetetic.strip.views.listeners;

public interface PasswordOptionsChangedListener
{
    void passwordOptionsChanged();
}
