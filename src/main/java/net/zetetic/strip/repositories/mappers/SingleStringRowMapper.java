/*
 * Maps each row to the string in its first column, whatever that column is named.
 */
package net.zetetic.strip.repositories.mappers;

import android.database.Cursor;

public class SingleStringRowMapper extends RowMapper<String> {
    @Override
    String mapItem(Cursor cursor) {
        return cursor.getString(0);
    }
}
