/*
 * Preflight check that reads the sync key from the application context, stores it on the shared
 * SyncContext for later steps, and passes only when a key is present, otherwise returning
 * SyncKeyNotPresent.
 */
package net.zetetic.strip.services.sync.codebookcloud.preflight;

import net.zetetic.strip.core.ApplicationContext;
import net.zetetic.strip.models.SyncKey;
import net.zetetic.strip.services.sync.codebookcloud.models.PreflightStatus;
import net.zetetic.strip.services.sync.codebookcloud.models.SyncContext;

/**
 * Evaluates that a sync key exists.
 */
public class SyncKeyPresentRule implements PreflightRule{
    private final ApplicationContext application;

    public SyncKeyPresentRule(ApplicationContext application) {
        this.application = application;
    }

    @Override
    public PreflightStatus evaluate(SyncContext context) {
        SyncKey key = application.getSyncKey();
        // Assigned even when the key is null, so the context never keeps a key from an earlier
        // evaluation.
        context.syncKey = key;
        return key != null ? PreflightStatus.Success : PreflightStatus.SyncKeyNotPresent;
    }
}
