/*
 * Maps one cursor row to a Preference, copying its id, scope, name, value and both timestamps as
 * strings. All six columns are required, and a query that omits any of them makes
 * getColumnIndexOrThrow throw before the object is returned.
 */
package net.zetetic.strip.repositories.mappers;

import android.database.Cursor;

import net.zetetic.strip.models.Preference;

public class PreferenceRowMapper extends RowMapper<Preference> {
    @Override
    Preference mapItem(Cursor cursor) {
        Preference preference = new Preference();
        preference.id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
        preference.scope = cursor.getString(cursor.getColumnIndexOrThrow("scope"));
        preference.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        preference.value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
        preference.createdAt = cursor.getString(cursor.getColumnIndexOrThrow("created_at"));
        preference.updatedAt = cursor.getString(cursor.getColumnIndexOrThrow("updated_at"));
        return preference;
    }
}
