package net.zetetic.strip.services.sync.cloud;

/**
 * Represents different states to track the progress of a synchronization session
 */
public enum CloudSessionSyncState {
    /**
     * Declaration order fixes ordinal(), so reordering or inserting values changes any comparison
     * or stored value that relies on ordinals.
     */
    Init,
    CheckDirectory,
    CreateDirectory,
    PerformStripDatabaseMigration,

    // Single client and lock file checks
    CheckSyncLockExists,
    GetSyncLockModificationTime,
    CreateSyncLock,

    // Codebook metadata
    CheckForCodebookMetadata,
    CreateCodebookMetadata,
    DownloadCodebookMetadata,
    AttachCodebookMetadata,
    GetMaxCSNFromCodebookMetadata,
    GetRemoteCSN,
    GetLocalCSN,

    // File management
    DetermineFilesToDownload,
    DownloadFiles,

    // Final import
    UpdateRemote,
    ApplyChangesets,

    StartNewSession,
    IncrementLocalCSN,

    // Normal state lifecycle
    DeleteDownloadedFiles,
    DeterminePredictedSize,
    GetRemoteSequenceNumber,
    StoreRemoteCSN,

    // Final export
    UpdateCodebookMetadata,
    UploadChangesetOutput,
    UploadCodebookMetadata,

    // Cleanup
    DeleteSyncLock,
    DeleteSeenChanges,
    DetachDatabases,
    DeleteLocalChangesetDatabases,
    DeleteLocalCodebookMetadata,

    DeleteRemoteStripDatabase,

    Done,
    Cancel
}
