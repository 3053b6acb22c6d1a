/*
 * Preflight rule that, for merge operations only, recreates the merge changeset file as an empty
 * changeset store, deleting any existing file first. It follows the same delete-then-create steps
 * as its parent, applied to the merge path.
 */
package net.zetetic.strip.services.sync.codebookcloud.preflight;

import androidx.annotation.NonNull;

import net.zetetic.strip.core.Either;
import net.zetetic.strip.core.Error;
import net.zetetic.strip.core.FileSystem;
import net.zetetic.strip.core.Unit;
import net.zetetic.strip.models.SyncOperation;
import net.zetetic.strip.repositories.DataStore;
import net.zetetic.strip.services.sync.codebookcloud.models.PreflightStatus;
import net.zetetic.strip.services.sync.codebookcloud.models.SyncContext;

import timber.log.Timber;

public class MergeChangesetFileRule extends ChangesetOutputFileRule {
    /**
     * Uses the runtime class name for the log tag, like the parent.
     */
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Kept separately because the parent's file system field is private.
     */
    private final FileSystem fileSystem;

    public MergeChangesetFileRule(FileSystem fileSystem) {
        super(fileSystem);
        this.fileSystem = fileSystem;
    }

    @Override
    public PreflightStatus evaluate(@NonNull SyncContext context) {
        // For any operation other than Merge, the file is neither touched nor created, and the
        // rule succeeds.
        if(context.syncConfiguration.getOperation() != SyncOperation.Merge) {
            Timber.tag(TAG).d("Merge changeset file not needed, skipping");
            return PreflightStatus.Success;
        }

        String mergeChangesetFile = context.getMergeChangesetFilePath();
        Either<Error, Boolean> exists = fileSystem.fileExists(mergeChangesetFile);
        // An error from the existence check skips the delete, and a failed delete is only logged;
        // creation is attempted in both cases.
        if(exists.hasValue()) {
            if (exists.getValue()) {
                Either<Error, Unit> deleteResult = fileSystem.deleteFile(mergeChangesetFile);
                Timber.tag(TAG).d("Delete %s result %s", mergeChangesetFile, deleteResult.errorExists() ? deleteResult.getError().getMessage() : "success");
            }
        }

        // The store is opened only to create the file with the output schema, then closed.
        DataStore db = createChangesetOutputFile(mergeChangesetFile, context);
        db.close();
        return PreflightStatus.Success;
    }
}
