/*
 * Preflight rule that lets a sync proceed only when the account service reports that cloud sync is
 * available under the current subscription. It reads nothing from and writes nothing to the sync
 * context.
 */
package net.zetetic.strip.services.sync.codebookcloud.preflight;

import androidx.annotation.NonNull;

import net.zetetic.strip.services.sync.codebookcloud.CodebookCloudAccountService;
import net.zetetic.strip.services.sync.codebookcloud.models.PreflightStatus;
import net.zetetic.strip.services.sync.codebookcloud.models.SyncContext;

public class ActiveSubscriptionRule implements PreflightRule {

    private final CodebookCloudAccountService accountService;

    public ActiveSubscriptionRule(CodebookCloudAccountService accountService) {

        this.accountService = accountService;
    }

    @NonNull
    @Override
    public PreflightStatus evaluate(@NonNull SyncContext context) {
        // The subscription status is fetched on every evaluation, so the result reflects whatever
        // the account service holds at that moment.
        if(accountService.getSubscriptionStatus().isCodebookCloudSyncAvailable()) {
            return PreflightStatus.Success;
        } else {
            return PreflightStatus.ActiveSubscriptionRequired;
        }
    }
}
