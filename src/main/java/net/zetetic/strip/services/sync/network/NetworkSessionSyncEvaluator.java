/*
 * Runs the client side of a Wi-Fi sync session as a state machine over a NetworkService byte
 * stream. onRun starts at Init and calls run repeatedly; each case does one protocol step inside
 * executeEvent and returns the next state, until End. The session sends the protocol version,
 * operation, conflict authority and device name, then runs a two-way HMAC-SHA1 challenge with the
 * shared sync key. It then downloads the peer's metadata file and the changeset files it lacks,
 * and hands the merge to a CloudSessionSyncEvaluator. Finally it uploads the metadata and the new
 * local changeset, and reads the server's final status; the states pass data to each other through
 * the shared NetworkSessionSyncContext.
 */
package net.zetetic.strip.services.sync.network;

import android.database.Cursor;
import android.os.Build;

import com.google.common.base.Optional;

import java.io.EOFException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.zetetic.strip.R;
import net.zetetic.strip.core.Action;
import net.zetetic.strip.core.ApplicationContext;
import net.zetetic.strip.core.CancellationService;
import net.zetetic.strip.core.Either;
import net.zetetic.strip.core.Error;
import net.zetetic.strip.core.FileSystem;
import net.zetetic.strip.core.Func;
import net.zetetic.strip.core.NetworkService;
import net.zetetic.strip.core.Path;
import net.zetetic.strip.core.Supplier;
import net.zetetic.strip.core.TraceListener;
import net.zetetic.strip.core.Unit;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.Collections;
import net.zetetic.strip.helpers.DefaultRandomSource;
import net.zetetic.strip.helpers.FileHelper;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.models.ChangesetRemote;
import net.zetetic.strip.models.ConflictAuthority;
import net.zetetic.strip.models.FileInfo;
import net.zetetic.strip.models.FileSet;
import net.zetetic.strip.models.SyncConfiguration;
import net.zetetic.strip.models.SyncOperation;
import net.zetetic.strip.repositories.ChangesetRemotesRepository;
import net.zetetic.strip.repositories.DataStore;
import net.zetetic.strip.services.sync.ErrorReporter;
import net.zetetic.strip.services.sync.FileSessionSyncProvider;
import net.zetetic.strip.services.sync.SessionSyncResultCode;
import net.zetetic.strip.services.sync.cloud.CloudSessionSyncContext;
import net.zetetic.strip.services.sync.cloud.CloudSessionSyncEvaluator;
import net.zetetic.strip.services.sync.core.NetworkTransferProgressReporter;
import net.zetetic.strip.services.sync.core.ProgressReporter;
import net.zetetic.strip.services.sync.core.SessionSyncDirectoryLocator;
import net.zetetic.strip.services.sync.core.SessionSyncEvaluator;

import timber.log.Timber;

/**
 * The base class supplies execute, result, error, log, setResultCode, fileSystem,
 * settingsRepository and capturedException, which the states below rely on.
 */
public class NetworkSessionSyncEvaluator extends SessionSyncEvaluator<NetworkSessionSyncState> {

    /**
     * Relative folder under the synchronization root where changeset files are written on download
     * and read for upload.
     */
    public static final String ZeteticShardsDirectory = "Zetetic/Shards";
    /**
     * Length in bytes of an HMAC-SHA1 digest, which is what ReadMAC reads from the peer.
     */
    public static final int MacSize = 20;
    /**
     * Size in bytes of the random challenge each side sends; ReadMACMessage reads exactly this
     * many bytes back.
     */
    public static final int AuthenticationMessageSize = 1024;
    /**
     * Sent as the first long on the stream in SendProtocol.
     */
    public static final int ValidProtocolVersion = 3;
    private static final String ALGORITHM = "HmacSHA1";


    private final NetworkService networkService;
    private final SessionSyncDirectoryLocator directoryLocator;
    /**
     * Chunk size for both the upload loop in writeBufferToNetwork and the download loop in
     * ReadChangesetFiles.
     */
    private final int preferredBlockSize = 1024;
    private final NetworkSessionSyncContext syncContext;
    /**
     * Counts client sync runs over this evaluator's lifetime; each performClientSync call adds one
     * before passing it to the cloud context.
     */
    private int cloudSessionSyncRunCount = 0;

    public NetworkSessionSyncEvaluator(ApplicationContext context,
                                       DataStore datastore,
                                       ProgressReporter reporter,
                                       NetworkSessionSyncContext syncContext,
                                       NetworkService networkService,
                                       SessionSyncDirectoryLocator directoryLocator,
                                       TraceListener traceListener,
                                       CancellationService cancellationService) {
        super(context, datastore, reporter, syncContext, traceListener, cancellationService);
        this.syncContext = syncContext;
        this.networkService = networkService;
        this.directoryLocator = directoryLocator;
    }

    /**
     * Returns the HMAC-SHA1 of data under key, or null if key setup or MAC computation throws; the
     * exception is only logged. SendMACMessage and ReadMACMessage store this value as is.
     */
    private byte[] createHMAC(byte[] key, byte[] data) {
        byte[] result = null;
        try {
            SecretKeySpec signingKey = new SecretKeySpec(key, ALGORITHM);
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(signingKey);
            result = mac.doFinal(data);
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Failed to create hmac");
        }
        return result;
    }

