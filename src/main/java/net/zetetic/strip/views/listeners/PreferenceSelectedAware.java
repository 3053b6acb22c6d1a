/*
 * Callback reporting a chosen preference's title, message and enabled state.
 */
package net.zetetic.strip.views.listeners;

public interface PreferenceSelectedAware
{
    void preferenceSelected(String title, String message, boolean isEnabled);
}
