/*
 * Lists the reasons a pre-sync check can stop, plus Success, and tags each with a @Message
 * annotation that holds its display text; getMessage reads that text back by reflection.
 */
package net.zetetic.strip.services.sync.codebookcloud.models;

import java.lang.reflect.Field;

import net.zetetic.strip.core.Message;

public enum PreflightStatus {

    @Message("Sync is delayed")
    SyncDelayed,
    @Message("Failed to acquire sync lock")
    FailedToAcquireSyncLock,
    @Message("Codebook Cloud client not authenticated")
    ClientNotAuthenticated,
    @Message("Sync Key not present")
    SyncKeyNotPresent,
    @Message("Failed to get high watermark")
    FailedToGetHighWaterMark,
    @Message("No local and no remote changes")
    NoLocalAndNoRemoteChanges,
    @Message("User not available")
    UserNotAvailable,
    @Message("Active subscription required")
    ActiveSubscriptionRequired,
    @Message("Invalid sync context")
    InvalidSyncContext,
    @Message("Success")
    Success;

    public String getMessage() {
        Field enumValue;
        try {
            enumValue = PreflightStatus.class.getField(name());
        } catch (NoSuchFieldException e) {
            return "";
        }
        Message annotation = enumValue.getAnnotation(Message.class);
        return annotation.value();
    }
}
