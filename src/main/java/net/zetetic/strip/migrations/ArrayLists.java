package net.zetetic.strip.migrations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public abstract class ArrayLists {
    // Copies the elements into an unmodifiable list, rejecting null elements
    public static List toUnmodifiableList(Object[] array) {
        // A null array throws here; because elements are copied, later changes to the array don't
        // show.
        ArrayList list = new ArrayList(array.length);
        for(Object object : array){
            list.add(Objects.requireNonNull(object));
        }
        return Collections.unmodifiableList(list);
    }
}
