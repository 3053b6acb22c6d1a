/*
 * Wraps one object in an unmodifiable list; a null argument throws NullPointerException.
 */
package net.zetetic.strip.migrations;

import java.util.List;

public abstract class ListUtils {
    public static List singletonList(Object object) {
        return ArrayLists.toUnmodifiableList(new Object[] { object });
    }
}
