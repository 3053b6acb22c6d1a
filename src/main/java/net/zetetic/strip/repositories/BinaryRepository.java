/*
 * Reads binary blobs from the binaries table, either the one for an attachment or those whose
 * attachment is gone or unset; its insert, update and delete hooks each throw, so it never writes.
 */
package net.zetetic.strip.repositories;

import android.database.Cursor;

import java.util.List;

import net.zetetic.strip.models.attachments.Attachment;
import net.zetetic.strip.models.attachments.Binary;
import net.zetetic.strip.repositories.mappers.BinaryMapper;
import net.zetetic.strip.repositories.mappers.RowMapper;

public class BinaryRepository extends BaseRepository<Binary> {

    public BinaryRepository() {
        super(new DefaultDataStore());
    }

    public Binary findByAttachment(Attachment attachment) {
        // A Binary is returned even when no row matches; it then has no id, blob or attachment set
        // from the table. Only the first matching row is read, and the cursor is closed in every
        // case.
        Binary binary = new Binary();

        String sql = "select * from binaries where attachment_id = ?;";

        Cursor cursor = this.dataStore.executeQuery(sql, new Object[] { attachment.getId() });
        try {
            if(cursor != null && cursor.moveToFirst()) {
                binary.setId(cursor.getString(cursor.getColumnIndexOrThrow("id")));
                binary.setBlob(cursor.getBlob(cursor.getColumnIndexOrThrow("data")));
                binary.setAttachment(attachment);
            }
        } finally {
            if(cursor != null) cursor.close();
        }

        return binary;
    }

    public List<Binary> findOrphanedBinaries() {
        // The explicit null test is needed because in SQL a null attachment_id makes NOT IN yield
        // null rather than true, which would drop those rows.
        String sql = String.format(
                "SELECT * FROM %s WHERE %s NOT IN (SELECT %s FROM %s) or %s is null;",
                "binaries",
                "attachment_id",
                "id",
                "attachments",
                "attachment_id");
        return find(sql);
    }

    @Override
    protected RowMapper<Binary> getFindAllRowMapper() {
        return new BinaryMapper();
    }

    @Override
    protected RowMapper<Binary> getFindByIdRowMapper() {
        return new BinaryMapper();
    }

    @Override
    protected String getTableName() {
        return "binaries";
    }

    @Override
    protected void onDelete(Binary binary) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    protected void onInsert(Binary binary) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    protected void onUpdate(Binary binary) {
        throw new UnsupportedOperationException("Not implemented");
    }
}
