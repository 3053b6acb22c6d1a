/*
 * Defines the sync-service events as records sharing one interface. Each record answers
 * isSyncInProgress with a fixed value: true for SyncStarted and SyncInProgress, and false for
 * SyncCompleted, SyncCancelled and SyncErrorOccurred.
 */
package net.zetetic.strip.services.sync.codebookcloud.events;

import net.zetetic.strip.core.Error;

import org.joda.time.DateTime;

public interface SyncServiceEvent {
    /**
     * Subscribers copy this value straight into their in-progress flag, so they don't need to
     * check the event's type.
     */
    boolean isSyncInProgress();

    public record SyncInProgress(String message) implements SyncServiceEvent {
        @Override
    public boolean isSyncInProgress() {
        return true;
    }
    }

    public record SyncCompleted(DateTime syncCompleted, boolean successfulSync) implements SyncServiceEvent {
        @Override
    public boolean isSyncInProgress() {
        return false;
    }
    }

    public record SyncCancelled(DateTime syncCancelled) implements SyncServiceEvent {
        @Override
    public boolean isSyncInProgress() {
        return false;
    }
    }

    public record SyncErrorOccurred(Error error) implements SyncServiceEvent {
        @Override
    public boolean isSyncInProgress() {
        return false;
    }
    }

    public record SyncStarted(DateTime syncStarted) implements SyncServiceEvent {
        @Override
    public boolean isSyncInProgress() {
        return true;
    }
    }
}
