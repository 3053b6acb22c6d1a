/*
 * Maps one cursor row to a Field with its entry and type ids, value, both timestamps and a long
 * index. FieldAndFieldTypeRowMapper takes this result and then adds the field type, and each
 * column here is required by name.
 */
package net.zetetic.strip.repositories.mappers;

import android.database.Cursor;

import net.zetetic.strip.models.Field;

public class FieldRowMapper extends RowMapper<Field> {
    @Override
    Field mapItem(Cursor cursor) {
        Field field = new Field();
        field.id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
        field.entryId = cursor.getString(cursor.getColumnIndexOrThrow("entry_id"));
        field.typeId = cursor.getString(cursor.getColumnIndexOrThrow("type_id"));
        field.value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
        field.createdAt = cursor.getString(cursor.getColumnIndexOrThrow("created_at"));
        field.updatedAt = cursor.getString(cursor.getColumnIndexOrThrow("updated_at"));
        field.idx = cursor.getLong(cursor.getColumnIndexOrThrow("idx"));
        return field;
    }
}
