/*
 * Callback requesting removal of a field of the given FieldType.
 */
package net.zetetic.strip.views.listeners;

import net.zetetic.strip.models.FieldType;

public interface RemoveFieldListener
{
    void removeFieldRequest(FieldType type);
}
