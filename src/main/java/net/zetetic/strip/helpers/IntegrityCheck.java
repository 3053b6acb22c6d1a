package net.zetetic.strip.helpers;

import android.database.Cursor;

import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;
import net.zetetic.strip.R;
import net.zetetic.strip.migrations.ApplicationMigrationStore;
import net.zetetic.strip.models.Category;
import net.zetetic.strip.models.Entry;
import net.zetetic.strip.models.Field;
import net.zetetic.strip.models.FieldType;
import net.zetetic.strip.models.attachments.Attachment;
import net.zetetic.strip.models.attachments.AttachmentType;
import net.zetetic.strip.models.attachments.Binary;
import net.zetetic.strip.models.attachments.Thumbnail;
import net.zetetic.strip.repositories.AttachmentRepository;
import net.zetetic.strip.repositories.BinaryRepository;
import net.zetetic.strip.repositories.CategoryRepository;
import net.zetetic.strip.repositories.DataStore;
import net.zetetic.strip.repositories.DefaultDataStore;
import net.zetetic.strip.repositories.EntryRepository;
import net.zetetic.strip.repositories.FieldRepository;
import net.zetetic.strip.repositories.FieldTypeRepository;
import net.zetetic.strip.repositories.ThumbnailRepository;

import timber.log.Timber;

public class IntegrityCheck {

    /**
     * Dictates the name of the field type for records that exist in the database but that reference a field type that
     * does not exist.
     */
    public static final String UnknownFieldTypeName = CodebookApplication.getInstance().getString(R.string.default_category_name);

    /**
     * Dictates the name of the category for records that exist in the database but that reference a category that
     * does not exist.
     */
    public static final String UnfiledCategoryName = CodebookApplication.getInstance().getString(R.string.default_category_name);

    /**
     * Dictates the name of the entry for fields and attachments that exist in the database but that reference an entry that does not.
     */
    public static final String OrphanedFieldsEntryName = CodebookApplication.getInstance().getString(R.string.default_entry_name_for_orphaned_fields);

    private final String TAG = this.getClass().getSimpleName();
    /**
     * Raw reads and parameterised updates go through database, while writes whose changed-row
     * count is needed, and the session-tracking calls, go through dataStore.
     */
    private final SQLiteDatabase database;
    private final CategoryRepository categoryRepository;
    private final EntryRepository entryRepository;
    private final FieldRepository fieldRepository;
    private final FieldTypeRepository fieldTypeRepository;
    private final BinaryRepository binaryRepository;
    private final ThumbnailRepository thumbnailRepository;
    private final AttachmentRepository attachmentRepository;
    private final DataStore dataStore;
    /**
     * Last step reached in validate(); it is read only when building the error result, and it
     * keeps its value between calls on the same instance.
     */
    private IntegrityCheckStep currentStep;


    public IntegrityCheck(SQLiteDatabase database) {
        this.database = database;
        this.categoryRepository = new CategoryRepository();
        this.entryRepository = new EntryRepository();
        this.fieldRepository = new FieldRepository();
        this.fieldTypeRepository = new FieldTypeRepository();
        this.binaryRepository = new BinaryRepository();
        this.thumbnailRepository = new ThumbnailRepository();
        this.attachmentRepository = new AttachmentRepository();
        this.dataStore = new DefaultDataStore();
    }

    /**
     * Runs a statement through dataStore, then reads SQLite's changes(), the number of rows
     * altered by the latest INSERT, UPDATE or DELETE on the connection that runs the select.
     */
    private int executeNonQuery(String query) {
        this.dataStore.executeNonQuery(query);
        return getIntFromQuery("select changes();");
    }

    /**
     * Reads column 0 of the first row as an int, for single-value queries such as count(*);
     * returns 0 when rawQuery gives no cursor, and closes the cursor itself so callers hold
     * nothing open.
     */
    private int getIntFromQuery(String query) {
        int result = 0;
        Cursor cursor = database.rawQuery(query, new String[]{});
        if(cursor != null) {
            cursor.moveToNext();
            result = cursor.getInt(0);
            cursor.close();
        }
        return result;
    }

