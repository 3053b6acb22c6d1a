/*
 * Repairs the four tombstone delete triggers on categories, entries, fields and types. Each
 * trigger whose stored SQL contains the two-value VALUES segment is dropped and recreated so that
 * it also records the table name in tombstone_deletes. Triggers without that segment, or that are
 * absent altogether, are left as they are. The work is skipped once an application flag says the
 * check ran, and that flag is set in finally regardless of outcome.
 */
package net.zetetic.strip.migrations.adjustments;

import net.zetetic.strip.core.Func;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.repositories.DataStore;

import timber.log.Timber;

public class TombstoneDeletesTriggerAdjustment implements Func<DataStore, Boolean> {

    private final String TAG = this.getClass().getSimpleName();
    private final String InvalidTriggerSegment = "VALUES(old.id, old.updated_at); END";
    /**
     * The doubled %% become literal % signs after String.format, so for tombstone_entries_delete
     * the LIKE pattern is '%VALUES(old.id, old.updated_at); END%', a substring match on the stored
     * trigger SQL.
     */
    private final String triggerCountQuery = "SELECT count(*) FROM sqlite_master WHERE type = 'trigger' AND name = '%s' AND sql LIKE '%%%s%%';";
    private final String tombstoneCategoriesDelete = "tombstone_categories_delete";
    private final String tombstoneEntriesDelete = "tombstone_entries_delete";
    private final String tombstoneFieldsDelete = "tombstone_fields_delete";
    private final String tombstoneTypesDelete = "tombstone_types_delete";

    /**
     * Replacement triggers fire only while the session_state row applying_changeset has state 0,
     * and INSERT OR IGNORE skips the insert instead of failing when it would break a constraint.
     */
    private final String tombstoneCategoriesDeleteTrigger = "CREATE TRIGGER tombstone_categories_delete" +
            " AFTER DELETE ON categories" +
            " WHEN (SELECT state FROM session_state WHERE id = 'applying_changeset') = 0" +
            " BEGIN INSERT OR IGNORE INTO tombstone_deletes(id, table_name, updated_at) VALUES(old.id, 'categories', old.updated_at); END";

    private final String tombstoneEntriesDeleteTrigger = "CREATE TRIGGER tombstone_entries_delete" +
            " AFTER DELETE ON entries" +
            " WHEN (SELECT state FROM session_state WHERE id = 'applying_changeset') = 0" +
            " BEGIN INSERT OR IGNORE INTO tombstone_deletes(id, table_name, updated_at) VALUES(old.id, 'entries', old.updated_at); END";

    private final String tombstoneFieldsDeleteTrigger = "CREATE TRIGGER tombstone_fields_delete" +
            " AFTER DELETE ON fields" +
            " WHEN (SELECT state FROM session_state WHERE id = 'applying_changeset') = 0" +
            " BEGIN INSERT OR IGNORE INTO tombstone_deletes(id, table_name, updated_at) VALUES(old.id, 'fields', old.updated_at); END";

    private final String tombstoneTypesDeleteTrigger = "CREATE TRIGGER tombstone_types_delete" +
            " AFTER DELETE ON types" +
            " WHEN (SELECT state FROM session_state WHERE id = 'applying_changeset') = 0" +
            " BEGIN INSERT OR IGNORE INTO tombstone_deletes(id, table_name, updated_at) VALUES(old.id, 'types', old.updated_at); END";

    /**
     * Returns true when sqlite_master holds a trigger with this name whose SQL contains
     * InvalidTriggerSegment.
     */
    private boolean invalidTriggerExists(DataStore dataStore, String triggerName){
        long invalidCategoriesTriggerCount =
                (long)dataStore.queryScalar(
                        String.format(triggerCountQuery, triggerName, InvalidTriggerSegment));
        return invalidCategoriesTriggerCount > 0;
    }

    @Override
    public Boolean invoke(DataStore inputParam) {

        try {
            if (CodebookApplication.getInstance().getTombstoneDeletesTriggersChecked()) {
                return true;
            }
            if(invalidTriggerExists(inputParam, tombstoneCategoriesDelete)){
                // The old trigger is dropped before its replacement is created because CREATE
                // TRIGGER without IF NOT EXISTS fails when the name is already taken.
                inputParam.executeNonQuery(String.format("DROP TRIGGER %s;", tombstoneCategoriesDelete));
                inputParam.executeNonQuery(tombstoneCategoriesDeleteTrigger);
            }
            if(invalidTriggerExists(inputParam, tombstoneEntriesDelete)){
                inputParam.executeNonQuery(String.format("DROP TRIGGER %s;", tombstoneEntriesDelete));
                inputParam.executeNonQuery(tombstoneEntriesDeleteTrigger);
            }
            if(invalidTriggerExists(inputParam, tombstoneFieldsDelete)){
                inputParam.executeNonQuery(String.format("DROP TRIGGER %s;", tombstoneFieldsDelete));
                inputParam.executeNonQuery(tombstoneFieldsDeleteTrigger);
            }
            if(invalidTriggerExists(inputParam, tombstoneTypesDelete)){
                inputParam.executeNonQuery(String.format("DROP TRIGGER %s;", tombstoneTypesDelete));
                inputParam.executeNonQuery(tombstoneTypesDeleteTrigger);
            }
        } catch (Exception ex) {
            Timber.tag(TAG).e(ex,"Failed to adjust schema for tombstone_deletes triggers");
            // A failure on any trigger leaves the later triggers unchecked and returns false.
            return false;
        } finally {
            CodebookApplication.getInstance().setTombstoneDeletesTriggersChecked();
        }
        return true;
    }
}
