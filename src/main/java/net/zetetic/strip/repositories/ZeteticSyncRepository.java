/*
 * Manages the sync key row in zetetic_sync: reading it, checking that it exists, saving it and
 * clearing it. Saving and deleting also update the key cached on the application. Deleting also
 * resets sync state by detaching extra databases and rebuilding the sync directories.
 */
package net.zetetic.strip.repositories;

import org.greenrobot.eventbus.EventBus;

import android.database.Cursor;

import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.SyncKey;
import net.zetetic.strip.services.sync.codebookcloud.events.RemoveCodebookCloudHaltingErrorEvent;

public class ZeteticSyncRepository {
    private String TAG = getClass().getSimpleName();
    private final DataStore dataStore;

    public ZeteticSyncRepository() {
        this.dataStore = new DefaultDataStore();
    }

    public void deleteSyncKey() {
        // Both tables are cleared in one transaction, and the cleanup below runs only when that
        // transaction reports success.
        Boolean successful = dataStore.usingTransaction(transaction -> {
            dataStore.executeNonQuery("DELETE FROM zetetic_sync;");
            dataStore.executeNonQuery("DELETE FROM changeset_remotes;");
        });

        if(successful) {
            String[] databaseList = dataStore.getDatabaseList();

            for(String databaseName : databaseList) {
                // Every attached database except main is detached.
                if("main".equals(databaseName)) {
                    continue;
                }

                dataStore.detachDatabase(databaseName);
            }

            CodebookApplication.getInstance().setSyncKey(null);
            EventBus.getDefault().post(new RemoveCodebookCloudHaltingErrorEvent());
            // The root sync directory is deleted and then recreated empty through
            // createSyncDirectories.
            CodebookApplication.getInstance().getFileSystem().deleteDirectory(CodebookApplication.getInstance().getRootSynchronizationDirectory(), true);
            CodebookApplication.getInstance().createSyncDirectories();
        }
    }

    public SyncKey getSyncKey() {
        byte[] syncKeyBytes = null;

        SyncKey syncKey = null;
        // Only keys of exactly 32 bytes count; shorter or longer blobs are ignored. When none is
        // found, the result is still a SyncKey built from null bytes, so callers never get null.
        try(Cursor cursor = dataStore.executeQuery("SELECT sync_key FROM zetetic_sync WHERE length(sync_key) = ?;", new Object[] { 32 })) {
            if(cursor != null && cursor.moveToNext()) {
                syncKeyBytes = cursor.getBlob(0);
                syncKey = new SyncKey(syncKeyBytes);
            }
        }

        if (syncKey == null) {
            syncKey = new SyncKey(syncKeyBytes);
        }

        return syncKey;
    }

    public void save(SyncKey syncKey) {
        if(!syncKey.isValid()) {
            return;
        }

        // With two or more rows, all of them are deleted and the count is not 1, so the insert
        // branch runs; for example, 3 rows become 1 new row. With exactly one row, that row is
        // updated, matched by the DefaultSyncKey username. With no rows, a new row is inserted
        // with local_queue_csn 0.
        long syncKeysCount = (long)dataStore.queryScalar("SELECT count(*) FROM zetetic_sync;");

        if(syncKeysCount > 1) {
            dataStore.executeNonQuery("DELETE FROM zetetic_sync;");
        }

        String sql = syncKeysCount == 1 ?
                "UPDATE zetetic_sync SET sync_key = ? WHERE sync_username = ?;" :
                "INSERT INTO zetetic_sync(sync_key, sync_username, local_queue_csn) VALUES(?, ?, 0);";

        dataStore.usingTransaction(transaction -> {
            transaction.executeNonQuery(sql, new Object[] { syncKey.getRawKey(), "DefaultSyncKey" });
        });

        CodebookApplication.getInstance().setSyncKey(syncKey);
    }

    public boolean syncKeyExists() {
        boolean keyExists = false;

        // Counts only 32-byte keys, using the same filter as getSyncKey.
        try (Cursor cursor = dataStore.executeQuery("SELECT COUNT(*) FROM zetetic_sync WHERE length(sync_key) = ?;",
                new Object[] { 32 })) {
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    int count = cursor.getInt(0);

                    if (count > 0) {
                        keyExists = true;
                    }
                }
            }
        }

        return keyExists;
    }
}
