/*
 * Reports the outcome of the checks run before a sync: a status plus the SyncContext those checks
 * built. The private constructor leaves the two factories as the only way to make one, and Success
 * fixes the status so that isSuccess holds for it.
 */
package net.zetetic.strip.services.sync.codebookcloud.models;

public class PreflightPayload {
    private final PreflightStatus status;
    private final SyncContext syncContext;

    private PreflightPayload(PreflightStatus status, SyncContext syncContext) {
        this.status = status;
        this.syncContext = syncContext;
    }

    public static PreflightPayload Failure(PreflightStatus status, SyncContext syncContext) {
        return new PreflightPayload(status, syncContext);
    }

    public static PreflightPayload Success(SyncContext syncContext) {
        return new PreflightPayload(PreflightStatus.Success, syncContext);
    }

    public PreflightStatus getStatus() {
        return this.status;
    }

    public SyncContext getSyncContext() {
        return this.syncContext;
    }

    public boolean isSuccess() {
        return this.status == PreflightStatus.Success;
    }
}
