/*
 * Detects an entries table whose stored CREATE statement lists created_at before updated_at and
 * rebuilds it with the SQL in ApplicationMigrationStore. It then clears changeset_remotes and
 * recreates the synchronization directories. Session tracking is paused during the repair and
 * restarted in finally. The database work runs in one transaction that commits only if every step,
 * including the directory reset, completes.
 */
package net.zetetic.strip.migrations.adjustments;

import net.sqlcipher.database.SQLiteDatabase;
import net.zetetic.strip.core.Func;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.migrations.ApplicationMigrationStore;
import net.zetetic.strip.repositories.DataStore;

import timber.log.Timber;

public class EntriesTableAuditFieldAdjustment implements Func<DataStore, Boolean> {

    private final String TAG = this.getClass().getSimpleName();

    @Override
    public Boolean invoke(DataStore dataStore) {
        SQLiteDatabase databaseTransaction = null;
        try {

            if (CodebookApplication.getInstance().getEntriesAuditFieldSchemaChecked()) {
                return true;
            }

            // The LIKE pattern matches only when created_at appears before updated_at in the
            // lowercased CREATE sql; a count above 0 starts the repair.
            long entriesWithInvalidSchemaCount = (long)dataStore.queryScalar(
                    "SELECT count(*) FROM sqlite_master WHERE name='entries' AND lower(sql) LIKE '%created_at%updated_at%';");
            if (entriesWithInvalidSchemaCount > 0) {
                Timber.tag(TAG).i("Entries table of local database contains incorrect ordering of audit fields, correcting");
                dataStore.stopSessionTracking();
                String[] commands = ApplicationMigrationStore.FixEntryTableAuditFieldOrderingSQL;
                databaseTransaction = dataStore.getSchemaManager().getDatabase();
                databaseTransaction.beginTransaction();
                for (String command: commands) {
                    databaseTransaction.rawExecSQL(command);
                }
                databaseTransaction.rawExecSQL("DELETE FROM changeset_remotes;");
                CodebookApplication.getInstance().getFileSystem().deleteDirectory(
                        CodebookApplication.getInstance().getRootSynchronizationDirectory(), true);
                CodebookApplication.getInstance().createSyncDirectories();
                // Reached only after the directory reset succeeds; if anything earlier throws,
                // endTransaction in finally rolls back the SQL changes.
                databaseTransaction.setTransactionSuccessful();
                Timber.tag(TAG).i("Corrected audit field ordering of entries table for local database");
            }

        } catch (Exception ex) {
            Timber.tag(TAG).e(ex,"Failed to check or correct the audit field ordering of entries table");
            return false;
        } finally {
            CodebookApplication.getInstance().setEntriesAuditFieldSchemaChecked();
            if (databaseTransaction != null) {
                databaseTransaction.endTransaction();
            }
            // startSessionTracking runs on every path, including the early return taken when the
            // check was already done.
            if (dataStore != null) {
                dataStore.startSessionTracking();
            }
        }
        return true;
    }
}
