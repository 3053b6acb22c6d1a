/*
 * Maps one cursor row to a ChangesetRemote; every column is looked up with getColumnIndexOrThrow,
 * so the query must select id, name, uuid, identifier, local_csn, remote_csn and updated_at or
 * mapping fails with an exception.
 */
package net.zetetic.strip.repositories.mappers;

import android.database.Cursor;

import net.zetetic.strip.models.ChangesetRemote;

public class ChangesetRowMapper extends RowMapper<ChangesetRemote> {
    @Override
    ChangesetRemote mapItem(Cursor cursor) {
        ChangesetRemote changeset = new ChangesetRemote();
        changeset.id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
        changeset.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        changeset.uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid"));
        changeset.identifier = cursor.getString(cursor.getColumnIndexOrThrow("identifier"));
        // Both csn columns are read with getInt, so they are taken as 32-bit ints.
        changeset.local_csn = cursor.getInt(cursor.getColumnIndexOrThrow("local_csn"));
        changeset.remote_csn = cursor.getInt(cursor.getColumnIndexOrThrow("remote_csn"));
        changeset.updatedAt = cursor.getString(cursor.getColumnIndexOrThrow("updated_at"));
        return changeset;
    }
}
