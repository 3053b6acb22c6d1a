/*
 * Preflight rule that fetches the signed-in cloud user from the client and stores it on the sync
 * context, failing with UserNotAvailable when the fetch does not succeed.
 */
package net.zetetic.strip.services.sync.codebookcloud.preflight;

import androidx.annotation.NonNull;

import net.zetetic.strip.core.Result;
import net.zetetic.strip.core.ResultStatus;
import net.zetetic.strip.services.sync.codebookcloud.CodebookCloudClient;
import net.zetetic.strip.services.sync.codebookcloud.models.CodebookCloudUser;
import net.zetetic.strip.services.sync.codebookcloud.models.PreflightStatus;
import net.zetetic.strip.services.sync.codebookcloud.models.SyncContext;

public class CodebookCloudUserRule implements PreflightRule {

    final private CodebookCloudClient client;

    public CodebookCloudUserRule(CodebookCloudClient client) {
        this.client = client;
    }

    @Override
    public PreflightStatus evaluate(@NonNull SyncContext context) {
        Result<CodebookCloudUser> result = client.getUser();
        // Only a Success status sets context.user; any other status leaves the context unchanged.
        if (result.getStatus() == ResultStatus.Success) {
            context.user = result.getValue();
            return PreflightStatus.Success;
        }
        return PreflightStatus.UserNotAvailable;
    }
}
