/*
 * Maps one cursor row to an Entry, reading each column by a required name;
 * EntryAttachmentCountMapper calls this through super and then reads its own extra column from the
 * same row.
 */
package net.zetetic.strip.repositories.mappers;

import android.database.Cursor;

import net.zetetic.strip.models.Entry;

public class EntryRowMapper extends RowMapper<Entry> {
    @Override
    Entry mapItem(Cursor cursor) {
        Entry entry = new Entry();
        entry.id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
        entry.categoryId = cursor.getString(cursor.getColumnIndexOrThrow("category_id"));
        entry.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        entry.setType(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
        // Flags are stored as integers: any nonzero value, negatives included, becomes true, and
        // only 0 becomes false.
        entry.is_favorite = cursor.getInt(cursor.getColumnIndexOrThrow("is_favorite")) != 0;
        entry.is_template = cursor.getInt(cursor.getColumnIndexOrThrow("is_template")) != 0;
        entry.setImage(cursor.getString(cursor.getColumnIndexOrThrow("image")));
        entry.touchedAt = cursor.getString(cursor.getColumnIndexOrThrow("touched_at"));
        entry.createdAt = cursor.getString(cursor.getColumnIndexOrThrow("created_at"));
        entry.updatedAt = cursor.getString(cursor.getColumnIndexOrThrow("updated_at"));
        entry.idx = cursor.getLong(cursor.getColumnIndexOrThrow("idx"));
        return entry;
    }
}
