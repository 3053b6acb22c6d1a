/*
 * Adds one required column, attachment_count, to the base entry mapping; any count above zero sets
 * the flag, so 0 gives false and 3 gives true.
 */
package net.zetetic.strip.repositories.mappers;

import android.database.Cursor;

import net.zetetic.strip.models.Entry;

public class EntryAttachmentCountMapper extends EntryRowMapper {
    @Override
    Entry mapItem(Cursor cursor) {
        Entry entry = super.mapItem(cursor);
        entry.setHasAttachments(cursor.getInt(cursor.getColumnIndexOrThrow("attachment_count")) > 0);
        return entry;
    }
}
