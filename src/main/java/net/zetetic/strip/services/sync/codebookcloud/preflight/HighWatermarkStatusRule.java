/*
 * Preflight rule that asks the cloud client for the remote high-water mark and stores the returned
 * status on the sync context for later rules.
 */
package net.zetetic.strip.services.sync.codebookcloud.preflight;

import androidx.annotation.NonNull;

import net.zetetic.strip.core.Result;
import net.zetetic.strip.services.sync.codebookcloud.CodebookCloudClient;
import net.zetetic.strip.services.sync.codebookcloud.models.HighWaterMarkStatus;
import net.zetetic.strip.services.sync.codebookcloud.models.PreflightStatus;
import net.zetetic.strip.services.sync.codebookcloud.models.SyncContext;

public class HighWatermarkStatusRule implements PreflightRule {

    private final CodebookCloudClient client;

    public HighWatermarkStatusRule(CodebookCloudClient client) {
        this.client = client;
    }

    @Override
    public PreflightStatus evaluate(@NonNull SyncContext context) {
        Result<HighWaterMarkStatus> result = client.getRemoteHighWaterMark();
        // Every status other than Success, whatever its cause, maps to FailedToGetHighWaterMark,
        // and context.highWaterMarkStatus is left unset.
        switch (result.getStatus()) {
            case Success:
                context.highWaterMarkStatus = result.getValue();
                return PreflightStatus.Success;
            default:
                return PreflightStatus.FailedToGetHighWaterMark;
        }
    }
}
