/*
 * Preflight rule that passes only when the cloud client reports an authenticated session,
 * otherwise returning ClientNotAuthenticated; the context is not touched.
 */
package net.zetetic.strip.services.sync.codebookcloud.preflight;

import androidx.annotation.NonNull;

import net.zetetic.strip.services.sync.codebookcloud.CodebookCloudClient;
import net.zetetic.strip.services.sync.codebookcloud.models.PreflightStatus;
import net.zetetic.strip.services.sync.codebookcloud.models.SyncContext;

public class IsAuthenticatedRule implements PreflightRule {

    final private CodebookCloudClient client;

    public IsAuthenticatedRule(CodebookCloudClient client) {
        this.client = client;
    }

    @Override
    public PreflightStatus evaluate(@NonNull SyncContext context) {
        if (client.isAuthenticated()) {
            return PreflightStatus.Success;
        }
        return PreflightStatus.ClientNotAuthenticated;
    }
}