    /**
     * Returns the entry named OrphanedFieldsEntryName, creating and saving one when the lookup
     * finds none; optional.or prefers the found entry, so the fresh one is returned only after it
     * was saved. Every call repeats the lookup by name.
     */
    private Entry getOrphanedFieldsEntry() {
        Entry entry = new Entry();
        Optional<Entry> optional = entryRepository.findByName(OrphanedFieldsEntryName);
        if(!optional.isPresent()) {
            // May itself create the unfiled category, so the new entry always gets a category id
            // to point at.
            entry.categoryId = this.getUnfiledCategory().id;
            entry.name = OrphanedFieldsEntryName;
            // Type 0 matches the entry filter in the missing-field-type step, so fields moved
            // under this entry are also checked for a missing type.
            entry.setType(0);
            entryRepository.save(entry);
        }
        return optional.or(entry);
    }

    private String getString(int resourceId) {
        return CodebookApplication.getInstance().getString(resourceId);
    }

    /**
     * Same find-or-create pattern as the orphaned-fields entry: the new Category is saved and
     * returned only when no category has UnfiledCategoryName.
     */
    private Category getUnfiledCategory() {
        Optional<Category> optional = categoryRepository.findByName(UnfiledCategoryName);
        Category category = new Category();
        if(!optional.isPresent()) {
            category.name = UnfiledCategoryName;
            categoryRepository.save(category);
        }
        return optional.or(category);
    }

