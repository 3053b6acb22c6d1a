/*
 * Reads a count column from a cursor and always closes the cursor afterwards.
 */
package net.zetetic.strip.repositories.mappers;

import android.database.Cursor;

public class EntryCountMapper {
    public int map(Cursor cursor){
        // Each row overwrites the count, so the last row wins; an empty cursor returns 0.
        int count = 0;
        try{
            while(cursor.moveToNext()){
                count = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
            }
        }
        finally{
            cursor.close();
        }

        return count;
    }
}
