/*
 * Preflight rule that validates the assembled sync context and maps a validation failure to
 * InvalidSyncContext, logging the validation error.
 */
package net.zetetic.strip.services.sync.codebookcloud.preflight;

import androidx.annotation.NonNull;

import net.zetetic.strip.core.Result;
import net.zetetic.strip.core.ResultStatus;
import net.zetetic.strip.services.sync.codebookcloud.models.PreflightStatus;
import net.zetetic.strip.services.sync.codebookcloud.models.SyncContext;

import timber.log.Timber;

public class SyncContextRule implements PreflightRule {
    private final String TAG = this.getClass().getSimpleName();

    public SyncContextRule() {}
    @Override
    public PreflightStatus evaluate(@NonNull SyncContext context) {

        // The context's own validate decides what counts as complete; this rule only translates
        // its result.
        Result<Boolean> validateResult = context.validate();
        if(validateResult.getStatus() == ResultStatus.Failure) {
            Timber.tag(TAG).i("Sync context validation failed %s", validateResult.getError().getMessage());
        }

        // Only a Failure status is rejected; any other status counts as Success.
        return validateResult.getStatus() == ResultStatus.Failure ?
                PreflightStatus.InvalidSyncContext : PreflightStatus.Success;
    }
}