    /**
     * A fresh DefaultRandomSource is built on each call; it is used only for the 1024-byte
     * authentication challenge.
     */
    private byte[] generateRandomBytes(int size) {
        return new DefaultRandomSource().getRandomBytes(size);
    }

    /**
     * Sends the bytes from the buffer's current position, in blocks, and counts the total from
     * limit(), so the buffer is expected to sit at position 0. Example: limit 2500 sends 1024,
     * 1024, then 452 bytes, reporting 1024, 2048 and 2500. A zero-length buffer does one zero-byte
     * write and stops.
     */
    private void writeBufferToNetwork(ByteBuffer buffer, NetworkTransferProgressReporter progressReporter){
        final int totalBytes = buffer.limit();
        int totalBytesRead=0;
        byte[] b = new byte[preferredBlockSize];
        // Send the buffer in blocks of at most preferredBlockSize bytes
        do {
            int bytesRemaining = totalBytes - totalBytesRead;
            int bytesToRead = bytesRemaining < preferredBlockSize ? bytesRemaining : preferredBlockSize;
            // The array is replaced only for the final short block, so that the full array length
            // matches what is written.
            if(bytesToRead != preferredBlockSize) {
                b = new byte[bytesToRead];
            }
            buffer.get(b, 0, bytesToRead);
            networkService.write(b, 0, bytesToRead);
            totalBytesRead += bytesToRead;
            // The progress reporter is optional; the metadata upload passes null.
            if (progressReporter != null) {
                progressReporter.reportProgress(totalBytesRead);
            }
        } while(totalBytesRead != totalBytes);

    }

