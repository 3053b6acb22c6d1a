/*
 * Persists attachments together with their binary and thumbnail rows in the binaries and
 * thumbnails tables. An insert writes the attachment row, then the optional thumbnail, then the
 * binary, and gives each child a fresh id and the attachment's timestamps. A delete removes the
 * children before the attachment row, while an update touches only the attachment row. Reads for
 * an entry join each attachment to its thumbnail in one query, and audit fields are filled only
 * where they are blank.
 */
package net.zetetic.strip.repositories;

import com.google.common.base.Optional;

import java.util.List;

import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.models.attachments.Attachment;
import net.zetetic.strip.models.attachments.Binary;
import net.zetetic.strip.models.attachments.Thumbnail;
import net.zetetic.strip.repositories.mappers.AttachmentThumbnailRowMapper;
import net.zetetic.strip.repositories.mappers.RowMapper;

public class AttachmentRepository extends BaseModelRepository<Attachment> {

    public AttachmentRepository() {
        this(new DefaultDataStore());
    }

    public AttachmentRepository(DataStore dataStore) {
        super(dataStore);
    }

    @Override
    protected RowMapper<Attachment> getFindAllRowMapper() { return null ;}

    @Override
    protected RowMapper<Attachment> getFindByIdRowMapper() { return null; }

    @Override
    protected String getTableName() { return "attachments"; }

    @Override
    protected void onDelete(Attachment attachment) {
        String attachmentsSql = String.format("delete from %s where %s = ?;", "binaries", "attachment_id");
        String thumbnailsSql = String.format("delete from %s where %s = ?;", "thumbnails", "attachment_id");
        String sql = String.format("delete from %s where %s = ?;", getTableName(), "id");
        // Rows in binaries and thumbnails keyed by this attachment's id go first, so the final
        // delete never leaves children pointing at an attachment that no longer exists.
        dataStore.executeNonQuery(attachmentsSql, new Object[] { attachment.getId() });
        dataStore.executeNonQuery(thumbnailsSql, new Object[] { attachment.getId() });
        dataStore.executeNonQuery(sql, new Object[] { attachment.getId() });
    }

    @Override
    protected void onInsert(Attachment model) {
        String attachmentSql = String.format(
                "insert into %s(%s,%s,%s,%s,%s,%s,%s,%s,%s) values(?,?,?,?,?,?,?,?,?);",
                "attachments",
                "id",
                "entry_id",
                "name",
                "created_at",
                "updated_at",
                "idx",
                "size",
                "mime_type",
                "type");
        String thumbnailSql = String.format(
                "insert into %s(%s,%s,%s,%s,%s) values(?,?,?,?,?);",
                "thumbnails",
                "id",
                "attachment_id",
                "data",
                "created_at",
                "updated_at");
        String binarySql = String.format(
                "insert into %s(%s,%s,%s,%s,%s) values(?,?,?,?,?);",
                "binaries",
                "id",
                "attachment_id",
                "data",
                "created_at",
                "updated_at");

        // The attachment row goes in first; its id comes from the caller, since
        // BaseModelRepository.save assigns a generated id before it calls onInsert.
        dataStore.executeNonQuery(
                attachmentSql,
                new Object[] {
                        model.getId(),
                        model.getEntryId(),
                        model.getName(),
                        model.getCreatedAt(),
                        model.getUpdatedAt(),
                        model.getIndex(),
                        model.getSize(),
                        model.getMimeType(),
                        model.getAttachmentType().getValue()});

        Optional<Thumbnail> thumbnail = model.getThumbnail();
        Binary binary = model.getBinary();

        // The binary is stamped here, before the thumbnail branch, but written only after the
        // thumbnail insert; both children get a new id from the data store and copy the
        // attachment's created_at and updated_at.
        if (binary != null) {
            binary.id = dataStore.generateUniqueId();
            binary.createdAt = model.createdAt;
            binary.updatedAt = model.updatedAt;
        }

        if (thumbnail.isPresent()) {
            Thumbnail thumbnailModel = thumbnail.get();

            // thumbnails and binaries take the
            // created_at and updated_at values
            // of their attachment
            thumbnailModel.id = dataStore.generateUniqueId();
            thumbnailModel.createdAt = model.createdAt;
            thumbnailModel.updatedAt = model.updatedAt;

            dataStore.executeNonQuery(
                    thumbnailSql,
                    new Object[] {
                            thumbnailModel.getId(),
                            thumbnailModel.getAttachmentId(),
                            thumbnailModel.getBlob(),
                            thumbnailModel.createdAt,
                            thumbnailModel.updatedAt});

            // Puts the stamped thumbnail back on the attachment, so the model holds an Optional of
            // the instance with the new id and timestamps.
            model.setThumbnail(Optional.of(thumbnailModel));
        }

        // A null binary means nothing is written to binaries; the thumbnail, when present, has
        // still been inserted.
        if (binary != null) {
            dataStore.executeNonQuery(
                    binarySql,
                    new Object[] {
                            binary.getId(),
                            binary.getAttachmentId(),
                            binary.getBlob(),
                            binary.createdAt,
                            binary.updatedAt });
        }

    }

    @Override
    protected void onUpdate(Attachment attachment) {
        // Rewrites every attachment column except id, including created_at, from the model; binary
        // and thumbnail rows are left as they are.
        String sql = String.format(
                "UPDATE %s SET " +
                "%s = ?, " +
                "%s = ?, " +
                "%s = ?, " +
                "%s = ?, " +
                "%s = ?, " +
                "%s = ?, " +
                "%s = ?, " +
                "%s = ? " +
                "WHERE %s = ?;",
                "attachments",
                "entry_id",
                "name",
                "created_at",
                "updated_at",
                "idx",
                "size",
                "mime_type",
                "type",
                "id");

        dataStore.executeNonQuery(sql, new Object[] {
                attachment.getEntryId(),
                attachment.getName(),
                attachment.createdAt,
                attachment.updatedAt,
                attachment.getIndex(),
                attachment.getSize(),
                attachment.getMimeType(),
                attachment.getAttachmentType().getValue(),
                attachment.getId()});
    }

    @Override
    protected void setAuditFields(Attachment record, String timestamp) {
        // Unlike the base version, this fills only blank fields, so timestamps already on the
        // model survive an insert; for example, with createdAt set and updatedAt null, createdAt
        // is kept and updatedAt takes the batch timestamp.
        if (StringHelper.isNullOrEmpty(record.createdAt)) {
            record.createdAt = timestamp;
        }
        if (StringHelper.isNullOrEmpty(record.updatedAt)) {
            record.updatedAt = timestamp;
        }
    }

    public List<Attachment> findByEntryId(String entryId) {
        // The left outer join keeps attachments without a thumbnail, whose tid and tdata come back
        // null; thumbnail columns are aliased so they don't clash with a.id, and the mapper is
        // given the "t" prefix. idx is cast to integer so "2" sorts before "10", and created_at
        // ascending breaks ties.
        String sql = String.format(
                "select a.*, t.id as tid, t.data as tdata from %s as a " +
                "left outer join %s as t on a.%s = t.%s " +
                "where a.%s = ? " +
                "order by cast(a.%s as integer), %s ASC;",
                this.getTableName(),
                "thumbnails",
                "id",
                "attachment_id",
                "entry_id",
                "idx",
                "created_at");
        return find(sql, new Object[]{entryId}, () -> new AttachmentThumbnailRowMapper("t"));
    }
}
