/*
 * Callback that receives the class of the menu item the user selected.
 */
package net.zetetic.strip.views.listeners;

public interface MenuListener
{
    void menuSelected(Class menuClass);
}
