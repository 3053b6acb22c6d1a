/*
 * Holds the mutable state of one cloud sync session, which the sync steps read and write through
 * plain getters and setters. It adds three kinds of state to the inherited SessionSyncContext:
 * flags for how the session should proceed, the changeset sequence numbers (max, remote, local and
 * last applied), and the set of changeset files. The name of the next changeset file to upload is
 * computed from the max sequence number, not stored.
 */
package net.zetetic.strip.services.sync.cloud;

import net.zetetic.strip.models.FileSet;
import net.zetetic.strip.services.sync.SessionSyncResultCode;
import net.zetetic.strip.services.sync.core.SessionSyncContext;

/**
 * Represents the context / state during a sync session with the
 * user's cloud storage folder.  Changesets are uploaded remotely as
 * codebook-changesets-{number}.db files.
 */
public class CloudSessionSyncContext extends SessionSyncContext {
    /**
     * Starts true, so a new context counts as a cloud sync until setCloudSync(false) is called.
     */
    private boolean isCloudSync = true;
    private boolean deleteRemoteStripDatabase = false;
    private boolean anotherClientSyncing = false;

    private boolean staleSyncLockFilesPresent = false;
    /**
     * Defaults to 0 until setMaxCSN runs, and getRemoteFilename is derived from it.
     */
    private long maxCSN;
    private long remoteCSN;
    private long localCSN;
    private long remoteChangesetApplied;
    private FileSet changesetFiles;
    private String remoteFilename;

    public CloudSessionSyncContext() {
        // resultCode is inherited from SessionSyncContext and starts at Default for each new
        // session.
        this.resultCode =  SessionSyncResultCode.Default;
    }

    public FileSet getChangesetFiles() { return changesetFiles; }

    public long getLocalCSN() {
        return localCSN;
    }

    public long getMaxCSN() {
        return this.maxCSN;
    }

    public long getRemoteCSN() {
        return remoteCSN;
    }

    public long getRemoteChangesetApplied() {
        return remoteChangesetApplied;
    }

    public String getRemoteFilename() {
        // Built on each call from maxCSN plus one, so setMaxCSN must run first. With maxCSN 7 this
        // gives codebook-changesets-8.db, and with maxCSN still 0 it gives
        // codebook-changesets-1.db. The remoteFilename field is not read here.
        return String.format("codebook-changesets-%s.db", maxCSN + 1);
    }

    public boolean isAnotherClientSyncing() {
        return anotherClientSyncing;
    }

    public boolean isCloudSync() { return isCloudSync; }

    public boolean isDeleteRemoteStripDatabase() {
        return deleteRemoteStripDatabase;
    }

    public boolean isStaleSyncLockFilesPresent() {return staleSyncLockFilesPresent; }

    public void setAnotherClientSyncing(boolean anotherClientSyncing) {
        this.anotherClientSyncing = anotherClientSyncing;
    }

    public void setChangesetFiles(FileSet changesetFiles) {
        this.changesetFiles = changesetFiles;
    }

    public void setCloudSync(boolean cloudSync) {
        isCloudSync = cloudSync;
    }

    public void setDeleteRemoteStripDatabase(boolean deleteRemoteStripDatabase) {
        this.deleteRemoteStripDatabase = deleteRemoteStripDatabase;
    }

    public void setLocalCSN(long localCSN) {
        this.localCSN = localCSN;
    }

    public void setMaxCSN(long maxCSN) {
        this.maxCSN = maxCSN;
    }

    public void setRemoteCSN(long remoteCSN) {
        this.remoteCSN = remoteCSN;
    }

    public void setRemoteChangesetApplied(long remoteChangesetApplied) {
        this.remoteChangesetApplied = remoteChangesetApplied;
    }

    public void setStaleSyncLockFilesPresent(boolean staleSyncLockFilesPresent) {
        this.staleSyncLockFilesPresent = staleSyncLockFilesPresent;
    }


}
