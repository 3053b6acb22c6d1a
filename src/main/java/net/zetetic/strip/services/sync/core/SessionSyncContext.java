package net.zetetic.strip.services.sync.core;

import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.services.sync.SessionSyncResultCode;

/**
 * Container representing the state of a sync call
 */
public class SessionSyncContext {
    /**
     * Every flag below defaults to false.
     */
    private boolean cleanupCodebookMetadata;
    private boolean hopOverLocalCSN;
    /**
     * This stays null until a code is assigned, so getResultCode can return null on a fresh
     * context.
     */
    protected net.zetetic.strip.services.sync.SessionSyncResultCode resultCode;
    private boolean remoteFirstTimeSetup;
    private String remoteUuid;
    private boolean createdCodebookMetadata;
    /**
     * This starts at 1, so a fresh context already counts the current run as the first.
     */
    private int runCount = 1;
    private boolean localChangesetsUploadedToRemote;
    private boolean firstSyncWithThisRemote;
    /**
     * This holds the key as SQLite BLOB literal text in the x'…' form. Null or empty means no key
     * has been assigned yet.
     */
    private String blobLiteralSyncKey;

    /**
     * Whether to drop the attached Codebook metadata database at the end of synchronization. Defaults to false
     *
     * @return true to cleanup, otherwise false
     */
    public boolean getCleanupCodebookMetadata() {
        return cleanupCodebookMetadata;
    }

    /**
     * Set to remove the Codebook metadata database at the end of a synchronization session. False by default.
     *
     * @param cleanupCodebookMetadata true to cleanup, otherwise false
     */
    public void setCleanupCodebookMetadata(boolean cleanupCodebookMetadata) {
        this.cleanupCodebookMetadata = cleanupCodebookMetadata;
    }

    /**
     * Whether to reset the local CSN to avoid re-applying a changeset downloaded during the current sync
     *
     * @return true to reset, otherwise false
     */
    public boolean getHopOverLocalCSN() {
        return hopOverLocalCSN;
    }

    /**
     * Whether to reset the local CSN to avoid re-applying a changeset downloaded during the current sync
     *
     * @param hopOverLocalCSN true to reset, otherwise false
     */
    public void setHopOverLocalCSN(boolean hopOverLocalCSN) {
        this.hopOverLocalCSN = hopOverLocalCSN;
    }

    /**
     * The result code of a sync operation
     *
     * @return the result code
     */
    public net.zetetic.strip.services.sync.SessionSyncResultCode getResultCode() {
        return this.resultCode;
    }

    /**
     * The result code of the sync session
     *
     * @param resultCode the computed result code
     */
    public void setResultCode(net.zetetic.strip.services.sync.SessionSyncResultCode resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * Whether this is the first time synchronizing with a remote
     *
     * @return true if this is the first time synchronizing with the remote, otherwise false
     */
    public boolean isRemoteFirstTimeSetup() {
        return remoteFirstTimeSetup;
    }

    /**
     * Whether this is the first time synchronizing with the remote
     *
     * @param remoteFirstTimeSetup true if this is the first time synchronizing with the remote, otherwise false
     */
    public void setRemoteFirstTimeSetup(boolean remoteFirstTimeSetup) {
        this.remoteFirstTimeSetup = remoteFirstTimeSetup;
    }

    /**
     * The currently-computed remote UUID
     *
     * @return the current remote UUID
     */
    public String getRemoteUuid() {
        return remoteUuid;
    }

    /**
     * Assigns the current remote UUID
     *
     * @param remoteUuid the remote UUID
     */
    public void setRemoteUuid(String remoteUuid) {
        this.remoteUuid = remoteUuid;
    }

    /**
     * The number of times a sync session has been run
     *
     * @return The number of times a sync session has been run
     */
    public int getRunCount() {
        return runCount;
    }

    /**
     * The number of times a sync session has been run
     *
     * @param runCount The number of times a sync session has been run
     */
    public void setRunCount(int runCount) {
        this.runCount = runCount;
    }

    /**
     * The status of the Codebook metadata for the local Codebook instance and the remote
     *
     * @return true if Codebook metadata was uploaded, otherwise false
     */
    public boolean getCreatedCodebookMetadata() {
        return createdCodebookMetadata;
    }

    /**
     * Whether Codebook metadata was created for the remote
     *
     * @param createdCodebookMetadata true if the metadata was created and uploaded, false if no metadata was uploaded
     */
    public void setCreatedCodebookMetadata(boolean createdCodebookMetadata) {
        this.createdCodebookMetadata = createdCodebookMetadata;
    }

    /**
     * Whether local changesets were uploaded to the remote
     * @return true if a changeset was uploaded, otherwise false
     */
    public boolean getLocalChangesetsUploadedToRemote() {
        return this.localChangesetsUploadedToRemote;
    }

    /**
     * Indicates a local changeset was uploaded to the remote
     * @param localChangesetsUploadedToRemote true if local changeset(s) was uploaded, otherwise false
     */
    public void setLocalChangesetsUploadedToRemote(boolean localChangesetsUploadedToRemote) {
        this.localChangesetsUploadedToRemote = localChangesetsUploadedToRemote;
    }

    /**
     * The current synchronization is the first time to synchronize with this remote.
     *
     * @return true if this is the first time synchronizing with this remote, otherwise false
     */
    public boolean isFirstSyncWithThisRemote() {
        return firstSyncWithThisRemote;
    }

    /**
     * Assigns whether this is the first time synchronizing with this remote.
     *
     * @param firstSyncWithThisRemote true if this is the first time to synchronize with a remote,
     *                                otherwise false for all other cases
     */
    public void setFirstSyncWithThisRemote(boolean firstSyncWithThisRemote) {
        this.firstSyncWithThisRemote = firstSyncWithThisRemote;
    }

    /**
     * Represents the SQLite BLOB literal syntax representing a database key
     *
     * @return BLOB literal syntax for a database key
     */
    public String getBlobLiteralSyncKey() {
        // Null and empty both throw rather than return nothing. Code that may run before a key is
        // assigned should check blobLiteralSyncKeyExists first.
        if (StringHelper.isNullOrEmpty(blobLiteralSyncKey))
            throw new RuntimeException("Blob literal sync key not available");

        return blobLiteralSyncKey;
    }

    /**
     * Assigns the BLOB literal syntax for a database key
     *
     * @param blobLiteralSyncKey BLOB literal syntax for a database key
     */
    public void setBlobLiteralSyncKey(String blobLiteralSyncKey) {
        // There is no validation here. Assigning null or empty makes the getter throw until a real
        // value is set again.
        this.blobLiteralSyncKey = blobLiteralSyncKey;
    }

    /**
     * Checks whether a BLOB literal sync key has been assigned
     *
     * @return true if a blob literal sync key is defined, otherwise false
     */
    public boolean blobLiteralSyncKeyExists(){
        return !StringHelper.isNullOrEmpty(blobLiteralSyncKey);
    }
}
