/*
 * Walks a cursor and turns each row into an object through the subclass's mapItem, returning them
 * in cursor order.
 */
package net.zetetic.strip.repositories.mappers;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public abstract class RowMapper<T> {
    public List<T> map(Cursor c) {
        List<T> result = new ArrayList<T>();
        try{
            // A null cursor gives an empty list; the finally block closes the cursor even when
            // mapItem throws.
            if(c != null) {
                while (c.moveToNext()) {
                    result.add(mapItem(c));
                }
            }
        }
        finally{
            if(c != null){
                c.close();
            }
        }
        return result;
    }

    abstract T mapItem(Cursor cursor);
}
