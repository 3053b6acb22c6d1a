/*
 * Builds a Field and its FieldType from the same cursor row.
 */
package net.zetetic.strip.repositories.mappers;

import android.database.Cursor;

import net.zetetic.strip.models.Field;

public class FieldAndFieldTypeRowMapper extends FieldRowMapper {
    private final FieldTypeRowMapper fieldTypeRowMapper = new FieldTypeRowMapper();

    @Override
    Field mapItem(Cursor cursor) {
        Field field = super.mapItem(cursor);
        // Calls mapItem directly, so the shared cursor is neither advanced nor closed here; both
        // mappers read id, created_at, updated_at and idx under the same column names, so those
        // values come from the same columns.
        field.setFieldType(fieldTypeRowMapper.mapItem(cursor));
        return field;
    }
}
