/*
 * Mutable settings for one sync run: the operation, an optional conflict authority, and whether
 * the remote database was restored. Both constructors and all setters store what they receive as
 * is.
 */
package net.zetetic.strip.models;

import com.google.common.base.Optional;

public class SyncConfiguration {
    /**
     * Guava Optional, where absent means no authority was chosen. The field holds whatever the
     * constructor or setter passed, with no null check.
     */
    private Optional<ConflictAuthority> conflictAuthority;
    private SyncOperation operation;
    private boolean remoteDatabaseRestored;

    public SyncConfiguration(SyncOperation operation, Optional<ConflictAuthority> conflictAuthority) {
        // The two-argument form defaults remoteDatabaseRestored to false.
        this(operation, conflictAuthority, false);
    }

    public SyncConfiguration(SyncOperation operation, Optional<ConflictAuthority> conflictAuthority, boolean remoteDatabaseRestored) {
        this.operation = operation;
        this.conflictAuthority = conflictAuthority;
        this.remoteDatabaseRestored = remoteDatabaseRestored;
    }

    public Optional<ConflictAuthority> getConflictAuthority() {
        return conflictAuthority;
    }

    public SyncOperation getOperation() {
        return operation;
    }

    public boolean isRemoteDatabaseRestored() {
        return remoteDatabaseRestored;
    }

    public void setConflictAuthority(Optional<ConflictAuthority> conflictAuthority) {
        this.conflictAuthority = conflictAuthority;
    }

    public void setOperation(SyncOperation operation) {
        this.operation = operation;
    }

    public void setRemoteDatabaseRestored(boolean remoteDatabaseRestored) {
        this.remoteDatabaseRestored = remoteDatabaseRestored;
    }
}
