package net.zetetic.strip.models;

import java.util.List;

import net.zetetic.strip.migrations.ArrayLists;

public abstract class UnmodifiableLists {

    /**
     * Puts the three items into an Object array, in argument order, and passes it to
     * ArrayLists.toUnmodifiableList.
     */
    public static List toList(Object item1, Object item2, Object item3) {
        return ArrayLists.toUnmodifiableList(new Object[]{item1, item2, item3});
    }

}