    /**
     * Never throws: any Throwable is caught and turned into an error result. Repairs run only when
     * integrity_check yields exactly "ok" and cipher_integrity_check yields no rows.
     */
    public IntegrityCheckResult validate() {
        IntegrityCheckResult result = new IntegrityCheckResult();
        try {
            List<String> intCheck = new ArrayList<>();
            List<String> cipherIntCheck = new ArrayList<>();

            try {
                Cursor cursor = null;
                try {
                    // integrity_check returns a single row "ok" when it finds no problems;
                    // otherwise each row describes one problem.
                    cursor = database.rawQuery("PRAGMA integrity_check;", new Object[]{});
                    if (cursor != null && cursor.moveToNext()) {
                        do {
                            String data = cursor.getString(0);
                            intCheck.add(data);
                            // Stopping at "ok" keeps the list for a clean database at exactly
                            // ["ok"], the only shape getIntegrityCheckSuccess accepts.
                            if ("ok".equals(data)) {
                                Timber.tag(TAG).i("integrity_check result: no issues found");
                                break;
                            } else {
                                Timber.tag(TAG).i("integrity_check result: %s", data);
                            }
                        } while (cursor.moveToNext());
                        cursor.close();
                    }
                } catch (Exception e) {
                    // A failed cursor read records the exception message, then retries by reading
                    // only the first row through a compiled statement. Because the message is
                    // already in the list, it ends with at least two items, e.g. [message, "ok"],
                    // so the check fails and no repairs run.
                    Timber.tag(TAG).e(e, "PRAGMA integrity_check failure");
                    intCheck.add(e.getMessage());
                    try {
                        if (cursor != null) {
                            cursor.close();
                        }
                        SQLiteStatement statement = database.compileStatement("PRAGMA integrity_check;");
                        String newData = statement.simpleQueryForString();
                        statement.close();
                        intCheck.add(newData);
                    } catch (Exception e1) {
                        Timber.tag(TAG).i("Failed to retrieve first row from integrity_check");
                    }
                }
            } finally {
                // Runs even if something escapes the inner catch, so the collected rows reach the
                // result before anything propagates.
                result.setIntegrityCheckResult(intCheck);
            }


            // Any row returned here is recorded and makes getCipherIntegrityCheckSuccess false;
            // with no rows the result keeps the empty list its constructor made, which counts as a
            // pass.
            Cursor cursor = database.rawQuery("PRAGMA cipher_integrity_check;", new Object[]{});
            if (cursor != null && cursor.moveToNext()) {
                do {
                    String data = cursor.getString(0);
                    cipherIntCheck.add(data);
                    Timber.tag(TAG).i("cipher_integrity_check result:%s", data);
                } while (cursor.moveToNext());
                cursor.close();
                result.setCipherIntegrityCheckResults(cipherIntCheck);
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                Timber.tag(TAG).i("cipher_integrity_check result: no issues found");
            }

            if(result.getIntegrityCheckSuccess() && result.getCipherIntegrityCheckSuccess()) {

                currentStep = IntegrityCheckStep.StartInitialSessionTracking;
                this.dataStore.startSessionTracking();

                // detect orphaned entries
                currentStep = IntegrityCheckStep.QueryOrphanedEntries;
                // Entries are fixed first because the orphaned-field check below tests entry ids.
                // The separate null test is needed because NULL NOT IN (...) evaluates to NULL,
                // not true, so a null category_id would otherwise be skipped.
                result.setOrphanedEntryCount(getIntFromQuery("SELECT count(*) FROM entries WHERE category_id NOT IN (SELECT id FROM categories) or category_id is null;"));
                if (result.getOrphanedEntryCount() > 0) {
                    currentStep = IntegrityCheckStep.QueryUnfiledCategory;
                    Category category = getUnfiledCategory();
                    // assign entries to a default category
                    currentStep = IntegrityCheckStep.UpdateOrphanedEntries;
                    // Reuses the count's WHERE clause, so the rows counted are the rows moved to
                    // the unfiled category.
                    database.execSQL("UPDATE entries SET category_id = ? WHERE category_id NOT IN (SELECT id FROM categories) or category_id is null;", new Object[]{category.id});
                }


                // detect orphaned fields
                currentStep = IntegrityCheckStep.QueryOrphanedFields;
                result.setOrphanedFieldCount(getIntFromQuery("SELECT count(*) FROM fields WHERE entry_id NOT IN (SELECT id FROM entries) or entry_id is null;"));
                if (result.getOrphanedFieldCount() > 0) {
                    currentStep = IntegrityCheckStep.QueryOrphanedFieldsEntry;
                    // The entry sits in the unfiled category, which now exists, so creating it
                    // here cannot add a new orphaned entry.
                    Entry entry = getOrphanedFieldsEntry();
                    currentStep = IntegrityCheckStep.UpdateOrphanedFields;
                    database.execSQL("UPDATE fields SET entry_id = ? WHERE entry_id NOT IN (SELECT id FROM entries) or entry_id is null;", new Object[]{entry.id});
                }

                // detect fields that are missing field types
                currentStep = IntegrityCheckStep.QueryFieldsMissingFieldTypes;
                // This runs after the field reassignment, so fields just moved under the type-0
                // orphaned-fields entry are included. Example: a field whose type_id is 9, with no
                // types row of id 9, is counted and given the unknown type's id.
                result.setMissingFieldTypeCount(getIntFromQuery("SELECT count(*) FROM fields WHERE entry_id IN (SELECT id FROM entries WHERE type = 0) AND (type_id NOT IN (SELECT id FROM types) or type_id is null);"));
                if (result.getMissingFieldTypeCount() > 0) {
                    currentStep = IntegrityCheckStep.QueryUnknownFieldType;
                    Optional<FieldType> optional = fieldTypeRepository.findByName(UnknownFieldTypeName);
                    FieldType type = null;
                    if (optional.isPresent()) {
                        currentStep = IntegrityCheckStep.IdentifiedUnknownFieldType;
                        type = optional.get();
                    } else {
                        currentStep = IntegrityCheckStep.CreatingUnknownFieldType;
                        type = new FieldType();
                        type.name = UnknownFieldTypeName;
                        fieldTypeRepository.save(type);
                    }
                    currentStep = IntegrityCheckStep.UpdateFieldsMissingFieldType;
                    database.execSQL("UPDATE fields SET type_id = ? WHERE entry_id IN (SELECT id FROM entries WHERE type = 0) AND (type_id NOT IN (SELECT id FROM types) or type_id is null);", new Object[]{type.id});
                }

                // detect null favorites
                currentStep = IntegrityCheckStep.QueryEntriesWithNullFavoriteFlag;
                result.setNullFavoritesCount(getIntFromQuery("SELECT count(*) FROM entries WHERE is_favorite is NULL"));
                if(result.getNullFavoritesCount() > 0) {
                    currentStep = IntegrityCheckStep.UpdateEntriesWithNullFavoriteFlag;
                    database.execSQL("UPDATE entries SET is_favorite = 0 WHERE is_favorite is NULL");
                }

                // validate orphaned attachments
                String orphanedAttachmentQuery = String.format("SELECT count(*) FROM %s WHERE %s NOT IN (SELECT %s FROM %s) or %s is null;",
                        "attachments",
                        "entry_id",
                        "id",
                        "entries",
                        "entry_id");

                // Stray attachments go under the same orphaned-fields entry as stray fields. Their
                // count is stored only when above zero, and currentStep is not changed for this or
                // the binary and thumbnail steps, so a failure there reports the last step set
                // above.
                int orphanedAttachments = getIntFromQuery(orphanedAttachmentQuery);
                if(orphanedAttachments > 0) {
                    Entry orphanedFieldsAttachmentEntry = getOrphanedFieldsEntry();
                    String reAssignQuery = String.format("UPDATE %s SET %s = ? WHERE %s NOT IN (SELECT %s FROM %s) or %s is null; ",
                            "attachments",
                            "entry_id",
                            "entry_id",
                            "id",
                            "entries",
                            "entry_id"
                    );
                    database.execSQL(reAssignQuery, new Object[]{orphanedFieldsAttachmentEntry.id});
                    result.setOrphanedAttachments(orphanedAttachments);
                }

                // validate orphaned binaries
                List<Binary> orphanedBinaries = this.binaryRepository.findOrphanedBinaries();
                // Each binary from findOrphanedBinaries gets a new attachment under the
                // orphaned-fields entry, named by a random UUID, sized from the binary and typed
                // as a generic image. The binary, and any thumbnail found by the binary's old
                // attachment id, are then pointed at that attachment.
                if(orphanedBinaries.size() > 0) {
                    Entry orphanedFieldsAttachmentEntry = getOrphanedFieldsEntry();
                    for (Binary binary : orphanedBinaries) {
                        Attachment attachment = new Attachment();
                        attachment.setEntryId(orphanedFieldsAttachmentEntry.id);
                        attachment.setName(UUID.randomUUID().toString());
                        attachment.setSize(binary.getSize());
                        attachment.setMimeType("application/octet-stream");
                        attachment.setAttachmentType(AttachmentType.Image);
                        attachmentRepository.save(attachment);

                        // The thumbnail is repointed before the cleanup below, which deletes
                        // thumbnails whose attachment_id is null or names no attachment row and
                        // would remove this one if its old attachment is missing.
                        if(!StringHelper.isNullOrEmpty(binary.getAttachmentId())) {
                            Optional<Thumbnail> optional = this.thumbnailRepository.findByAttachmentId(binary.getAttachmentId());
                            if(optional.isPresent()) {
                                dataStore.executeNonQuery(
                                        String.format("UPDATE %s SET %s = ? WHERE %s = ?;", "thumbnails", "attachment_id", "id"),
                                        new Object[]{ attachment.getId(), optional.get().getId() }
                                );
                            }
                        }

                        dataStore.executeNonQuery(
                                String.format("UPDATE %s SET %s = ? WHERE %s = ?;", "binaries", "attachment_id", "id"),
                                new Object[] { attachment.getId(), binary.getId() }
                        );

                    }
                    result.setOrphanedBinaries(orphanedBinaries.size());
                }

                // validate orphaned thumbnails
                String removeOrphanedThumbnailQuery = String.format("DELETE FROM %s WHERE %s IS NULL or %s NOT IN (SELECT %s FROM %s);",
                        "thumbnails",
                        "attachment_id",
                        "attachment_id",
                        "id",
                        "attachments");
                // Unlike the other steps this deletes rather than reassigns, and the changed-row
                // count from executeNonQuery becomes the reported count.
                Long orphanedThumbnailCount = dataStore.executeNonQuery(removeOrphanedThumbnailQuery);
                result.setOrphanedThumbnails(orphanedThumbnailCount.intValue());

                // remedy indices
                currentStep = IntegrityCheckStep.QueryAllEntries;
                // Indices are renumbered per entry so they run 0, 1, 2, ... in the order the
                // repositories return fields and attachments.
                List<Entry> entries = entryRepository.findAll();
                List<Field> fieldsUpdateBatch = new ArrayList<>();
                List<Attachment> attachmentUpdateBatch = new ArrayList<>();
                int badFieldIndexCount = 0;
                int badAttachmentIndexCount = 0;

                for(Entry entry : entries) {
                    List<Field> fieldUpdateBatch = new ArrayList<>();
                    currentStep = IntegrityCheckStep.QueryFieldByEntryId;
                    List<Field> fields = fieldRepository.findByEntryId(entry.id);
                    for(int index = 0; index < fields.size(); index++) {
                        Field field = fields.get(index);
                        // Example: stored idx values 0, 2, 5 become 0, 1, 2; the last two fields
                        // are queued and the count rises by 2.
                        if(field.idx != index) {
                            field.idx = index;
                            fieldUpdateBatch.add(field);
                            badFieldIndexCount++;
                        }
                    }

                    List<Attachment> attachments = attachmentRepository.findByEntryId(entry.id);
                    for(int index = 0; index < attachments.size(); index++) {
                        Attachment attachment = attachments.get(index);
                        if(attachment.getIndex() != index) {
                            attachment.setIndex(index);
                            attachmentUpdateBatch.add(attachment);
                            badAttachmentIndexCount++;
                        }
                    }

                    // Fields are collected per entry and merged here, while attachments go
                    // straight into the shared batch; both batches are written once, after every
                    // entry is scanned.
                    fieldsUpdateBatch.addAll(fieldUpdateBatch);
                }
                currentStep = IntegrityCheckStep.UpdatingFieldsWithInvalidIndices;
                fieldRepository.save(fieldsUpdateBatch);
                attachmentRepository.save(attachmentUpdateBatch);
                result.setBadFieldIndexCount(badFieldIndexCount);
                result.setBadAttachmentIndexCount(badAttachmentIndexCount);


                currentStep = IntegrityCheckStep.CorrectingAuditFieldData;
                long auditFieldsCorrectedCount = 0;
                // Each cleanup command's changed-row count is added up; any nonzero total makes
                // success() false.
                for(String query : ApplicationMigrationStore.Schema30AuditFieldCleanupCommands) {
                    Long recordsCorrected = this.dataStore.executeNonQuery(query);
                    auditFieldsCorrectedCount += recordsCorrected;
                    Timber.tag(TAG).d("Corrected %d from query:%s", recordsCorrected, query);
                }
                result.setAuditFieldsCorrectedCount(auditFieldsCorrectedCount);

                currentStep = IntegrityCheckStep.StopInitialSessionTracking;
                // Stopping and then restarting means session tracking is running whenever validate
                // returns after repairs.
                this.dataStore.stopSessionTracking();

                currentStep = IntegrityCheckStep.RestartSessionTrackingOnExit;
                this.dataStore.startSessionTracking();

                // Called after every repair pass, even when all counts are zero.
                CodebookApplication.getInstance().dataModelUpdated();
            }
        } catch(Throwable e) {
            // Catches Throwable, not just Exception, and replaces the partly filled result, so
            // callers see only the error and the step. That step is null if the failure comes
            // before the first assignment on a new instance, for example in
            // cipher_integrity_check.
            result = new IntegrityCheckResult(e, currentStep);
        }
        return result;
    }
}
