/*
 * Builds an Attachment from one cursor row, reading its own columns by fixed names and an optional
 * thumbnail from columns whose names begin with a prefix given at construction. RowMapper.map
 * calls it once per row, and the thumbnail is attached as present only when its id column holds
 * text.
 */
package net.zetetic.strip.repositories.mappers;

import android.database.Cursor;

import com.google.common.base.Optional;

import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.models.attachments.Attachment;
import net.zetetic.strip.models.attachments.AttachmentType;
import net.zetetic.strip.models.attachments.Thumbnail;

public class AttachmentThumbnailRowMapper extends RowMapper<Attachment> {
    /**
     * Prepended to "id" and "data": with the prefix "thumb_" the columns read are "thumb_id" and
     * "thumb_data".
     */
    private final String thumbnailColumnPrefix;

    public AttachmentThumbnailRowMapper(String thumbnailColumnPrefix){
        this.thumbnailColumnPrefix = thumbnailColumnPrefix;
    }

    /**
     * Uses getColumnIndex rather than the OrThrow lookup used elsewhere, so a missing column is
     * not reported by the lookup itself.
     */
    public int getIntByColumnName(Cursor cursor, String columnName){
        return cursor.getInt(cursor.getColumnIndex(columnName));
    }

    public String getStringByColumnName(Cursor cursor, String columnName){
        return cursor.getString(cursor.getColumnIndex(columnName));
    }

    @Override
    Attachment mapItem(Cursor cursor) {
        Attachment attachment = new Attachment();
        Thumbnail thumbnail = new Thumbnail();

        attachment.id = getStringByColumnName(cursor, "id");
        attachment.setEntryId(getStringByColumnName(cursor, "entry_id"));
        attachment.setName(getStringByColumnName(cursor, "name"));
        attachment.setSize(getIntByColumnName(cursor, "size"));
        attachment.setCreatedAt(getStringByColumnName(cursor, "created_at"));
        attachment.setUpdatedAt(getStringByColumnName(cursor, "updated_at"));
        attachment.setIndex(getIntByColumnName(cursor, "idx"));
        attachment.setMimeType(getStringByColumnName(cursor, "mime_type"));
        attachment.setAttachmentType(AttachmentType.newInstance(getIntByColumnName(cursor,"type")));
        thumbnail.id = getStringByColumnName(cursor, String.format("%s%s", thumbnailColumnPrefix, "id"));

        // A null or empty thumbnail id yields Optional.absent and the data column is never read;
        // otherwise the data column must exist or the lookup throws.
        if(!StringHelper.isNullOrEmpty(thumbnail.id)){
            thumbnail.setBlob(cursor.getBlob(cursor.getColumnIndexOrThrow(String.format("%s%s", thumbnailColumnPrefix, "data"))));
            attachment.setThumbnail(Optional.of(thumbnail));
        }
        else{
            attachment.setThumbnail(Optional.<Thumbnail>absent());
        }

        return attachment;
    }
}
