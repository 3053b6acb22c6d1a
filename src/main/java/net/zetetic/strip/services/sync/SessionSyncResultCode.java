/*
 * Lists sync outcome codes, each with an integer value running from -1 through 57 without gaps in
 * declaration order. A value therefore maps to a constant by array index, and each constant's name
 * also serves as its localization key.
 */
package net.zetetic.strip.services.sync;

import net.zetetic.strip.helpers.CodebookApplication;

public enum SessionSyncResultCode {
    Default(-1),
    Success(0),
    LinkUnavailableError(1),
    LockFileFound(2),
    CantUploadLockfile(3),
    CreateLocalReplicaFailed(4),
    RemoveLockFileFailed(5),
    RemoteReplicaNotFound(6),
    CannotCreateRollback(7),
    RestoreOperationFailed(8),
    RollbackFailed(9),
    ReplicationFailedApplyChangeset(10),
    ReplicationFailedKeyMismatch(11),
    ReplicationFailedSchemaMismatch(12),
    ReplicationDatabaseOperationFailed(13),
    UnableToCreateLockfileData(14),
    ErrorCreateFolderFailed(15),
    ErrorDownloadFailed(16),
    ErrorUploadFailed(17),
    ErrorCheckFolderFailed(18),
    ErrorCheckRemoteFailed(19),
    ErrorGenerateShardFromLegacyFailed(20),
    ErrorUnauthorized(21),
    ErrorSyncLockInUse(22),
    ErrorCheckMetaFailed(23),
    ErrorGetUuidFromMetaFailed(24),
    ErrorSchemaTooOld(25),
    ErrorGetRemoteCSNFailed(26),
    ErrorGetLocalCSNFailed(27),
    ErrorFailedToUpdateRemote(28),
    ErrorFailedToUpdateMeta(29),
    StreamError(30),

    InitializationFailureError(31),
    ProtocolMismatchError(32),
    MobileNameError(33),
    SchemaMismatchError(34),
    AuthenticationError(35),
    CreateDirectoryError(36),
    SyncLockError(37),
    CreateLockError(38),
    CreateMetaError(39),
    DownloadMetaError(40),
    AttachMetaError(41),
    NoRemoteCSNError(42),
    NoUuidError(43),

    FileDownloadListError(44),
    FileDownloadError(45),
    ReplayDbError(46),
    ApplyChangesetError(47),
    DeleteDownloadedFileError(48),
    InsertIntoMetaError(49),
    ChangesetOutputFileAttributeError(50),
    UploadChangesetError(51),
    RemoveMetaError(52),
    UploadMetaError(53),
    DeleteLockError(54),
    InvalidSyncOperationError(55),
    InvalidConflictAuthorityError(56),
    DeleteDirectoryError(57);


    private String TAG = SessionSyncResultCode.class.getSimpleName();
    /**
     * Equals the ordinal minus one; create and toLocalizedString depend on that, so a new constant
     * must be added at the end with the next value.
     */
    private final int value;

    private SessionSyncResultCode(int value) {
        this.value = value;
    }

    /**
     * Adds one to the value to get the ordinal: create(5) reads values()[6], which is
     * RemoveLockFileFailed. A value outside -1..57 throws ArrayIndexOutOfBoundsException, and a
     * long beyond int range is truncated by the cast first.
     */
    public static SessionSyncResultCode create(long value) {
        SessionSyncResultCode[] allValues = values();
        return allValues[(int)value + 1];
    }

    public int getValue() {
        return this.value;
    }

    public boolean isSuccess() {
        return this.equals(Success);
    }

    public String toLocalizedString() {
        SessionSyncResultCode[] allValues = values();
        // The lookup at value + 1 returns this same constant, so its name is the key passed for
        // localization.
        String enumValue = allValues[this.value + 1].toString();
        return CodebookApplication.getInstance().getLocalizedString(enumValue);
    }
}
