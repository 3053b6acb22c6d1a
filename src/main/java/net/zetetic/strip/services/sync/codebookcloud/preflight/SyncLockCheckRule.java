/*
 * Preflight check that asks the application context for the sync lock, records whether it was
 * granted on the shared SyncContext, and returns Success or FailedToAcquireSyncLock to match.
 */
package net.zetetic.strip.services.sync.codebookcloud.preflight;

import net.zetetic.strip.core.ApplicationContext;
import net.zetetic.strip.services.sync.codebookcloud.models.PreflightStatus;
import net.zetetic.strip.services.sync.codebookcloud.models.SyncContext;

/**
 * Evaluates that a sync lock can be acquired.
 * <br />
 * @see net.zetetic.strip.core.ApplicationContext
 */
public class SyncLockCheckRule implements PreflightRule{
    private final ApplicationContext application;

    public SyncLockCheckRule(ApplicationContext application) {
        this.application = application;
    }

    @Override
    public PreflightStatus evaluate(SyncContext context) {
        boolean syncLockAcquired = application.requestSyncLock();
        // Recorded whether or not the lock was granted, so the flag on the context always reflects
        // this latest request.
        context.setAcquiredSyncLock(syncLockAcquired);
        return syncLockAcquired ? PreflightStatus.Success : PreflightStatus.FailedToAcquireSyncLock;
    }
}
