/*
 * Maps one cursor row to a Binary holding its id and raw data blob; both columns must exist, or
 * getColumnIndexOrThrow throws.
 */
package net.zetetic.strip.repositories.mappers;

import android.database.Cursor;

import net.zetetic.strip.models.attachments.Binary;

public class BinaryMapper extends RowMapper<Binary> {

    @Override
    Binary mapItem(Cursor cursor) {
        Binary binary = new Binary();
        binary.id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
        binary.setBlob(cursor.getBlob(cursor.getColumnIndexOrThrow("data")));
        return binary;
    }
}
