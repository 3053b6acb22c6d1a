/*
 * Builds a list holding just the given object by passing a one-element array to ArrayLists.
 */
package net.zetetic.strip.views.listeners;

import java.util.List;

import net.zetetic.strip.migrations.ArrayLists;

public abstract class ObjectLists {
    public static List asList(final Object element) {
        return ArrayLists.toUnmodifiableList(new Object[]{element});
    }
}
