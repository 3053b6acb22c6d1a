/*
 * Preflight rule that makes sure the application-wide changesets file exists, creating an empty
 * changeset store at that path when it is missing. It reuses the store-creation helper of
 * ChangesetOutputFileRule, but unlike its parent it never deletes an existing file.
 */
package net.zetetic.strip.services.sync.codebookcloud.preflight;

import androidx.annotation.NonNull;

import net.zetetic.strip.core.ApplicationContext;
import net.zetetic.strip.core.Either;
import net.zetetic.strip.core.Error;
import net.zetetic.strip.core.FileSystem;
import net.zetetic.strip.repositories.DataStore;
import net.zetetic.strip.services.sync.codebookcloud.models.PreflightStatus;
import net.zetetic.strip.services.sync.codebookcloud.models.SyncContext;

public class ApplicationChangesetFileRule extends ChangesetOutputFileRule {

    private final ApplicationContext application;

    private final FileSystem fileSystem;

    /**
     * The same file system is handed to the parent, which needs it for its own evaluate, and kept
     * here because the parent's field is private.
     */
    public ApplicationChangesetFileRule(@NonNull ApplicationContext application, FileSystem fileSystem) {
        super(fileSystem);
        this.application = application;
        this.fileSystem = fileSystem;
    }

    @Override
    public PreflightStatus evaluate(@NonNull SyncContext context) {
        String applicationChangesetFile = application.getChangesetsFilename();
        Either<Error, Boolean> existsResult = fileSystem.fileExists(applicationChangesetFile);

        // A new store is created only when the existence check succeeded and reported no file; if
        // the check itself returned an error, nothing is created and the rule still succeeds.
        if(existsResult.hasValue() && !existsResult.getValue()) {
            DataStore db = createChangesetOutputFile(applicationChangesetFile, context);
            // The store is opened only so the file and its schema get created, so it is closed at
            // once.
            db.close();
        }

        return PreflightStatus.Success;
    }
}