    /**
     * Attaches the downloaded metadata database under the schema name "metadata". It finds or
     * creates the Wi-Fi ChangesetRemote for that metadata's UUID and returns every changeset
     * listed there whose max_csn is above the remote's recorded remote_csn. As a side effect it
     * sets the first-time-setup and first-sync flags that performClientSync later forwards.
     */
    protected FileSet determineRemoteChangesetFilesNeeded(String filePath) {
        FileSet set = new FileSet();
        Either<SessionSyncResultCode, String> codebookMetadataAttachResult = attachCodebookMetadata(filePath, applicationContext, datastore, syncContext);
        // If the attach fails, an empty set comes back, and SendFileDownloadListSize then sends a
        // count of 0.
        if(codebookMetadataAttachResult.errorExists()) {
            return set;
        }

        String metadataUUID = codebookMetadataAttachResult.getValue();
        ChangesetRemotesRepository repository = new ChangesetRemotesRepository();
        Optional<ChangesetRemote> optionalWifiRemote = repository.findByUUID(metadataUUID);
        String wifiName = settingsRepository.getWifiServiceName();
        // A null service name is turned into "" so the equals check below cannot throw and the
        // stored identifier is never null.
        if (StringHelper.isNullOrEmpty(wifiName)) {
            wifiName = "";
        }
        ChangesetRemote wifiRemote = null;
        if(optionalWifiRemote.isPresent()) {
            wifiRemote = optionalWifiRemote.get();
            // A known remote only has its identifier rewritten when the Wi-Fi service name has
            // changed, which avoids a save on every sync.
            if(!wifiName.equals(wifiRemote.identifier)) {
                wifiRemote.identifier = wifiName;
                repository.save(wifiRemote);
            }
            syncContext.setRemoteFirstTimeSetup(false);
            syncContext.setFirstSyncWithThisRemote(false);
        } else {
            wifiRemote = new ChangesetRemote();
            wifiRemote.uuid = metadataUUID;
            wifiRemote.name = "Wi-Fi";
            wifiRemote.identifier = wifiName;
            repository.save(wifiRemote);
            syncContext.setRemoteFirstTimeSetup(true);
            syncContext.setFirstSyncWithThisRemote(true);
        }
        // Ascending max_csn order fixes the order of the FileSet, which in turn fixes the filename
        // list sent to the peer and the order in which ReadChangesetFiles expects the file bodies.
        // Example: with remote_csn 5 and rows at max_csn 3, 7 and 9, only the files for 7 and 9
        // are returned, in that order.
        final String sql = String.format("SELECT * FROM %s.changeset_databases WHERE max_csn > ? ORDER BY max_csn ASC;", "metadata");
        Cursor cursor = datastore.executeQuery(sql, new Object[]{wifiRemote.remote_csn});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String filename = cursor.getString(cursor.getColumnIndexOrThrow("filename"));
                long filesize = cursor.getLong(cursor.getColumnIndexOrThrow("size"));
                FileInfo info = new FileInfo(filename, filesize);
                set.addFile(info);
            }
            cursor.close();
        }
        // Detaching is keyed on a non-empty UUID, so the schema is only dropped when the attach
        // produced one.
        if(!StringHelper.isNullOrEmpty(metadataUUID)) {
            datastore.executeNonQuery(String.format("DETACH database '%s';", "metadata"));
        }
        return set;
    }

    /**
     * Wraps the base execute so that every failure runs onEvent, which usually records a result
     * code, and then forces the End state, stopping the loop in onRun.
     */
    protected <T> NetworkSessionSyncState executeEvent(Supplier<Either<Error, T>> func,
                                                       Func<T, NetworkSessionSyncState> onSuccess,
                                                       Action onEvent) {
        return this.execute(func, onSuccess, () -> {
            onEvent.invoke();
            return NetworkSessionSyncState.End;
        });
    }

    protected String getDeviceName () {
        return Build.MODEL;
    }

    /**
     * Gives a dedicated stream-error message when a StreamError was caused by an EOFException,
     * meaning the peer closed the stream early. Every other case, and any exception thrown while
     * checking, falls back to the base message.
     */
    @Override
    protected String getDisplayableErrorMessage(SessionSyncResultCode resultCode) {
        try {
            if (resultCode == SessionSyncResultCode.StreamError && capturedException != null && capturedException.getCause() != null) {
                if (capturedException.getCause() instanceof EOFException) {
                    return this.applicationContext.getString(R.string.sync_error_stream);
                }
            }
            return super.getDisplayableErrorMessage(resultCode);
        } catch (Exception ex) {
            return super.getDisplayableErrorMessage(resultCode);
        }
    }

    /**
     * A lost network counts as stopped, so onRun exits at the top of its next iteration with
     * whatever result code is already set.
     */
    @Override
    protected boolean isStopped() {
        return super.isStopped() || !networkService.isAvailable();
    }

    /**
     * Deletes every file in the synchronization root that matches the changeset database pattern.
     * A failed search skips deletion silently, and the result of each deleteFile call is ignored.
     */
    @Override
    protected void onCleanup() {
        log("Performing local directory cleanup");
        String[] patterns = new String[] { "codebook-changesets-*.db" };
        final String root = this.directoryLocator.getSynchronizationRootDirectoryPath();
        Collections.map(patterns, pattern -> {
            Either<Error, String[]> searchResult = this.fileSystem.getFiles(root, pattern);
            if (!searchResult.errorExists()) {
                for(final String filepath : searchResult.getValue()) {
                    String message = String.format("onCleanup: deleting file:%s", filepath);
                    log(message);
                    this.fileSystem.deleteFile(filepath);
                }
            }
        });
    }

    /**
     * Caches the sync key in blob-literal form on the context before the session runs.
     */
    @Override
    protected void onPrepare() {
        syncContext.setBlobLiteralSyncKey(formatBlobLiteralKey(this.applicationContext.getSyncKey()));
    }

    /**
     * Drives the state machine. Session tracking in the datastore is turned off first, and then
     * run is called until a state returns End. The finally block closes the network service on
     * every exit, including an early stop or an exception.
     */
    @Override
    protected SessionSyncResultCode onRun() {
        try {
            NetworkSessionSyncState currentState = NetworkSessionSyncState.Init;
            this.datastore.stopSessionTracking();
            do {
                // Checked before each step, so a cancellation or network loss between steps ends
                // the session without starting another exchange.
                if (this.isStopped()) {
                    return this.syncContext.getResultCode();
                }
                if(this.networkService.isAvailable()) {
                    currentState = this.run(currentState);
                } else {
                    // Cancels the shared cancellation service and records StreamError, so the loop
                    // ends with a stream failure rather than stalling on a dead connection.
                    this.cancellationService.cancel();
                    this.syncContext.setResultCode(SessionSyncResultCode.StreamError);
                    currentState = NetworkSessionSyncState.End;
                }
            } while (currentState != NetworkSessionSyncState.End);
            return this.syncContext.getResultCode();
        } finally {
            this.networkService.close();
        }
    }

    /**
     * Runs the actual changeset merge locally through a CloudSessionSyncEvaluator. It uses a
     * FileSessionSyncProvider rooted at the local network directory in place of a cloud provider,
     * and turns off both cloud sync and metadata cleanup. Afterwards it copies the chosen remote
     * changeset filename and the uploaded flag into syncContext; the upload states read both of
     * these later.
     */
    protected SessionSyncResultCode performClientSync() {
        this.cloudSessionSyncRunCount += 1;
        ErrorReporter errorReporter = new ErrorReporter(this.reporter);
        CloudSessionSyncContext context = new CloudSessionSyncContext();
        context.setCleanupCodebookMetadata(false);
        context.setCloudSync(false);
        context.setRunCount(cloudSessionSyncRunCount);
        // Passes on the flag that determineRemoteChangesetFilesNeeded set while looking up the
        // Wi-Fi remote.
        context.setFirstSyncWithThisRemote(syncContext.isFirstSyncWithThisRemote());
        SyncOperation currentSyncOperation = CodebookApplication.getInstance().getCurrentSyncOperation();
        Optional<ConflictAuthority> conflictAuthority = CodebookApplication.getInstance().getConflictAuthority();
        SyncConfiguration options = new SyncConfiguration(currentSyncOperation, conflictAuthority);

        FileSessionSyncProvider files = new FileSessionSyncProvider(this.applicationContext,
                applicationContext.getLocalNetworkDirectory(),
                settingsRepository.getWifiServiceName());

        CloudSessionSyncEvaluator clientSync = new CloudSessionSyncEvaluator(this.applicationContext,
                files,
                this.datastore,
                context,
                errorReporter,
                this.directoryLocator,
                this.traceListener,
                options,
                cancellationService);

        SessionSyncResultCode result = clientSync.run();

        syncContext.setChangesetFilename(context.getRemoteFilename());
        // After one client run the remote counts as set up, whatever
        // determineRemoteChangesetFilesNeeded found.
        syncContext.setRemoteFirstTimeSetup(false);
        syncContext.setLocalChangesetsUploadedToRemote(context.getLocalChangesetsUploadedToRemote());

        return result;
    }

    /**
     * Performs one protocol step for currentState and returns the state to run next; End is the
     * default when no case matches. The sync operation is read once here and captured by the
     * lambdas that use it. Each case's writes and reads must match the peer's in the same order,
     * so moving or skipping a state changes the wire exchange.
     */
    public NetworkSessionSyncState run(NetworkSessionSyncState currentState) {
        NetworkSessionSyncState nextState = NetworkSessionSyncState.End;
        SyncOperation currentSyncOperation = CodebookApplication.getInstance().getCurrentSyncOperation();
        log("Execute event for state:%s", currentState);
        this.currentState = currentState;
        switch (currentState) {
            case Init:
                // Shows the operation name at 5%, using the default sync label for a plain Sync
                // and the enum name otherwise.
                nextState = executeEvent(() -> {
                            String defaultName = getString(R.string.sync_default_name);
                            String operationName = currentSyncOperation != SyncOperation.Sync ?
                                    currentSyncOperation.toString() : defaultName;
                            reporter.raiseProgressUpdate(5, String.format(getString(R.string.sync_progress_initializing), operationName));

                        // Restore and Merge start from scratch: the whole sync folder tree is
                        // deleted and recreated, and all stored changeset remotes are removed. As
                        // a result, the next metadata lookup treats the peer as a new remote.
                        if(CodebookApplication.getInstance().getCurrentSyncOperation() == SyncOperation.Restore
                                || CodebookApplication.getInstance().getCurrentSyncOperation() == SyncOperation.Merge) {
                            FileSystem fileSystem = this.applicationContext.getFileSystem();
                            final String root = CodebookApplication.getInstance().getRootSynchronizationDirectory();
                            log("Deleting sync folder structure for restore operation");
                            fileSystem.deleteDirectory(root, true);
                            this.applicationContext.createSyncDirectories();
                            boolean clearRemotesSuccess = deleteAllChangesetRemotes();
                            // A failed remote reset stores a detailed message and returns false,
                            // which the success mapper turns into End without sending anything.
                            if (!clearRemotesSuccess) {
                                String resetFailedMessage = getString(R.string.sync_error_delete_remotes_failed);
                                this.setDetailedErrorMessage(resetFailedMessage);
                            }
                            return result(clearRemotesSuccess);
                        }
                        return result(true);
                    }, wasSuccessful -> wasSuccessful ?
                                NetworkSessionSyncState.SendProtocol :
                                NetworkSessionSyncState.End,
                        () -> this.setResultCode(SessionSyncResultCode.StreamError));
                break;

            case SendProtocol:
                nextState = executeEvent(() -> {
                        // The protocol version is the first value written, before the operation
                        // and authority.
                        this.networkService.writeLong(ValidProtocolVersion);
                        return result(Unit.getInstance());
                    }, voidResult -> NetworkSessionSyncState.SendSyncOperation,
                    () -> this.setResultCode(SessionSyncResultCode.StreamError));
                break;

            case SendSyncOperation:
                nextState = executeEvent(() -> {
                        this.reporter.raiseProgressUpdate(10, getString(R.string.sync_progress_waiting_connect));
                        // Sends the numeric value of the current operation so the peer knows
                        // whether this is a sync, restore or merge.
                        long operationValue = CodebookApplication.getInstance().getCurrentSyncOperation().getValue();
                    this.networkService.writeLong(operationValue);
                    return result(Unit.getInstance());
                }, nothing -> NetworkSessionSyncState.SendConflictAuthority,
                        () -> this.setResultCode(SessionSyncResultCode.StreamError));
                break;

            case SendConflictAuthority:
                nextState = executeEvent(() -> {
                    Optional<ConflictAuthority> conflictAuthority = CodebookApplication.getInstance().getConflictAuthority();
                    // An absent conflict authority is sent as 0.
                    long authorityValue = conflictAuthority.isPresent() ? conflictAuthority.get().getValue() : 0;
                    this.networkService.writeLong(authorityValue);
                    return result(Unit.getInstance());
                }, nothing -> NetworkSessionSyncState.SendMobileNameSize,
                        () -> this.setResultCode(SessionSyncResultCode.StreamError));
                break;

            case SendMobileNameSize:
                nextState = executeEvent(() -> {
                        this.reporter.raiseProgressUpdate(15, getString(R.string.sync_progress_negotiating_connection_name));
                        String deviceName = getDeviceName();
                        // getBytes() uses the platform default charset, and the length sent is the
                        // byte count, not the character count, so it matches the bytes
                        // SendMobileName writes next.
                        byte[] deviceNameBytes = deviceName.getBytes();
                        this.networkService.writeLong((long) deviceNameBytes.length);
                        return result(deviceNameBytes);
                    }, deviceNameBuffer -> NetworkSessionSyncState.SendMobileName,
                    () -> this.setResultCode(SessionSyncResultCode.StreamError));
                break;

            case SendMobileName:
                nextState = executeEvent(() -> {
                    // The name is read again rather than passed on from the previous state; both
                    // reads return the same device model string.
                    String deviceNameToWrite = getDeviceName();
                    byte[] deviceNameToWriteBytes = deviceNameToWrite.getBytes();
                    this.networkService.write(deviceNameToWriteBytes, 0, deviceNameToWriteBytes.length);
                    return result(Unit.getInstance());
                }, nothing -> NetworkSessionSyncState.SendMACMessage,
                        () -> this.setResultCode(SessionSyncResultCode.StreamError));
                break;

            case SendMACMessage:
                nextState = executeEvent(() -> {
                        this.reporter.raiseProgressUpdate(25, getString(R.string.sync_progress_validating));
                        // Sends a fresh random challenge and keeps the HMAC of it under the local
                        // sync key. ReadMAC later compares that value with the peer's answer, so
                        // the peer passes only if it holds the same key.
                        byte[] randomMessage = generateRandomBytes(AuthenticationMessageSize);
                        syncContext.setLocalMessage(randomMessage);
                        byte[] mac = createHMAC(applicationContext.getSyncKey().getRawKey(), randomMessage);
                        syncContext.setLocalMac(mac);
                        this.networkService.write(randomMessage, 0, randomMessage.length);
                        return result(Unit.getInstance());
                    }, nothing -> NetworkSessionSyncState.ReadMACMessage,
                        () -> this.setResultCode(SessionSyncResultCode.StreamError));
                break;

            case ReadMACMessage:
                nextState = executeEvent(() -> {
                        // Reads the peer's 1024-byte challenge and answers it with the HMAC under
                        // the local key, which the success callback stores as the remote MAC for
                        // SendMAC.
                        byte[] inboundAuthMessage = this.networkService.read(0, AuthenticationMessageSize);
                        syncContext.setRemoteMessage(inboundAuthMessage);
                        byte[] mac = createHMAC(applicationContext.getSyncKey().getRawKey(), inboundAuthMessage);
                        return result(mac);
                    }, mac -> {
                        syncContext.setRemoteMac(mac);
                        return NetworkSessionSyncState.SendMAC;
                    },
                    () -> this.setResultCode(SessionSyncResultCode.StreamError));
                break;

            case SendMAC:
                nextState = executeEvent(() -> {
                        // Sends this side's answer to the peer's challenge, so the peer can check
                        // that this device holds the same key.
                        this.networkService.write(syncContext.getRemoteMac(), 0, syncContext.getRemoteMac().length);
                        return result(Unit.getInstance());
                    }, nothing -> NetworkSessionSyncState.ReadMAC,
                    () -> this.setResultCode(SessionSyncResultCode.StreamError));
                break;

            case ReadMAC:
                nextState = executeEvent(() -> {
                        // Reads the peer's 20-byte answer to the local challenge and compares it
                        // byte for byte with the stored local MAC. The remote MAC field is
                        // overwritten with the peer's bytes here.
                        byte[] remoteAuthenticationMac = this.networkService.read(0, MacSize);
                        syncContext.setRemoteMac(remoteAuthenticationMac);
                        boolean macIsValid = Arrays.equals(remoteAuthenticationMac, syncContext.getLocalMac());
                        return result(macIsValid);
                    }, validationPassed -> {
                        // A mismatch sets AuthenticationError and ends the session; a stream
                        // failure in this step is also reported as AuthenticationError, not
                        // StreamError.
                        if (!validationPassed){
                            this.setResultCode(SessionSyncResultCode.AuthenticationError);
                        }
                        return validationPassed ?
                                NetworkSessionSyncState.ReadFirstServerSyncStatus : NetworkSessionSyncState.End;
                    },
                    () -> this.setResultCode(SessionSyncResultCode.AuthenticationError));
                break;

            case ReadFirstServerSyncStatus:
                nextState = executeEvent(() -> {
                        this.reporter.raiseProgressUpdate(35, getString(R.string.sync_progress_metadata_exchange));
                        long firstServerSyncStatusReadResult = this.networkService.readLong();
                        return result(firstServerSyncStatusReadResult);
                    }, firstServerSyncStatusValue -> {
                        // The server's first status long must equal the Success code to go on; any
                        // other value is mapped back to a SessionSyncResultCode and becomes the
                        // session result.
                        if (firstServerSyncStatusValue == SessionSyncResultCode.Success.getValue()){
                            return NetworkSessionSyncState.ReadMetaFileSize;
                        }
                        SessionSyncResultCode resultCode = SessionSyncResultCode.create(firstServerSyncStatusValue);
                        this.setResultCode(resultCode);
                        return NetworkSessionSyncState.End;
                    },
                    () -> this.setResultCode(SessionSyncResultCode.StreamError));
                break;

            case ReadMetaFileSize:
                nextState = executeEvent(() -> {
                        this.reporter.raiseProgressUpdate(45, getString(R.string.sync_progress_downloading_metadata));
                        long metaDataSize = this.networkService.readLong();
                        return result(metaDataSize);
                    }, size -> {
                        // The size must fit in an int, because ReadMetaFileData casts it for a
                        // single read. Example: 3,000,000,000 exceeds 2,147,483,647 and ends with
                        // DownloadMetaError, and 0 or a negative size ends the same way.
                        if (size <= 0 || size > Integer.MAX_VALUE) {
                            this.setResultCode(SessionSyncResultCode.DownloadMetaError);
                            return NetworkSessionSyncState.End;
                        }
                        syncContext.setMetadataFileSize(size);
                        return NetworkSessionSyncState.ReadMetaFileData;
                    },
                    () -> this.setResultCode(SessionSyncResultCode.StreamError));
                break;

            case ReadMetaFileData:
                nextState = executeEvent(() -> {
                        // The whole metadata file is read in one call, sized by the value stored
                        // in the previous state.
                        byte[] downloadedMetaData = this.networkService.read(0, (int)syncContext.getMetadataFileSize());
                        return result(downloadedMetaData);
                    }, downloadedMetaData -> {
                        // The file is saved at the remote metadata storage path, which
                        // SendFileDownloadListSize reads and UploadMetaFileData later sends back.
                        String filePath = Path.combine(directoryLocator.getSynchronizationRootDirectoryPath(), directoryLocator.getCodebookMetadataRemoteStoragePath());
                        this.fileSystem.writeFile(filePath, downloadedMetaData);
                        return NetworkSessionSyncState.SendFileDownloadListSize;
                    },
                    () -> this.setResultCode(SessionSyncResultCode.StreamError));
                break;

            case SendFileDownloadListSize:
                nextState = executeEvent(() -> {
                        this.reporter.raiseProgressUpdate(55, getString(R.string.sync_progress_determining_download));
                        // Works out which of the peer's changesets this device lacks, and then
                        // checks free space against their total size.
                        FileSet changesetFilesNeeded = determineRemoteChangesetFilesNeeded(Path.combine(directoryLocator.getSynchronizationRootDirectoryPath(), directoryLocator.getCodebookMetadataRemoteStoragePath()));
                        boolean hasFilesToDownload = false;
                        if (changesetFilesNeeded != null && changesetFilesNeeded.getTotalFileSize() > 0) {
                            Either<Error, Long> freespace = fileSystem.getUsableSpace();
                            // Example: 50 MB needed with 20 MB usable stores a detailed message
                            // with both sizes and returns an error, so the file count is never
                            // sent. A failed free-space query also returns its error.
                            if (freespace.hasValue() && freespace.getValue() < changesetFilesNeeded.getTotalFileSize()) {
                                final String message = String.format(getString(R.string.sync_freespace_error), FileHelper.getFileLengthAsString(freespace.getValue()), FileHelper.getFileLengthAsString(changesetFilesNeeded.getTotalFileSize()));
                                this.setDetailedErrorMessage(message);
                                return error(new Error(message));
                            } else if (freespace.errorExists()) {
                                return error(freespace.getError());
                            }
                        }
                        if (changesetFilesNeeded != null && changesetFilesNeeded.getFilenames().length > 0) {
                            hasFilesToDownload = true;
                        }
                        // Sends the file count, or 0. A count of 0 skips the filename list and the
                        // downloads and goes straight to ClientSync. The FileSet is stored only
                        // when there is something to download.
                        if (hasFilesToDownload){
                            syncContext.setChangesetFiles(changesetFilesNeeded);
                            int fileCount = changesetFilesNeeded.getFilenameList().length;
                            this.networkService.writeLong((long)fileCount);
                        } else {
                            this.networkService.writeLong(0);
                        }
                        return result(hasFilesToDownload);
                    }, hasFilesLoadValue -> {
                        if (hasFilesLoadValue){
                            return NetworkSessionSyncState.SendFileDownloadList;
                        }
                        return NetworkSessionSyncState.ClientSync;
                    },
                    () -> this.setResultCode(SessionSyncResultCode.StreamError));
                break;
            case SendFileDownloadList:
                nextState = executeEvent(() -> {
                        // Sends the filename list in the byte form FileSet produces; the peer
                        // answers with the file bodies in that order.
                        byte[] filenameBytes = syncContext.getChangesetFiles().getFilenameList();
                        this.networkService.write(filenameBytes, 0, filenameBytes.length);
                        return result(Unit.getInstance());
                    }, nothing ->
                            NetworkSessionSyncState.ReadChangesetFiles,
                    () -> this.setResultCode(SessionSyncResultCode.StreamError));
                break;

            case ReadChangesetFiles:
                nextState = executeEvent(() -> {
                        log("ReadChangesetFiles: before enumerating changeset files");
                        // The progress message is only raised when the set is non-empty, but the
                        // code below calls getChangesetFiles directly, so this state relies on
                        // SendFileDownloadListSize having stored a set.
                        if(syncContext.getChangesetFiles() != null && syncContext.getChangesetFiles().size() > 0) {
                            this.reporter.raiseProgressUpdate(65, getString(R.string.sync_progress_downloading_files));
                        }
                        long totalBytes = syncContext.getChangesetFiles().getTotalFileSize();
                        long totalBytesRead = 0;
                        for (FileInfo changesetFileInfo : syncContext.getChangesetFiles()) {
                            log(String.format("ReadChangesetFiles: requesting file:%s with size:%s", changesetFileInfo.getFilename(), changesetFileInfo.getFilesize()));
                            // Each file is written under the shards folder in the sync root, using
                            // its name as listed in the metadata.
                            String filePath = Path.combine(directoryLocator.getSynchronizationRootDirectoryPath(), ZeteticShardsDirectory, changesetFileInfo.getFilename());
                            Either<Error, OutputStream> fileOutputStreamResult = this.fileSystem.getFileOutputStream(filePath);
                            // Failing to open the output file sets StreamError and stops the whole
                            // download, leaving the files written so far in place.
                            if (fileOutputStreamResult.errorExists()) {
                                this.setResultCode(SessionSyncResultCode.StreamError);
                                return error(fileOutputStreamResult.getError());
                            }
                            OutputStream stream = null;
                            try {
                                stream = fileOutputStreamResult.getValue();
                                int bytesReadRelativeToFile = 0;
                                this.reporter.raiseProgressUpdate(65, String.format("Downloading %s of %s", FileHelper.getFileLengthAsString(totalBytesRead), FileHelper.getFileLengthAsString(totalBytes)));
                                long filesize = changesetFileInfo.getFilesize();
                                // Reads each file from the stream in blocks of at most 1024 bytes,
                                // using the size from the metadata to know where one file ends and
                                // the next begins. Example: a 2500-byte file takes reads of 1024,
                                // 1024 and 452. A 0-byte file does a single zero-byte read and
                                // moves on.
                                do {
                                    long bytesRemaining = filesize - bytesReadRelativeToFile;
                                    int bytesToRead = (int) (bytesRemaining < preferredBlockSize ? bytesRemaining : preferredBlockSize);
                                    byte[] inputBuffer = this.networkService.read(0, bytesToRead);
                                    stream.write(inputBuffer);
                                    bytesReadRelativeToFile += bytesToRead;
                                    this.reporter.raiseProgressUpdate(65, String.format("Downloading %s of %s", FileHelper.getFileLengthAsString(totalBytesRead + bytesReadRelativeToFile), FileHelper.getFileLengthAsString(totalBytes)));
                                } while (bytesReadRelativeToFile != filesize);
                                totalBytesRead += changesetFileInfo.getFilesize();
                                log(String.format("ReadChangesetFiles: writing file data from network to %s", filePath));
                            } catch (Exception ex) {
                                Timber.tag(TAG).e(ex, "Failure during changeset file processing");
                                return error(ex);
                            } finally {
                                if(stream != null) {
                                    try {
                                        stream.flush();
                                    } catch (Exception ex) {
                                        Timber.tag(TAG).e(ex, "Failed to flush file output stream");
                                    }
                                }

                                if(stream != null) {
                                    try {
                                        stream.close();
                                    } catch (Exception ex) {
                                        Timber.tag(TAG).e(ex, "Failed to close file output stream");
                                    }
                                }
                            }

                        }
                        log("ReadChangesetFiles: finished");
                        return result(Unit.getInstance());
                    }, nothing -> NetworkSessionSyncState.ClientSync,
                    () -> this.setResultCode(SessionSyncResultCode.StreamError));
                break;

            case ClientSync:
                nextState = executeEvent(() -> {
                    this.reporter.raiseProgressUpdate(75, getString(R.string.sync_progress_importing));
                    // Runs the local merge and always sends its result code to the peer before
                    // deciding what to do next, so the peer learns about a failed merge too.
                    SessionSyncResultCode clientSyncResultCode = performClientSync();
                    long resultCodeValue = clientSyncResultCode.getValue();
                    this.networkService.writeLong(resultCodeValue);
                    return result(clientSyncResultCode);
                }, clientSyncResultCode -> {
                    // Only Success goes on to the upload states; any other code becomes the
                    // session result and ends the session.
                    if (clientSyncResultCode.getValue() == SessionSyncResultCode.Success.getValue()) {
                        return NetworkSessionSyncState.UploadMetaFileSize;
                    }
                    this.setResultCode(clientSyncResultCode);
                    return NetworkSessionSyncState.End;
                },
                () -> this.setResultCode(SessionSyncResultCode.StreamError));
                break;

            case UploadMetaFileSize:
                nextState = executeEvent(() -> {
                        String metadataFilePath = Path.combine(directoryLocator.getSynchronizationRootDirectoryPath(), directoryLocator.getCodebookMetadataRemoteStoragePath());
                        // Gets the size of the local copy of the metadata file; the file-size
                        // Either itself is passed to the success callback.
                        return result(fileSystem.getFileSize(metadataFilePath));
                    }, fileSizeResult -> {
                        // The size write happens in this callback, not in the guarded step above.
                        // A missing file ends the session with UploadChangesetError without
                        // writing anything.
                        if (fileSizeResult.errorExists()) {
                            this.setResultCode(SessionSyncResultCode.UploadChangesetError);
                            return NetworkSessionSyncState.End;
                        }
                        // Sends 0 and skips all uploads when the metadata file is empty or the
                        // client sync reported no local changesets uploaded; the peer then only
                        // sends its final status.
                        if (fileSizeResult.getValue() == 0 || syncContext.getLocalChangesetsUploadedToRemote() == false) {
                            this.networkService.writeLong(0);
                            return NetworkSessionSyncState.ReadSecondServerSyncStatus;
                        }
                        this.networkService.writeLong(fileSizeResult.getValue());
                        return NetworkSessionSyncState.UploadMetaFileData;
                    },
                    () -> this.setResultCode(SessionSyncResultCode.StreamError));
                break;

            case UploadMetaFileData:
                nextState = executeEvent(() -> {
                    try {
                        this.reporter.raiseProgressUpdate(85, getString(R.string.sync_progress_finalizing));
                        String localMetaDataPath = Path.combine(directoryLocator.getSynchronizationRootDirectoryPath(), directoryLocator.getCodebookMetadataRemoteStoragePath());
                        // Reads the whole metadata file into memory and streams it with no
                        // progress reporting; a null buffer sends nothing.
                        Either<Error, ByteBuffer> metaDataDownload = fileSystem.readFile(localMetaDataPath);
                        if (metaDataDownload.errorExists()) {
                            return error(metaDataDownload.getError());
                        }
                        ByteBuffer metaDataDownloadBuffer = metaDataDownload.getValue();

                        if (metaDataDownloadBuffer != null) {
                            writeBufferToNetwork(metaDataDownloadBuffer, null);
                        }
                    } catch (Exception ex) {
                        return error(ex);
                    }
                    return result(Unit.getInstance());
                }, nothing
                        -> NetworkSessionSyncState.SendChangesetFileNameSize,
                    () -> this.setResultCode(SessionSyncResultCode.StreamError));
                break;

            case SendChangesetFileNameSize:
                nextState = executeEvent(() -> {
                    // The changeset filename is the one the client sync chose, copied into
                    // syncContext by performClientSync. Its byte length uses the default charset
                    // so it matches the bytes sent next.
                    int uploadFilenameSize = syncContext.getChangesetFilename().getBytes().length;
                    this.networkService.writeLong(uploadFilenameSize);
                    return result(Unit.getInstance());
                }, uploadFilenameSizeResult -> NetworkSessionSyncState.SendChangesetFileName,
                    () -> this.setResultCode(SessionSyncResultCode.StreamError));
                break;

            case SendChangesetFileName:
                nextState = executeEvent(() -> {
                    byte[] uploadFilenameBytes = syncContext.getChangesetFilename().getBytes();
                    this.networkService.write(uploadFilenameBytes, 0, uploadFilenameBytes.length);
                    return result(Unit.getInstance());
                }, uploadFileNameResult -> NetworkSessionSyncState.UploadChangesetFileSize,
                    () -> this.setResultCode(SessionSyncResultCode.StreamError));
                break;

            case UploadChangesetFileSize:
                nextState = executeEvent(() -> {
                        // A missing or unreadable changeset file returns an error and ends the
                        // session with StreamError before any size is sent.
                        String uploadFilePath = Path.combine(directoryLocator.getSynchronizationRootDirectoryPath(), ZeteticShardsDirectory, syncContext.getChangesetFilename());
                        Either<Error, Long> uploadFileSizeResult = this.fileSystem.getFileSize(uploadFilePath);
                        if (!uploadFileSizeResult.errorExists()) {
                            this.networkService.writeLong(uploadFileSizeResult.getValue());
                            return result(Unit.getInstance());
                        }
                        return error(uploadFileSizeResult.getError());
                    }, uploadFileSizeResult -> NetworkSessionSyncState.UploadChangesetFileData,
                    () -> this.setResultCode(SessionSyncResultCode.StreamError));
                break;

            case UploadChangesetFileData:
                nextState = executeEvent(() -> {
                        // Restore skips the 90% upload message, but the file is still sent.
                        if(currentSyncOperation != SyncOperation.Restore) {
                            this.reporter.raiseProgressUpdate(90, getString(R.string.sync_progress_uploading_local));
                        }

                        String uploadDataFilePath = Path.combine(directoryLocator.getSynchronizationRootDirectoryPath(), ZeteticShardsDirectory, syncContext.getChangesetFilename());
                        Either<Error, ByteBuffer> uploadFileResult = this.fileSystem.readFile(uploadDataFilePath);
                        if (uploadFileResult.errorExists()) {
                            return error(uploadFileResult.getError());
                        }
                        ByteBuffer changesetUploadBuffer = uploadFileResult.getValue();

                        if (changesetUploadBuffer != null) {
                            // The total is formatted once from the buffer limit; the anonymous
                            // reporter then shows bytes sent so far against that total after each
                            // block.
                            final String formattedFileSize = FileHelper.getFileLengthAsString(changesetUploadBuffer.limit());
                            NetworkTransferProgressReporter progressReporter = new NetworkTransferProgressReporter() {
                                @Override
                                public void reportProgress(long currentBytes) {
                                    reporter.raiseProgressUpdate(90, String.format("Uploading %s of %s", FileHelper.getFileLengthAsString(currentBytes), formattedFileSize));
                                }
                            };
                            writeBufferToNetwork(changesetUploadBuffer, progressReporter);
                        }
                        return result(Unit.getInstance());
                    }, nothing -> NetworkSessionSyncState.ReadSecondServerSyncStatus,
                    () -> this.setResultCode(SessionSyncResultCode.StreamError));
                break;

            case ReadSecondServerSyncStatus:
                nextState = executeEvent(() -> {
                        String registerAction;
                        // Shows the finishing message at 95% using the lowercase operation name,
                        // or the lowercase default label for a plain Sync.
                        if (currentSyncOperation == SyncOperation.Sync) {
                            registerAction = getString(R.string.sync_default_name).toLowerCase();
                        } else {
                            registerAction = currentSyncOperation.toString().toLowerCase();
                        }
                        this.reporter.raiseProgressUpdate(95, String.format(getString(R.string.sync_progress_operation_finishing), registerAction));
                        long serverSyncStatus = this.networkService.readLong();
                        return result(serverSyncStatus);
                    }, serverSyncStatusValue -> {
                        // Any non-Success final status from the server becomes the session result;
                        // either way the session ends here.
                        if (serverSyncStatusValue != SessionSyncResultCode.Success.getValue()) {
                            this.setResultCode(SessionSyncResultCode.create(serverSyncStatusValue));
                        }
                        return NetworkSessionSyncState.End;
                    },
                    () -> this.setResultCode(SessionSyncResultCode.StreamError));
                break;
        }
        return nextState;
    }
}
