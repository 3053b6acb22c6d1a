/*
 * Callback asked to remove the field identified by a string value.
 */
package net.zetetic.strip.views.listeners;

public interface OnFieldRemovedAware
{
    void removeField(String value);
}
