/*
 * Preflight rule that counts local changes since the last sync and returns
 * NoLocalAndNoRemoteChanges when a plain sync would have nothing to do. It reads the changeset
 * remote and the high-water mark placed on the context by earlier rules, and records the local
 * change count on the context.
 */
package net.zetetic.strip.services.sync.codebookcloud.preflight;

import androidx.annotation.NonNull;

import net.zetetic.strip.core.ApplicationContext;
import net.zetetic.strip.migrations.ChangesetsOutputMigrationStore;
import net.zetetic.strip.models.ChangesetRemote;
import net.zetetic.strip.models.SyncKey;
import net.zetetic.strip.models.SyncOperation;
import net.zetetic.strip.repositories.DataStore;
import net.zetetic.strip.repositories.DefaultDataStore;
import net.zetetic.strip.services.sync.codebookcloud.models.PreflightStatus;
import net.zetetic.strip.services.sync.codebookcloud.models.SyncContext;

public class NoChangesSyncNotNeededRule implements PreflightRule {

    final private ApplicationContext application;

    public NoChangesSyncNotNeededRule(ApplicationContext application) {
        this.application = application;
    }

    @Override
    public PreflightStatus evaluate(@NonNull SyncContext context) {
        // The count is stored even when the rule then succeeds, so later steps can read it.
        context.localChangesSinceLastSync = getLocalChangeCountSinceLastSync(context.syncKey, context.changesetRemote);
        // All four conditions must hold: a Sync operation that is not the first sync, zero local
        // changes, and a remote high-water mark equal to the stored remote_csn; for example, a
        // high-water mark of 42 with remote_csn 42 and no queued changes short-circuits the sync.
        if(context.syncConfiguration.getOperation() == SyncOperation.Sync &&
                !context.isFirstTimeSyncing() &&
                context.localChangesSinceLastSync == 0 &&
                context.highWaterMarkStatus.highWaterMark == context.changesetRemote.remote_csn) {
            return PreflightStatus.NoLocalAndNoRemoteChanges;
        }

        return PreflightStatus.Success;
    }

    /**
     * Opens the application changesets file, counts the distinct change sequence numbers above the
     * remote's local_csn, and closes the store before returning.
     */
    public long getLocalChangeCountSinceLastSync(SyncKey syncKey, ChangesetRemote changesetRemote) {

        // This store is opened with the raw form of the sync key, not the blob-literal form used
        // by ChangesetOutputFileRule.
        DataStore db = new DefaultDataStore(application.getChangesetsFilename(), syncKey.getRawKey(), new ChangesetsOutputMigrationStore());
        // DISTINCT means several queue rows with the same csn count once: rows with csn 5, 6, 6, 7
        // and local_csn 5 give a count of 2.
        String query = "SELECT COUNT(DISTINCT csn) FROM changeset_queue WHERE csn > ?;";

        // The scalar result is cast straight to long, so the query must return an integer count.
        long changeCount = (long)db.queryScalar(query, new Object[]{changesetRemote.local_csn});
        db.close();
        return changeCount;
    }
}
