/*
 * Maps each row to the integer in its first column, whatever that column is named.
 */
package net.zetetic.strip.repositories.mappers;

import android.database.Cursor;

public class SingleIntRowMapper extends RowMapper<Integer> {
    @Override
    Integer mapItem(Cursor cursor) {
        return cursor.getInt(0);
    }
}
