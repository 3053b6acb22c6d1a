/*
 * Preflight rule that replaces the per-sync changeset output file with a fresh, empty changeset
 * store keyed by the sync key. An existing file is deleted first, then a new store is created and
 * closed. Subclasses reuse createChangesetOutputFile for other changeset paths.
 */
package net.zetetic.strip.services.sync.codebookcloud.preflight;

import androidx.annotation.NonNull;

import net.zetetic.strip.core.Either;
import net.zetetic.strip.core.Error;
import net.zetetic.strip.core.FileSystem;
import net.zetetic.strip.core.Unit;
import net.zetetic.strip.migrations.ChangesetsOutputMigrationStore;
import net.zetetic.strip.repositories.DataStore;
import net.zetetic.strip.repositories.DefaultDataStore;
import net.zetetic.strip.services.sync.codebookcloud.models.PreflightStatus;
import net.zetetic.strip.services.sync.codebookcloud.models.SyncContext;

import timber.log.Timber;

public class ChangesetOutputFileRule implements PreflightRule {
    /**
     * Uses the runtime class name, so subclasses log under their own name.
     */
    private final String TAG = this.getClass().getSimpleName();

    final private FileSystem fileSystem;

    public ChangesetOutputFileRule(FileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }

    @Override
    public PreflightStatus evaluate(@NonNull SyncContext context) {
        String changesetFile = context.getChangesetOutputFilePath();
        Either<Error, Boolean> exists = fileSystem.fileExists(changesetFile);
        // If the existence check returned an error, no delete is attempted and the code goes
        // straight on to create the store.
        if(exists.hasValue()) {
            if (exists.getValue()) {
                Either<Error, Unit> deleteResult = fileSystem.deleteFile(changesetFile);
                // A failed delete is only logged; evaluation continues and still returns Success.
                Timber.tag(TAG).d("Delete %s result %s", changesetFile, deleteResult.errorExists() ? deleteResult.getError().getMessage() : "success");
            }
        }

        // The store is opened here only to create the file with the output schema, and is closed
        // right after.
        DataStore db = createChangesetOutputFile(changesetFile, context);
        db.close();
        return PreflightStatus.Success;
    }

    /**
     * Opens a store at the given path, encrypted with the sync key's blob-literal form and
     * migrated with the changeset output migrations; the caller owns it and must close it.
     */
    protected DataStore createChangesetOutputFile(String filePath, SyncContext context) {
        return new DefaultDataStore(filePath, context.syncKey.getBlobLiteralSyncKey(), new ChangesetsOutputMigrationStore());
    }
}
