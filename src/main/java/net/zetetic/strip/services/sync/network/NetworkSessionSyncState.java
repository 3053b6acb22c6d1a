/*
 * Names the steps of a network sync exchange from Init to End. It pairs send or upload steps with
 * read steps for the protocol, the MAC check, the metadata file, changeset files, server sync
 * status and the final status.
 */
package net.zetetic.strip.services.sync.network;

public enum NetworkSessionSyncState {
    Init,
    SendProtocol,
    SendSyncOperation,
    SendConflictAuthority,
    SendMobileNameSize,
    SendMobileName,
    SendMACMessage,
    ReadMACMessage,
    SendMAC,
    ReadMAC,
    ReadFirstServerSyncStatus,
    ReadMetaFileSize,
    ReadMetaFileData,
    SendFileDownloadListSize,
    SendFileDownloadList,
    ReadChangesetFiles,
    ClientSync,
    UploadMetaFileSize,
    UploadMetaFileData,
    SendChangesetFileNameSize,
    SendChangesetFileName,
    UploadChangesetFileSize,
    UploadChangesetFileData,
    ReadSecondServerSyncStatus,
    SendStatus,
    ReadStatus,
    End
}
