/*
 * Preflight rule that removes any leftover temporary file at the sync context's temp path, so the
 * coming sync starts without one.
 */
package net.zetetic.strip.services.sync.codebookcloud.preflight;

import androidx.annotation.NonNull;

import net.zetetic.strip.core.Either;
import net.zetetic.strip.core.Error;
import net.zetetic.strip.core.FileSystem;
import net.zetetic.strip.services.sync.codebookcloud.models.PreflightStatus;
import net.zetetic.strip.services.sync.codebookcloud.models.SyncContext;

public class PrepareStripTempFileRule implements PreflightRule {

    private final FileSystem fileSystem;

    public PrepareStripTempFileRule(FileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }

    @Override
    public PreflightStatus evaluate(@NonNull SyncContext context) {
        String tempStripFilePath = context.getStripTempFilePath();

        // remove any temp file left over from an earlier sync
        Either<Error, Boolean> fileExists = fileSystem.fileExists(tempStripFilePath);
        // Deletion runs only when the existence check succeeded and found the file; a check error
        // is treated like no file.
        if(fileExists.hasValue() && fileExists.getValue()) {
            // The delete result is not checked, and the rule returns Success either way.
            fileSystem.deleteFile(tempStripFilePath);
        }
        return PreflightStatus.Success;
    }
}
