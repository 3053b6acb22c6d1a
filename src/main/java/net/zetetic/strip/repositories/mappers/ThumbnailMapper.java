/*
 * Maps one cursor row to a Thumbnail with its id, owning attachment id and data blob. All three
 * columns are required, so a missing column throws rather than leaving a field unset.
 */
package net.zetetic.strip.repositories.mappers;

import android.database.Cursor;

import net.zetetic.strip.models.attachments.Thumbnail;

public class ThumbnailMapper extends RowMapper<Thumbnail> {

    @Override
    Thumbnail mapItem(Cursor cursor) {
        Thumbnail thumbnail = new Thumbnail();
        thumbnail.id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
        thumbnail.setAttachmentId(cursor.getString(cursor.getColumnIndexOrThrow("attachment_id")));
        thumbnail.setBlob(cursor.getBlob(cursor.getColumnIndexOrThrow("data")));
        return thumbnail;
    }
}
