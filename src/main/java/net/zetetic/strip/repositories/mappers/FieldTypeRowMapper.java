/*
 * Maps one cursor row to a FieldType, supplying a default mode when the stored one is blank.
 */
package net.zetetic.strip.repositories.mappers;

import android.database.Cursor;

import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.models.FieldType;

public class FieldTypeRowMapper extends RowMapper<FieldType> {

    @Override
    FieldType mapItem(Cursor cursor) {
        FieldType fieldType = new FieldType();
        fieldType.id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
        String type = cursor.getString(cursor.getColumnIndexOrThrow("mode"));

        // A null or empty mode falls back to "field", so the mode is never left null or empty.
        if(StringHelper.isNullOrEmpty(type)){
            type = "field";
        }

        fieldType.mode = type;
        fieldType.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        fieldType.createdAt = cursor.getString(cursor.getColumnIndexOrThrow("created_at"));
        fieldType.updatedAt = cursor.getString(cursor.getColumnIndexOrThrow("updated_at"));
        // Only values above zero mark the type as masked: 1 gives true, while 0 or a negative
        // value gives false.
        fieldType.is_masked = cursor.getInt(cursor.getColumnIndexOrThrow("is_masked")) > 0;
        fieldType.idx = cursor.getLong(cursor.getColumnIndexOrThrow("idx"));
        return fieldType;
    }
}
