package net.zetetic.strip.services.sync.codebookcloud;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import android.database.Cursor;
import android.text.TextUtils;

import com.google.common.base.Optional;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import net.zetetic.strip.R;
import net.zetetic.strip.core.ApplicationContext;
import net.zetetic.strip.core.Either;
import net.zetetic.strip.core.Error;
import net.zetetic.strip.core.FileSystem;
import net.zetetic.strip.core.Result;
import net.zetetic.strip.core.ResultStatus;
import net.zetetic.strip.core.Timing;
import net.zetetic.strip.core.TimingContext;
import net.zetetic.strip.core.TraceListener;
import net.zetetic.strip.core.Unit;
import net.zetetic.strip.core.generic.Action;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.DateFormatter;
import net.zetetic.strip.migrations.ApplicationMigrationStore;
import net.zetetic.strip.migrations.ChangesetsOutputMigrationStore;
import net.zetetic.strip.models.Category;
import net.zetetic.strip.models.ChangesetQueueItem;
import net.zetetic.strip.models.ChangesetQueueItemSequencer;
import net.zetetic.strip.models.ChangesetRemote;
import net.zetetic.strip.models.DuplicateCheck;
import net.zetetic.strip.models.DuplicateHandler;
import net.zetetic.strip.models.FieldType;
import net.zetetic.strip.models.SyncConfiguration;
import net.zetetic.strip.models.SyncOperation;
import net.zetetic.strip.repositories.CategoryRepository;
import net.zetetic.strip.repositories.ChangesetRemotesRepository;
import net.zetetic.strip.repositories.DataStore;
import net.zetetic.strip.repositories.DefaultDataStore;
import net.zetetic.strip.repositories.FieldTypeRepository;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.repositories.mappers.CategoryRowMapper;
import net.zetetic.strip.services.sync.SyncTraceListener;
import net.zetetic.strip.services.sync.codebookcloud.events.CancelSyncEvent;
import net.zetetic.strip.services.sync.codebookcloud.events.SyncAppliedChangesEvent;
import net.zetetic.strip.services.sync.codebookcloud.events.SyncServiceEvent;
import net.zetetic.strip.services.sync.codebookcloud.models.ChangesetFile;
import net.zetetic.strip.services.sync.codebookcloud.models.CodebookCloudUser;
import net.zetetic.strip.services.sync.codebookcloud.models.HighWaterMarkStatus;
import net.zetetic.strip.services.sync.codebookcloud.models.PreflightPayload;
import net.zetetic.strip.services.sync.codebookcloud.models.PreflightStatus;
import net.zetetic.strip.services.sync.codebookcloud.models.PushChangesetState;
import net.zetetic.strip.services.sync.codebookcloud.models.PushChangesetValue;
import net.zetetic.strip.services.sync.codebookcloud.models.SyncContext;
import net.zetetic.strip.services.sync.codebookcloud.preflight.ChangesetOutputFileRule;
import net.zetetic.strip.services.sync.codebookcloud.preflight.PreflightRule;
import net.zetetic.strip.services.sync.codebookcloud.preflight.PreflightRuleFactory;
import net.zetetic.strip.services.sync.core.SessionSyncTrackingInfo;

import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;

import timber.log.Timber;

/***
 * The CodebookCloudSyncService class manages push/pull sync operations with Codebook Cloud.
 * Data is sent to and received from the server as changeset files which are applied to the
 * local database, deduplicated and queued for upload.
 */
public class CodebookCloudSyncService implements AutoCloseable {

    /**
     * Labels for the timing sections recorded during a sync.
     */
    public static class TimingLabels {
        public static final String preflightCheck = "preflightCheck";
        public static final String prepareEnvironmentForSync = "prepareEnvironmentForSync";
        public static final String performFirstTimeSyncDiff = "performFirstTimeSyncDiff";
        public static final String getChangesetsFromServer = "getChangesetsFromServer";
        public static final String fetchAndApplyChangesFromServer = "fetchAndApplyChangesFromServer";
        public static final String pushChangesToServer = "pushChangesToServer";
    }

    private ApplicationContext application;
    private DataStore mainDataStore;
    private CodebookCloudClient client;
    private ChangesetRemotesRepository changesetRemotesRepository;
    private LocalSettingsRepository localSettingsRepository;
    private CodebookCloudAccountService accountService;
    private FileSystem fileSystem;
    private TraceListener traceListener;
    private PreflightRuleFactory preflightRuleFactory;

    private boolean syncInProgress = false;
    private boolean cancelled = false;
    /**
     * -1 means no push succeeded in the current pass.
     */
    private long maxCsnPushed = -1;
    private boolean changesApplied = false;
    /**
     * 1 MiB; files strictly larger than this raise a progress message to the user.
     */
    private final long MinFileSizeForNotificationToUser = 1024 * 1024;
    private boolean performedDiff;
    private boolean receivedPushChangesetConflictResponse;
    /**
     * Highest csn applied from the server in the current fetch; it starts at -1 when nothing was
     * seen before.
     */
    private long appliedChangesetCsn;
    /**
     * Local csns left out of staging; performSync empties it before each repeat pass.
     */
    private final List<Long> localCsnListToIgnore = new ArrayList<>();
    private final String TAG = this.getClass().getSimpleName();
    private Action<String> progressChangedListener = null;
    private Action<Error> errorListener = null;

    public CodebookCloudSyncService(DataStore dataStore){
        this(dataStore, null, null);
    }

    public CodebookCloudSyncService(DataStore dataStore, Action<String> progressChangedListener, Action<Error> errorListener){
        // One LocalSettingsRepository instance is shared between this service and the preflight
        // rule factory.
        LocalSettingsRepository settings = new LocalSettingsRepository();
        this.setDataStore(dataStore);
        this.setApplication(CodebookApplication.getInstance());
        this.setClient(CodebookApplication.getInstance().getCodebookCloudClient());
        this.setChangesetRemotesRepository(new ChangesetRemotesRepository());
        this.setLocalSettingsRepository(settings);
        this.setAccountService(CodebookApplication.getInstance().getCloudAccountService());
        this.setFileSystem(CodebookApplication.getInstance().getFileSystem());
        this.setTraceListener(new SyncTraceListener());
        // The factory reads the application and client fields directly, so their setters must run
        // before this call.
        this.setPreflightRuleFactory(
                new PreflightRuleFactory(
                        application,
                        client,
                        this.getAccountService(),
                        this.getChangesetRemotesRepository(),
                        settings
                )
        );
        this.progressChangedListener = progressChangedListener;
        this.errorListener = errorListener;
        EventBus.getDefault().register(this);
    }

    /**
     * Returns the contents of the changeset_queue table ( rowids, csns and chunk_index values )
     * @param dataStore - the data store to query against
     * @param sqlCommand - the query selecting rowid, csn and chunk_index
     * @return list of ChangesetQueueItem objects
     */
    private List<ChangesetQueueItem> getAllChangesetQueueItems(DataStore dataStore, String sqlCommand){

        List<ChangesetQueueItem> items = new ArrayList<>();
        Cursor cursor = dataStore.executeQuery(sqlCommand);
        if(cursor != null){
            while(cursor.moveToNext())
            {
                // Columns are read by position with getInt. The query must select rowid, csn and
                // chunk_index in that order, and each value must fit in a Java int. A null cursor
                // yields an empty list.
                int rowId = cursor.getInt(0);
                int csn = cursor.getInt(1);
                int chunkIndex = cursor.getInt(2);
                items.add(new ChangesetQueueItem(rowId, csn, chunkIndex));
            }
            cursor.close();
        }

        return items;
    }

    /**
     * Applies a changeset file to the provided datastore using the specified sync context
     * @param changesetFilePath - the path of the changeset to apply
     * @param dataStore - the datastore to apply changes to
     * @param syncContext - the SyncContext containing sync configuration details and the sync key
     * @return Result.Success if successful, Result.Failure if unsuccessful
     */
    protected Result<Long> applyChangeset(String changesetFilePath, DataStore dataStore, SyncContext syncContext){
        String schema = "changeset";
        File changesetFile = new File(changesetFilePath);
        long maxCsnOfApplyingChangeset = -1;
        Timber.tag(TAG).d("Attempting to apply changeset %s", changesetFilePath);
        //ensure we have a valid changeset database to apply
        try {
            // Opening the file with the sync key and the changeset migration store serves as a
            // validity check. Any exception returns a failure before anything is attached to the
            // target store.
            DataStore changesetDs = new DefaultDataStore(changesetFilePath, syncContext.syncKey.getBlobLiteralSyncKey(), new ChangesetsOutputMigrationStore());
            changesetDs.close();
        }
        catch (Exception ex){
            return Result.Failure(new Error(getString(R.string.cloud_changeset_invalid)));
        }
        try {
            dataStore.executeNonQuery(String.format("ATTACH DATABASE '%s' as %s KEY \"%s\";",
                    changesetFilePath,
                    schema,
                    syncContext.syncKey.getBlobLiteralSyncKey()));

            // session_apply and the commit run inside one exclusive transaction, so no other
            // connection can write between them.
            dataStore.executeNonQuery("BEGIN EXCLUSIVE TRANSACTION;");
            //count of distinct csns in the changeset being applied
            maxCsnOfApplyingChangeset = (long)dataStore.queryScalar(
                    String.format("SELECT COUNT(DISTINCT csn) FROM %s.changeset_queue;",
                            schema));

            String sql;
            // With a conflict authority present, its numeric value is passed to session_apply as a
            // second argument. Locale.ENGLISH keeps %d free of locale-specific digits.
            if(syncContext.syncConfiguration.getConflictAuthority().isPresent()) {
                sql = String.format(
                        Locale.ENGLISH,
                        "SELECT session_apply('%s', %d);",
                        schema,
                        syncContext.syncConfiguration.getConflictAuthority().get().getSessionExtensionValue());
            }
            else {
                sql = String.format(
                        Locale.ENGLISH,
                        "SELECT session_apply('%s');",
                        schema
                );
            }
            dataStore.executeNonQuery(sql);
            dataStore.executeNonQuery("COMMIT TRANSACTION;");
            // DETACH must come after COMMIT, because SQLite refuses to detach a database while a
            // transaction is open.
            dataStore.executeNonQuery(String.format("DETACH DATABASE %s;", schema));
        }
        catch (Exception ex){
            Timber.tag(TAG).e(ex, "Failure to apply changeset %s", changesetFile.getName());
            // The recovery path renumbers the csns in the attached changeset's queue in rowid
            // order with ChangesetQueueItemSequencer and writes them back into the attached file.
            // It then runs session_apply again. The COMMIT and DETACH below finish the transaction
            // and attachment begun in the try block.
            Timber.tag(TAG).i("Attempting to correct CSN sequencing");
            try {
                // The count taken before the failure is the value returned on recovery. It is
                // still -1 if the failure came before the count query ran.
                long csnCount = maxCsnOfApplyingChangeset;
                DataStore localDataStore = dataStore;

                String queueSql =
                        String.format("select rowid, csn, chunk_index from %s.changeset_queue order by rowid;", schema);
                List<ChangesetQueueItem> items = getAllChangesetQueueItems(localDataStore, queueSql);

                ChangesetQueueItemSequencer sequencer = new ChangesetQueueItemSequencer();
                List<ChangesetQueueItem> sequencedItems = sequencer.sequence(items);
                for(ChangesetQueueItem update : sequencedItems)
                {
                    String updateSql = String.format("update %s.changeset_queue set csn = ? where rowid = ?;", schema);
                    localDataStore.executeNonQuery(
                            updateSql,
                            new Object[]{ update.getCsn(), update.getRowId() }
                        );
                }

                String sql;
                if(syncContext.syncConfiguration.getConflictAuthority().isPresent()) {
                    sql = String.format(
                            Locale.ENGLISH,
                            "SELECT session_apply('%s', %d);",
                            schema,
                            syncContext.syncConfiguration.getConflictAuthority().get().getSessionExtensionValue());
                }
                else {
                    sql = String.format(
                            Locale.ENGLISH,
                            "SELECT session_apply('%s');",
                            schema
                    );
                }
                localDataStore.executeNonQuery(sql);
                localDataStore.executeNonQuery("COMMIT TRANSACTION;");
                localDataStore.executeNonQuery(String.format("DETACH DATABASE %s;", schema));

                return Result.Success(csnCount);
            }
            catch (Exception innerEx){
                Timber.tag(TAG).e(innerEx, "Failed to fix up changeset");
                if(dataStore != null) {
                    // Rolls back whatever the outer try left open before reporting the failure
                    // with the file name.
                    dataStore.executeNonQuery("ROLLBACK TRANSACTION;");
                }
                String message = getString(R.string.cloud_changeset_fix_up_failed, changesetFile.getName() );
                return Result.Failure(new Error(message));
            }
        }
        return Result.Success(maxCsnOfApplyingChangeset);
    }

    /**
     * Closes the CodebookCloudSyncService
     */
    @Override
    public void close() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Converts the local database to a changeset file for the purpose of consolidating changes into a single
     * changeset during a merge.
     * @param syncContext the SyncContext containing sync configuration details and the sync key
     * @return result indicating success true or failure with an Error
     */
    protected Result<Boolean> convertLocalDatabaseToChangeset(SyncContext syncContext) {
        try {
            //diff the local database against the temp database attached as "migrate",
            //capturing the result in the merge changeset file
            mainDataStore.startSessionTracking();
            // The temp database is attached as "migrate" so that session_diff can compare it with
            // the main tables. The result goes to the merge changeset file under the "temporary"
            // name, not to the output file.
            mainDataStore.executeNonQuery("ATTACH DATABASE ? as ? KEY ?;",
                    new Object[]{
                            syncContext.getStripTempFilePath(),
                            "migrate",
                            syncContext.syncKey.getBlobLiteralSyncKey()});

            //tombstone_deletes is left out of the diff
            List<String> sessionTrackingTablesForMigrate =
                    Arrays.asList(DefaultDataStore.SessionTrackingTables);
            sessionTrackingTablesForMigrate =
                    net.zetetic.strip.helpers.Collections.except(
                            sessionTrackingTablesForMigrate,
                            Collections.singletonList(
                                    "tombstone_deletes"));
            // With tracking tables a, b and tombstone_deletes, this builds "SELECT
            // session_diff('migrate','a','b');".
            List<String> selectedTables =
                    net.zetetic.strip.helpers.Collections.select(
                            net.zetetic.strip.helpers.Collections.prependItemInArray("migrate", sessionTrackingTablesForMigrate.toArray(new String[0])),
                            obj -> String.format("'%s'", obj)
                    );

            String sql = String.format("SELECT session_diff(%s);", TextUtils.join(",", selectedTables));
            mainDataStore.executeNonQuery(sql);

            SessionSyncTrackingInfo changesetSessionInfo =
                    new SessionSyncTrackingInfo(syncContext.getMergeChangesetFilePath(),
                            "temporary",
                            syncContext.syncKey);
            mainDataStore.stopSessionTracking(changesetSessionInfo);
            mainDataStore.detachDatabase("migrate");
            return Result.Success(true);
        }
        catch (Exception ex){
            Timber.tag(TAG).e(ex, "Failure during convertLocalDatabaseToChangeset");
            return Result.Failure(new Error(ex.getMessage()));
        }
    }

    /**
     * Deletes all user data from strip and removes changeset queue data up to the lowest local csn
     * recorded in changeset_remotes (or all of it when no remote is recorded).
     * @return true if the deletion succeeded, false if it failed
     */
    protected boolean deleteAllUserDataAndChangesetQueueItems() {
        Timber.tag(TAG).i("Deleting all user data and changeset queue data");
        boolean deleted = false;
        boolean reclaimed = false;
        // All table wipes go through one usingTransaction call; the queue cleanup below runs
        // outside it.
        deleted = mainDataStore.usingTransaction(dataStore -> {
            Timber.tag(TAG).d("Deleting contents from categories");
            dataStore.executeNonQuery("DELETE FROM categories;");
            Timber.tag(TAG).d("Deleting contents from entries");
            dataStore.executeNonQuery("DELETE FROM entries;");
            Timber.tag(TAG).d("Deleting contents from fields");
            dataStore.executeNonQuery("DELETE FROM fields;");
            Timber.tag(TAG).d("Deleting contents from types");
            dataStore.executeNonQuery("DELETE FROM types;");
            Timber.tag(TAG).d("Deleting contents from tags");
            dataStore.executeNonQuery("DELETE FROM tags;");
            Timber.tag(TAG).d("Deleting contents from entries_tags");
            dataStore.executeNonQuery("DELETE FROM entries_tags;");
            Timber.tag(TAG).d("Deleting contents from attachments");
            dataStore.executeNonQuery("DELETE FROM attachments;");
            Timber.tag(TAG).d("Deleting contents from thumbnails");
            dataStore.executeNonQuery("DELETE FROM thumbnails;");
            Timber.tag(TAG).d("Deleting contents from binaries");
            dataStore.executeNonQuery("DELETE FROM binaries;");
            Timber.tag(TAG).d("Deleting contents from tombstone_deletes");
            dataStore.executeNonQuery("DELETE FROM tombstone_deletes;");
        });
        if(mainDataStore.attachSessionTrackingDatabase()) {
            // When changeset_remotes is empty, MIN(local_csn) is NULL and every queued row is
            // deleted. Otherwise only rows at or below the lowest local csn of any remote are
            // removed. With remotes at local csn 5 and 9, rows 1 to 5 go and rows from 6 onward
            // stay.
            String cleanupSql =
                    "WITH cr_csn AS (SELECT MIN(local_csn) as min_csn FROM changeset_remotes) " +
                    String.format(
                            "DELETE FROM %s.changeset_queue ",
                            "local"
                    ) +
                    "WHERE (SELECT min_csn FROM cr_csn) IS NULL OR csn <= (SELECT min_csn FROM cr_csn);";
            mainDataStore.executeNonQuery(cleanupSql);
            mainDataStore.vacuumIfNecessary("local");
            mainDataStore.detachDatabase("local");
            reclaimed = true;
        }
        // True only if the data deletion succeeded and the tracking database could be attached for
        // the queue cleanup.
        return deleted && reclaimed;
    }

    /**
     * Deletes a file at the specified path if it exists
     * @param path the path of the file to delete
     */
    protected void deleteFile(String path) {
        Either<Error, Boolean> result = fileSystem.fileExists(path);
        // Deletes only when the existence check succeeded and reported true. An error from
        // fileExists leaves the file in place.
        if(result.hasValue() && result.getValue()) {
            fileSystem.deleteFile(path);
        }
    }

    /**
     * Gets the latest changesets from the server retrieving any changes sent from other machines.
     * @param timingContext - the SyncContext of the current sync
     * @return A Result of type Success if successful and Failure if unsuccessful
     */
    protected Result<Unit> fetchAndApplyChangesFromServer(SyncContext timingContext) {
        Timing rootTiming = null;
        DataStore tempDs = null;
        Timber.tag(TAG).d("Entered fetchAndApplyChangesFromServer");
        rootTiming = timingContext.startTiming(TimingLabels.fetchAndApplyChangesFromServer);
        try {
            long remoteCsn = timingContext.getServerHwm();

            // Nothing is fetched when the server has no changesets or everything up to its high
            // water mark was already seen, for example hwm 15 with 15 seen. The early return still
            // passes through finally, which calls stopApplyingChangesets.
            if(remoteCsn <= 0 || remoteCsn <= timingContext.getMaxCsnOfSeenChangesets()) {
                Timber.tag(TAG).i("No remote changesets available from Codebook Cloud server");
                return Result.Success(Unit.getInstance());
            }

            // A seen value of 0 or less is sent to the server as -1.
            appliedChangesetCsn = timingContext.getMaxCsnOfSeenChangesets() > 0 ? timingContext.getMaxCsnOfSeenChangesets() : -1;


            // Each pass asks for changesets after appliedChangesetCsn and advances it to the
            // maxCsn of every applied file. The target may grow when the high water mark check at
            // the end of the pass reports newer changesets.
            while(appliedChangesetCsn < remoteCsn){
                Timber.tag(TAG).i("Requesting changes from server with HWM of %s", appliedChangesetCsn);

                Result<List<ChangesetFile>> getRemoteResult =
                        getChangesetsFromServer(rootTiming, appliedChangesetCsn);
                if (getRemoteResult.getStatus() == ResultStatus.Failure) {
                    rootTiming.stop();
                    return Result.Failure(getRemoteResult.getError());
                }

                List<ChangesetFile> changesetFiles = getRemoteResult.getValue();

                // A merge re-applies its own changeset inside the pass below, so only other
                // operations stop on an empty answer.
                if (changesetFiles.isEmpty() && timingContext.syncConfiguration.getOperation() != SyncOperation.Merge) {
                    break;
                }

                if (!changesetFiles.isEmpty()) {
                    for (int i = 0; i < changesetFiles.size(); i++) {
                        ChangesetFile file = changesetFiles.get(i);

                        // the first changeset file of a set may require a few adjustments
                        // e.g. first sync after refresh, first overwrite, first sync + refresh of other clients
                        if (i == 0) {
                            // A first file that is not a consolidation always marks the first sync
                            // after a refresh.
                            if (timingContext.syncConfiguration.isRemoteDatabaseRestored()) {
                                if (!file.isConsolidation || file.receivedAt.isBefore(timingContext.highWaterMarkStatus.restoredAtUtcTimestamp)) {
                                    timingContext.setFirstSyncAfterRefresh(true);
                                    Timber.tag(TAG).i("First sync after refresh identified");
                                }
                                if (file.isConsolidation && file.receivedAt.isAfter(timingContext.highWaterMarkStatus.restoredAtUtcTimestamp)) {
                                    timingContext.setAdditionalClientSyncAfterRefresh(true);
                                    Timber.tag(TAG).i("Additional client sync after refresh identified");
                                }
                                if (timingContext.isFirstSyncAfterRefresh() || timingContext.isAdditionalClientSyncAfterRefresh()) {
                                    raiseProgressChanged(application.getString(R.string.cloud_sync_progress_after_restore));
                                }
                            }

                            // if the first received changeset of a set is an overwrite,
                            // local data and queued changes are purged first
                            if (timingContext.syncConfiguration.getOperation() == SyncOperation.Sync &&
                                    file.isOverwrite &&
                                    !timingContext.isFirstSyncAfterRefresh()) {
                                timingContext.setFirstChangesetIsOverwrite(true);
                                Timber.tag(TAG).i("First remote changeset is an overwrite, preparing local environment for restore");
                                Result<Boolean> restoreResult = prepareEnvironmentForRestore(timingContext);
                                if (restoreResult.getStatus() == ResultStatus.Failure) {
                                    return Result.Failure(restoreResult.getError());
                                }
                            }

                            // stop sending changes to the queue and start processing remote changesets
                            mainDataStore.startApplyingChangesets();
                            // Tracking starts with the first file of each batch and is stopped
                            // after the batch, so all files of one batch fall into one session.
                            mainDataStore.startSessionTracking();

                            if (timingContext.shouldApplyToTempDatabaseForLaterDiffing()) {
                                // The temp database receives every file as well.
                                // performFirstTimeSyncDiff later attaches it as "migrate" and
                                // diffs the local tables against it.
                                tempDs = openApplicationSchemaDatabase(timingContext.getStripTempFilePath(), timingContext);
                            }
                        }

                        Either<Error, Long> filesize = fileSystem.getFileSize(file.filenamePath);
                        // Files larger than 1 MiB (1,048,576 bytes) trigger a progress message. A
                        // size that cannot be read is treated as small.
                        if (filesize.hasValue() && filesize.getValue() > MinFileSizeForNotificationToUser) {
                            raiseProgressChanged(getString(R.string.cloud_sync_progress_applying_large_file));
                        }

                        File changesetFile = new File(file.filenamePath);

                        Result<Long> applyResult;
                        try (Timing t = rootTiming.start(String.format("applyChangeset %s", changesetFile.getName()))) {
                            applyResult = applyChangeset(file.filenamePath, mainDataStore, timingContext);
                            if (applyResult.getStatus() == ResultStatus.Failure) {
                                Timber.tag(TAG).e("Failed to apply %s error: %s", file.filenamePath, applyResult.getError().getMessage());
                                return Result.Failure(applyResult.getError());
                            }
                        }

                        if (timingContext.shouldApplyToTempDatabaseForLaterDiffing()) {
                            Timber.tag(TAG).i("Applying %s to temp database", file.filenamePath);
                            Timing t = rootTiming.start(String.format("applyChangeset temp %s", changesetFile.getName()));
                            applyResult = applyChangeset(file.filenamePath, tempDs, timingContext);
                            t.stop();
                            if (applyResult.getStatus() == ResultStatus.Failure) {
                                Timber.tag(TAG).e("Failed to apply changeset %s to temporary database error:%s", file.filenamePath, applyResult.getError().getMessage());
                                return Result.Failure(applyResult.getError());
                            }
                            Timber.tag(TAG).i("Applied %s changesets to temp database", file.filenamePath);
                        }

                        // immediately delete the downloaded and applied changeset file
                        fileSystem.deleteFile(file.filenamePath);
                        // Set only after the main and temp applies both succeeded, so a failure
                        // leaves it at the last file fully applied.
                        appliedChangesetCsn = file.maxCsn;
                    }

                    mainDataStore.stopSessionTracking();

                    // For a merge, the wipe of tombstone_deletes and then the re-applied merge
                    // changeset are each captured in their own session and appended to the output
                    // file. The merge file is deleted only when its capture was moved
                    // successfully.
                    if (timingContext.syncConfiguration.getOperation() == SyncOperation.Merge) {
                        mainDataStore.startSessionTracking();

                        try(Timing t = rootTiming.start("Clean up tombstone deletes")) {
                            mainDataStore.executeNonQuery("DELETE FROM tombstone_deletes;");
                        }

                        Optional<Long> deletesCsn = mainDataStore.stopSessionTracking();
                        if (deletesCsn.isPresent()) {
                            try(Timing t = rootTiming.start("moveCapturedSessionIntoChangesetFile tombstoneDeletes")) {
                                if (!moveCapturedSessionIntoChangesetFile(mainDataStore, timingContext, deletesCsn.get(), timingContext.getChangesetOutputFilePath(), false)) {
                                    Timber.tag(TAG).i("Failed to move tombstone deletes changeset to output");
                                }
                            }
                        }

                        this.mainDataStore.startSessionTracking();
                        String mergeChangesetPath = timingContext.getMergeChangesetFilePath();
                        Result<Long> mergeApplyResult = applyChangeset(mergeChangesetPath, this.mainDataStore, timingContext);
                        if (mergeApplyResult.getStatus() == ResultStatus.Failure) {
                            return Result.Failure(mergeApplyResult.getError());
                        }
                        Optional<Long> localToMergeMaxCsn = this.mainDataStore.stopSessionTracking();
                        if (localToMergeMaxCsn.isPresent()) {
                            Timber.tag(TAG).i("Diff was generated from local database converted to changeset diffed against local database generated from restore");
                            boolean resultMoveCaptureSession = moveCapturedSessionIntoChangesetFile(this.mainDataStore, timingContext, localToMergeMaxCsn.get(), timingContext.getChangesetOutputFilePath(), false);
                            if (resultMoveCaptureSession) {
                                this.fileSystem.deleteFile(timingContext.getMergeChangesetFilePath());
                            }
                        }
                        this.mainDataStore.startSessionTracking();
                    }

                    performDeduplication(timingContext);
                }

                // query for the remote high water mark to see if it has changes since we started
                // refreshing so that we can request them later
                Result<HighWaterMarkStatus> getRhwmResult = client.getRemoteHighWaterMark();
                // A failed high water mark request keeps the current target. A changed value
                // extends the loop.
                if(getRhwmResult.getStatus() == ResultStatus.Success && remoteCsn != getRhwmResult.getValue().highWaterMark) {
                    Timber.tag(TAG).i("New changesets arrived in CC during changeset retrival, requesting new changesets");
                    remoteCsn = getRhwmResult.getValue().highWaterMark;
                }
            }
            changesApplied = true;
        }
        catch (Exception ex){
            Timber.tag(TAG).e(ex,"Failure during fetchAndApplyChangesFromServer");
            return Result.Failure(new Error(ex.getMessage()));
        }
        finally {
            // Runs on every exit, including the early returns. tempDs is closed only if it was
            // opened.
            if(mainDataStore != null) {
                mainDataStore.stopApplyingChangesets();
            }
            if(tempDs != null) {
                tempDs.close();
            }
            rootTiming.stop();
        }
        return Result.Success(Unit.getInstance());
    }

    /**
     * returns the CodebookCloudAccountService utilized by the sync service
     * @return the CodebookCloudAccountService instance
     */
    protected CodebookCloudAccountService getAccountService(){ return accountService; }

    /**
     * returns the ChangesetRemotesRepository instance used by the sync service
     * @return the ChangesetRemotesRepository instance
     */
    protected ChangesetRemotesRepository getChangesetRemotesRepository() {
        return changesetRemotesRepository;
    }

    /**
     * returns a list of ChangesetFile objects based on a given csn used to retrieve data from the API
     * @param rootTiming - the root timing for all work related to the method
     * @param csn - the csn for the server to identify all later changesets than then pass them the client
     * @return A Result of type list of ChangesetFile's if successful of type Failure if unsuccessful
     */
    protected Result<List<ChangesetFile>> getChangesetsFromServer(Timing rootTiming, long csn){
        String exclusionCsnList = "";
        //the exclusion list comes from the remote csns already pushed
        DataStore localMainDataStore = mainDataStore;
        // Only the first row of cc_remote_csns_pushed is read. With no rows, the initial value is
        // sent.
        Cursor cursor = localMainDataStore.executeQuery("select ifnull(remote_csn, \"\") as ex from cc_remote_csns_pushed;");
        if(cursor != null) {
            if(cursor.moveToNext()) {
                exclusionCsnList = cursor.getString(0);
            }
            cursor.close();
        }

        Timber.tag(TAG).d("Requesting changesets from CC max csn:%s exclusion csn:%s", csn, exclusionCsnList);
        Result<List<ChangesetFile>> result = client.getChanges(
                rootTiming,
                csn,
                exclusionCsnList,
                application.getCodebookCloudDirectory(),
                (s) -> {
                    Timber.tag(TAG).d(s);
                    raiseProgressChanged(s);
                }
            );
        return result;
    }

    /**
     * indicates information about the number of changes present in changeset_queue
     * @param syncContext current sync context
     * @return row count
     */
    protected long getCountOfQueuedChangesForUpload(SyncContext syncContext) {
        // Counts rows rather than distinct csns in the output file; any row triggers a push.
        DataStore dataStore = new DefaultDataStore(syncContext.getChangesetOutputFilePath(), syncContext.syncKey.getBlobLiteralSyncKey(), new ChangesetsOutputMigrationStore());
        Long result = (Long)dataStore.queryScalar("select count(*) from changeset_queue;");
        long count = result;
        Timber.tag(TAG).i("Queued %d changeset(s) for upload", result);
        dataStore.close();
        return count;
    }

    /**
     * returns the factory of preflight rules evaluated prior to starting the sync
     * @return the PreflightRuleFactory instance
     */
    protected PreflightRuleFactory getPreflightRuleFactory() {
        return preflightRuleFactory;
    }

    /**
     * Returns a string associated with the provided resId
     * @param resId the string resource id
     * @param formatArgs the format arguments
     * @return string localized based on resId
     */
    protected String getString(int resId, Object... formatArgs){
        return application.getString(resId, formatArgs);
    }

    /**
     * Returns true if there are new local changes present in the changeset_queue since the last sync
     * @param syncOperation - the sync operation to determine changes for
     * @return true if changes are present, false if no changes are present
     */
    public Result<Boolean> hasLocalNewChangesSinceLastSync(SyncOperation syncOperation) {
        // Answers false rather than waiting while another sync holds the lock.
        if(application.isSyncLockHeld()) {
            Timber.tag(TAG).i("Sync is already in progress, responding false to hasLocalNewChangesSinceLastSync");
            return Result.Success(false);
        }
        SyncConfiguration syncConfiguration = new SyncConfiguration(syncOperation, Optional.absent());
        Result<CodebookCloudUser> getUserResult = client.getUser();
        if(getUserResult.getStatus() == ResultStatus.Failure) {
            return Result.Failure(getUserResult.getError());
        }
        Optional<ChangesetRemote> oExistingChangesetRemote =
                changesetRemotesRepository.findByUUID(getUserResult.getValue().getId());
        // Fails when no changeset remote exists for the current cloud user.
        if(!oExistingChangesetRemote.isPresent()) {
            return Result.Failure(new Error("Changeset remote not established for the current user"));
        }
        SyncContext context = new SyncContext.Builder(
                application,syncConfiguration)
                .setSyncKey(application.getSyncKey())
                .setLocalCsn(oExistingChangesetRemote.get().local_csn)
                .setRemoteCsn(oExistingChangesetRemote.get().remote_csn)
                .build();

        DataStore localMainDataStore = openApplicationChangesetDatabase(context);
        // Counts distinct csns above the remote's local_csn, so several rows of one csn count
        // once.
        boolean result = (long)localMainDataStore.queryScalar(
                "SELECT COUNT(DISTINCT csn) FROM changeset_queue WHERE csn > ?",
                new Object[]{ context.changesetRemote.local_csn }
        ) > 0;
        localMainDataStore.close();

        return Result.Success(result);
    }

    /**
     * creates a new changeset remote based on the provided sync context
     * @param syncContext current sync context
     * @return the new changeset remote
     */
    protected ChangesetRemote initializeNewChangesetRemoteFrom(SyncContext syncContext) {
        //register the current user as the Codebook Cloud changeset remote
        ChangesetRemote currentChangesetRemote = newChangesetRemote();
        // The remote is keyed by the cloud user's id and uses the email as its identifier. Its
        // csns keep their initial values.
        currentChangesetRemote.uuid = syncContext.user.getId();
        currentChangesetRemote.name = "Codebook Cloud";
        currentChangesetRemote.identifier = syncContext.user.getEmail();
        return currentChangesetRemote;
    }

    /**
     * Indicates whether a sync is in progress and has been cancelled
     * @return true if the sync has been cancelled, false if the sync has continued
     */
    protected boolean isCancelled() {
        return cancelled;
    }

    /**
     * Copies the changesets of a local csn from the local changeset_queue into the given changeset file
     * @param inMemoryDataStore - the database holding the changesets at a specific csn value
     * @param syncContext - the sync context containing information necessary to perform the operation
     * @param localCsnToMove - the csn to move to the changeset file
     * @param changesetFilePath - the specific changeset file to move the changeset to
     * @param deletePreviousChangeset - indicates whether the moved csn should be deleted from the local changeset_queue
     * @return true if changeset was saved, false if it failed
     */
    protected boolean moveCapturedSessionIntoChangesetFile(DataStore inMemoryDataStore,
                                                           SyncContext syncContext,
                                                           long localCsnToMove,
                                                           String changesetFilePath,
                                                           boolean deletePreviousChangeset) {
        boolean res = true;
        String countRemoteSql = String.format("SELECT count(*) FROM %s.changeset_queue;", "remote");
        try {
            boolean attachedRemote = false;
            boolean attachedLocal = false;
            if(!inMemoryDataStore.isDatabaseAttached("remote")) {
                inMemoryDataStore.executeNonQuery(
                        String.format("ATTACH DATABASE '%s' as %s KEY \"%s\"",
                                changesetFilePath,
                                "remote",
                                syncContext.syncKey.getBlobLiteralSyncKey()));
                attachedRemote = true;
            }
            if(!inMemoryDataStore.isDatabaseAttached("local")) {
                // Attaches only what is not attached yet and detaches only what it attached
                // itself, so attachments held by the caller stay in place.
                inMemoryDataStore.attachSessionTrackingDatabase();
                attachedLocal = true;
            }

            String countLocalSql =
                    String.format("SELECT count(*) FROM %s.changeset_queue WHERE csn = ?;",
                            "local");
            Long countRemote = (Long)inMemoryDataStore.queryScalar(countRemoteSql);
            Long countLocal = (Long)inMemoryDataStore.queryScalar(countLocalSql, new Object[]{ localCsnToMove });

            Timber.tag(TAG).d("Remote contains %s changeset rows, moving %s changesets from local to remote",
                    countRemote,
                    countLocal
                );

            // The csn of each moved row is rebased above the highest csn seen from the server as
            // maxSeen + csn - localCsn + 1. With maxSeen 40, localCsn 12 and a moved csn of 13,
            // the row lands in the output file at csn 42. Only rows whose csn equals
            // localCsnToMove are copied.
            String insertRemoteSql =
                    String.format("INSERT INTO %s.changeset_queue(occurred_at, changeset, is_inverted, csn, chunk_index) " +
                                    "SELECT occurred_at, changeset, is_inverted, ? + csn - ? + 1, chunk_index FROM %s.changeset_queue WHERE csn = ?",
                            "remote",
                            "local");

            inMemoryDataStore.executeNonQuery(
                            insertRemoteSql,
                            new Object[]{
                                    syncContext.getMaxCsnOfSeenChangesets(),
                                    syncContext.getLocalCsn(),
                                    localCsnToMove});

            // Every caller in this class passes false, so the local queue rows stay in place.
            if(deletePreviousChangeset) {
                String deleteLocalSql =
                        String.format("DELETE FROM %s.changeset_queue WHERE csn = ?;",
                                "local");
                inMemoryDataStore.executeNonQuery(deleteLocalSql, new Object[]{ localCsnToMove });
            }
            if(attachedRemote) {
                inMemoryDataStore.executeNonQuery(String.format("DETACH DATABASE %s;", "remote"));
            }
            if(attachedLocal) {
                inMemoryDataStore.executeNonQuery(String.format("DETACH DATABASE %s;", "local"));
            }
        }
        catch (Exception ex) {
            res = false;
        }
        return res;
    }

    /**
     * creates a new uninitialized ChangesetRemote instance
     * @return new ChangesetRemote object
     */
    protected ChangesetRemote newChangesetRemote(){
        return new ChangesetRemote();
    }

    /**
     * handles a request to cancel a sync in progress
     * @param event the CancelSyncEvent
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onCancelSyncEvent(CancelSyncEvent event) {
        Timber.tag(TAG).i("Received CancelSyncEvent");
        // A cancel request arriving while no sync runs is dropped.
        if(syncInProgress) {
            this.setCancelled(true);
        }
    }

    /**
     * opens the ChangesetDatabase utilizing the provided sync context
     * @param syncContext the sync context
     * @return the changeset datastore
     */
    protected DataStore openApplicationChangesetDatabase(SyncContext syncContext) {
        return new DefaultDataStore(application.getChangesetsFilename(), syncContext.syncKey.getBlobLiteralSyncKey(), new ChangesetsOutputMigrationStore());
    }

    /**
     * opens an externally provided application schema database utilizing the provided sync context
     * @param filePath the path to the external database
     * @param syncContext the sync context
     * @param migrateOnOpen indicates whether the target database should be migrated
     * @return the external datastore
     */
    protected DataStore openApplicationSchemaDatabase(String filePath, SyncContext syncContext, boolean migrateOnOpen) {
        return new DefaultDataStore(filePath, syncContext.syncKey.getBlobLiteralSyncKey(), new ApplicationMigrationStore(migrateOnOpen));
    }

    /**
     * opens an application schema database utilizing the provided sync context
     * @param filePath the path to the external database
     * @param syncContext the sync context
     * @return the external datastore
     */
    protected DataStore openApplicationSchemaDatabase(String filePath, SyncContext syncContext) {
        return openApplicationSchemaDatabase(filePath, syncContext, true);
    }

    /**
     * Performs deduplication and dedupe-based clean up of normalized data
     * @param syncContext SyncContext contains stored syncKey used to open the sqlite3 database.
     */
    protected void performDeduplication(SyncContext syncContext){
        CategoryRepository categoryRepository = new CategoryRepository(mainDataStore);
        FieldTypeRepository fieldTypeRepository = new FieldTypeRepository(mainDataStore);

        mainDataStore.startSessionTracking();
        Timber.tag(TAG).d("Beginning dedupe process");
        traceListener.trace(TAG, "Beginning dedupe process");
        //retrieve list of categories from the db, ordered by name with zt- ids first
        String categorySort = "LOWER(name), LOWER(id) LIKE 'zt-%%' DESC, id";
        List<Category> categories = categoryRepository.findAllOrderBy(categorySort, () -> new CategoryRowMapper(false));
        String fieldTypesSort = "LOWER(name), LOWER(id) LIKE 'zt-%%' DESC, id";
        //retrieve list of field types from the db
        List<FieldType> fieldTypes = fieldTypeRepository.findAllOrderBy(fieldTypesSort);

        Timber.tag(TAG).d("Beginning dedupe of field types");
        traceListener.trace(TAG, "Beginning dedupe of field types");
        AtomicLong removedFieldTypeCount = new AtomicLong(0);
        removeDuplicates(fieldTypes, (fieldType1, fieldType2) -> fieldTypeRepository.usingTransaction(ds -> {
            // If the second item's id starts with zt-, the first item loses; otherwise the second
            // loses. The loser's row is deleted and its references are repointed to the winner.
            // ("abc", "zt-1") keeps zt-1, ("zt-1", "abc") keeps zt-1, ("a1", "b2") keeps a1, and
            // two zt- ids keep the second.
            String loser = (fieldType2.id.startsWith("zt-") ? fieldType1.id : fieldType2.id);
            String winner = (loser.equals(fieldType2.id) ? fieldType1.id : fieldType2.id);
            removedFieldTypeCount.addAndGet(ds.executeNonQuery("DELETE FROM types WHERE id = ?;", new Object[]{ loser }));
            removedFieldTypeCount.addAndGet(ds.executeNonQuery("UPDATE fields SET type_id = ? WHERE type_id = ?", new Object[]{ winner, loser }));
        }));
        Timber.tag(TAG).d("Beginning dedupe of categories");
        traceListener.trace(TAG, "Beginning dedupe of categories");
        AtomicLong removedCategoryCount = new AtomicLong(0);
        removeDuplicates(categories, (category1, category2) -> categoryRepository.usingTransaction(ds -> {
            String loser = category2.id.startsWith("zt-") ? category1.id : category2.id;
            String winner = loser.equals(category2.id) ? category1.id : category2.id;
            removedCategoryCount.addAndGet(ds.executeNonQuery("DELETE FROM categories WHERE id = ?;", new Object[]{ loser }));
            removedCategoryCount.addAndGet(ds.executeNonQuery("UPDATE entries SET category_id = ? WHERE category_id = ?;", new Object[]{ winner, loser }));
        }));

        Optional<Long> localCsn = mainDataStore.stopSessionTracking();
        // Dedupe edits are appended to the output file only for regular syncs. First-time syncs
        // and merges skip this move and write their output from a diff instead.
        if(localCsn.isPresent() &&
                !syncContext.isFirstTimeSyncing() &&
                syncContext.syncConfiguration.getOperation() != SyncOperation.Merge) {
            boolean result = moveCapturedSessionIntoChangesetFile(
                    mainDataStore,
                    syncContext,
                    localCsn.get(),
                    syncContext.getChangesetOutputFilePath(),
                    false
                );
            Timber.tag(TAG).d("Moved dedupe changes into changeset output result %s", result);
        }

        // remove rows recorded in tombstone_deletes; types, categories, binaries and thumbnails
        // are only removed when nothing references them anymore
        traceListener.trace(TAG, "Beginning cleanup based on tombstone_deletes");
        // Types are removed only when no field refers to them, and categories only when no entry
        // does. Types are checked after tombstoned fields are deleted, and categories after
        // tombstoned entries. Binaries and thumbnails stay while any attachment's attachment_id
        // names them.
        long countDeleted = mainDataStore.executeNonQuery("DELETE from fields WHERE id IN (SELECT id FROM tombstone_deletes WHERE table_name = 'fields');");
        countDeleted = mainDataStore.executeNonQuery("DELETE FROM types WHERE id IN (SELECT id FROM tombstone_deletes WHERE table_name = 'types') AND id NOT IN (SELECT type_id FROM fields);");
        countDeleted = mainDataStore.executeNonQuery("DELETE from entries WHERE id IN (SELECT id FROM tombstone_deletes WHERE table_name = 'entries');");
        countDeleted = mainDataStore.executeNonQuery("DELETE FROM categories WHERE id IN (SELECT id FROM tombstone_deletes WHERE table_name = 'categories') AND id NOT IN (SELECT category_id FROM entries);");
        countDeleted = mainDataStore.executeNonQuery(String.format("DELETE FROM %s WHERE id in (SELECT id FROM tombstone_deletes WHERE table_name = '%s') AND id NOT IN (SELECT attachment_id FROM attachments);", "binaries", "binaries"));
        countDeleted = mainDataStore.executeNonQuery(String.format("DELETE FROM %s WHERE id in (SELECT id FROM tombstone_deletes WHERE table_name = '%s') AND id NOT IN (SELECT attachment_id FROM attachments);", "thumbnails", "thumbnails"));
        countDeleted = mainDataStore.executeNonQuery(String.format("DELETE FROM %s WHERE id in (SELECT id FROM tombstone_deletes WHERE table_name = '%s');", "attachments", "attachments"));
        traceListener.trace(TAG, "Ending cleanup based on tombstone_deletes");
    }

    /***
     * Performs a first-time sync diff to capture the current state of the local database in the output
     * changeset.
     * @param syncContext - the SyncContext used for the sync operation
     * @return Result indicating success if applying was successful, and failure if the application
     * failed
     */
    protected Result<Unit> performFirstTimeSyncDiff(SyncContext syncContext){
        Timber.tag(TAG).d("Entered performFirstTimeSyncDiff");
        // Runs at most once per service instance, including across the recursive performSync
        // passes. The flag is set before the work, so a failed diff is not retried by the same
        // instance.
        if(performedDiff) {
            Timber.tag(TAG).i("First time diff has already occurred, exiting");
            return Result.Success(Unit.getInstance());
        }

        performedDiff = true;
        Timing timing = syncContext.startTiming(TimingLabels.performFirstTimeSyncDiff);
        try {
            mainDataStore.startSessionTracking();
            mainDataStore.executeNonQuery("ATTACH DATABASE ? as ? KEY ?;",
                    new Object[]{
                            syncContext.getStripTempFilePath(),
                            "migrate",
                            syncContext.syncKey.getBlobLiteralSyncKey()});
            List<String> sessionTrackingTablesForMigrate =
                    Arrays.asList(DefaultDataStore.SessionTrackingTables);

            //tombstone_deletes is left out of the diff
            sessionTrackingTablesForMigrate =
                    net.zetetic.strip.helpers.Collections.except(
                            sessionTrackingTablesForMigrate,
                            Collections.singletonList(
                                    "tombstone_deletes"));

            // With tracking tables a, b and tombstone_deletes, this builds "SELECT
            // session_diff('migrate','a','b');". The attached schema name always comes first.
            List<String> selectedTables =
                    net.zetetic.strip.helpers.Collections.select(
                            net.zetetic.strip.helpers.Collections.prependItemInArray("migrate", sessionTrackingTablesForMigrate.toArray(new String[0])),
                            obj -> String.format("'%s'", obj )
                    );
            String sql = String.format("SELECT session_diff(%s);", TextUtils.join(",", selectedTables));
            mainDataStore.executeNonQuery(sql);
            SessionSyncTrackingInfo changesetSessionInfo =
                    new SessionSyncTrackingInfo(syncContext.getChangesetOutputFilePath(), "changeset", syncContext.syncKey);
            mainDataStore.stopSessionTracking(changesetSessionInfo);
            mainDataStore.detachDatabase("migrate");
        }
        catch (Exception ex){
            Timber.tag(TAG).e(ex, "An error occurred during first time sync");
            return Result.Failure(new Error("An error occurred during first time sync diff"));
        }
        finally {
            if(timing != null) { timing.stop(); }
        }

        return Result.Success(Unit.getInstance());
    }

    /**
     * Performs a clean up of local data due to an overwrite
     * @param syncContext the sync context
     * @return a success result or a failure result if an error occurs
     */
    protected Result<Boolean> performLocalCleanupForOverwrite(SyncContext syncContext){
        try {
            mainDataStore.stopSessionTracking();
            // Every existing changeset remote is replaced by a single new one for the current
            // user.
            changesetRemotesRepository.deleteAll();
            ChangesetRemote changesetRemote = initializeNewChangesetRemoteFrom(syncContext);
            changesetRemotesRepository.save(changesetRemote);
            syncContext.changesetRemote = changesetRemote;
            // The changesets database is deleted and then reopened right away.
            deleteFile(application.getChangesetsFilename());
            DataStore dataStore = openApplicationChangesetDatabase(syncContext);
            dataStore.close();
            return Result.Success(true);
        }
        catch (Exception ex) {
            Timber.tag(TAG).e(ex,"Failure during performLocalCleanupForOverwrite");
            return Result.Failure(new Error(ex.getMessage()));
        }
    }

    /**
     * performs local database cleanup for a restore
     * @param syncContext the sync context
     * @return a success result or a failure result if an error occurs
     */
    protected Result<Boolean> performLocalCleanupForRestore(SyncContext syncContext){
        try {
            ChangesetRemote remote = syncContext.changesetRemote;
            // reset the sync csns to zero
            remote.local_csn = 0;
            remote.remote_csn = 0;

            mainDataStore.stopSessionTracking();
            if(!deleteAllUserDataAndChangesetQueueItems()){
                return Result.Failure(new Error("Failed to delete local user data"));
            }
            Timber.tag(TAG).i("Completed local cleanup for restore");
            return Result.Success(true);
        }
        catch (Exception ex) {
            Timber.tag(TAG).e(ex,"Failure during performLocalCleanupForRestore");
            return Result.Failure(new Error(ex.getMessage()));
        }
    }


    /**
     * Performs the main sync sequence: fetches and applies remote changesets, pushes queued local changes
     * and repeats while the server holds further changes.
     * @param syncContext the sync configuration to utilize during sync
     * @return whether the sync was successful
     */
    protected Result<Boolean> performSync(SyncContext syncContext){
        try {
            if (syncContext.isFirstTimeSyncing()) {
                raiseProgressChanged(application.getString(R.string.cloud_sync_progress_first_sync));
            }

            if (syncContext.syncConfiguration.getOperation() == SyncOperation.Overwrite ||
                    syncContext.syncConfiguration.getOperation() == SyncOperation.Restore ||
                    syncContext.syncConfiguration.getOperation() == SyncOperation.Merge) {

                raiseProgressChanged(String.format(application.getString(R.string.cloud_sync_progress_operation), syncContext.syncConfiguration.getOperation().toString().toLowerCase()));
            }

            // An overwrite does not fetch remote changesets.
            if(syncContext.syncConfiguration.getOperation() != SyncOperation.Overwrite) {
                Timber.tag(TAG).i("Fetching and applying changesets from server");
                Result<Unit> fetchAndApplyChangesResult = fetchAndApplyChangesFromServer(syncContext);
                if (fetchAndApplyChangesResult.getStatus() == ResultStatus.Failure) {
                    return Result.Failure(fetchAndApplyChangesResult.getError());
                }
            }

            // The first-time diff also runs when the server high water mark is below the highest
            // csn already seen.
            if(syncContext.shouldApplyToTempDatabaseForLaterDiffing() ||
                    (syncContext.getServerHwm() < syncContext.getMaxCsnOfSeenChangesets()))
            {
                Timber.tag(TAG).i("Performing first time sync diff");
                Result<Unit> ffTimeSyncResult = performFirstTimeSyncDiff(syncContext);
                if (ffTimeSyncResult.getStatus() == ResultStatus.Failure) {
                    return Result.Failure(ffTimeSyncResult.getError());
                }
            }

            // The temp and merge files are removed after the diff and merge steps. deleteFile
            // skips files that do not exist.
            deleteFile(syncContext.getStripTempFilePath());
            deleteFile(syncContext.getMergeChangesetFilePath());

            // The new local csn comes from zetetic_sync.local_queue_csn, or 0 when it is NULL. It
            // is saved together with remote_csn only at the end of the final pass.
            long maxLocalCsn = (long)mainDataStore.queryScalar("SELECT IFNULL(local_queue_csn, 0) FROM zetetic_sync;");
            syncContext.changesetRemote.local_csn = maxLocalCsn;
            Timber.tag(TAG).i("Set local csn to %s", maxLocalCsn);

            // Reset before every push so that a value left by an earlier recursive pass is not
            // taken for this pass's push.
            maxCsnPushed = -1;

            if(getCountOfQueuedChangesForUpload(syncContext) > 0 ) {
                Result<PushChangesetValue> pushChangesToServerResult = pushChangesToServer(syncContext);
                if (pushChangesToServerResult.getStatus() == ResultStatus.Failure) {
                    Timber.tag(TAG).i("Failure to push changeset to server");
                    return Result.Failure(pushChangesToServerResult.getError());
                }
                PushChangesetValue pushValue = pushChangesToServerResult.getValue();
                if (pushValue.getState() == PushChangesetState.Ok) {
                    maxCsnPushed = pushValue.getValue();
                } else if (pushValue.getState() == PushChangesetState.Conflict && !receivedPushChangesetConflictResponse) {
                    receivedPushChangesetConflictResponse = true;
                    return performSync(syncContext);
                }
            }

            Result<HighWaterMarkStatus> getHighWaterMarkResult = client.getRemoteHighWaterMark();
            if(getHighWaterMarkResult.getStatus() == ResultStatus.Success) {
                HighWaterMarkStatus highWaterMarkStatus = getHighWaterMarkResult.getValue();
                // maxCsnPushed of -1 means nothing was pushed in this pass. A pushed csn exactly
                // one above the server high water mark means no other client pushed in between.
                // With hwm 20 and a push at 21, remote_csn becomes 21; with no push it stays at
                // 20.
                if (maxCsnPushed == -1 || maxCsnPushed - syncContext.getServerHwm() == 1) {
                    syncContext.changesetRemote.remote_csn = Math.max(maxCsnPushed, syncContext.getServerHwm());

                    // determine if after pushing changesets to the server if there are any new changesets present
                    // that were pushed during the syncing operation
                    if(highWaterMarkStatus.highWaterMark > syncContext.changesetRemote.remote_csn) {
                        Timber.tag(TAG).i("Codebook Cloud contains additional changes, performing additional sync");
                        localCsnListToIgnore.clear();
                        syncContext.highWaterMarkStatus = highWaterMarkStatus;
                        return performSync(syncContext);
                    }
                } else {
                    // The push landed above the next free csn, so other changesets arrived first:
                    // with hwm 20 and a push at 23, remote_csn stays at 20. The pushed csn 23 is
                    // recorded in cc_remote_csns_pushed so that the next fetch sends it to the
                    // server as the exclusion value. The whole sync then repeats.
                    syncContext.changesetRemote.remote_csn = syncContext.getServerHwm();
                    mainDataStore.executeNonQuery("insert into cc_remote_csns_pushed (remote_csn) values(?);", new Object[]{ maxCsnPushed });
                    Timber.tag(TAG).i("Codebook Cloud contains additional changes, performing additional sync");
                    localCsnListToIgnore.clear();
                    syncContext.highWaterMarkStatus = highWaterMarkStatus;
                    return performSync(syncContext);
                }
            }

            // Reached only when no further pass is needed. The remote, the last sync date and the
            // server's remote csn are updated in that order.
            changesetRemotesRepository.save(syncContext.changesetRemote);
            localSettingsRepository.setCodebookCloudLastSyncDate(DateFormatter.currentDateToString());

            Timber.tag(TAG).i("Sync completed, local csn:%s remote csn:%s", syncContext.changesetRemote.local_csn, syncContext.changesetRemote.remote_csn);

            updateRemoteCsn(syncContext);
        }
        catch (Exception ex) {
            Timber.tag(TAG).e(ex,"Failure during performSync");
            return Result.Failure(new Error(ex.getMessage()));
        }
        return Result.Success(true);
    }

    /**
     * Performs pre-flight checks to determine whether the current conditions allow for a sync to take place.
     * If the result is successful, a SyncContext is returned representing the environment and context needed
     * to perform the sync.
     * @param syncConfiguration the Synchronization configuration to utilize during sync
     * @return PreflightPayload indicating success with a SyncContext or failure with a PreflightStatus
     */
    protected PreflightPayload preflightCheck(SyncConfiguration syncConfiguration) {
        SyncContext syncContext = new SyncContext(application, syncConfiguration);
        TimingContext timingContext = syncContext.getTimingContext();
        // The timing begun here is ended by requestSync through the context's TimingContext.
        TimingContext rootTiming = timingContext.begin("Codebook Cloud Sync", true);
        Timing t = rootTiming.start(TimingLabels.preflightCheck);
        PreflightRuleFactory factory = getPreflightRuleFactory();

        List<PreflightRule> rules = factory.getRules();
        for(PreflightRule rule : rules) {
            Timing innerT = t.start(rule.getClass().getSimpleName());
            PreflightStatus preflightStatus = rule.evaluate(syncContext);
            innerT.stop();
            // Rules run in factory order, and the first non-Success status stops the check. The
            // failure payload still carries the context, so requestSync can check the sync lock.
            if(preflightStatus != PreflightStatus.Success) {
                Timber.tag(TAG).i("Sync preflight failure: %s", preflightStatus.getMessage());
                t.stop();
                return PreflightPayload.Failure(preflightStatus, syncContext);
            }
        }
        t.stop();
        return PreflightPayload.Success(syncContext);
    }

    /**
     * Prepares the local environment for a restore: stops session tracking, registers a fresh changeset
     * remote and deletes local user data and queued changes.
     * @param syncContext - the SyncContext used for the sync operation
     * @return success or failure depending on whether the environment was successfully prepared
     */
    protected Result<Boolean> prepareEnvironmentForRestore(SyncContext syncContext) {
        mainDataStore.stopSessionTracking();
        // The new remote is saved before cleanup. performLocalCleanupForRestore then zeroes its
        // csns in memory.
        changesetRemotesRepository.deleteAll();
        ChangesetRemote changesetRemote = initializeNewChangesetRemoteFrom(syncContext);
        changesetRemotesRepository.save(changesetRemote);
        syncContext.changesetRemote = changesetRemote;
        // Changes already staged for upload were made on the data being replaced, so they go too.
        new ChangesetOutputFileRule(fileSystem).evaluate(syncContext);
        return performLocalCleanupForRestore(syncContext);
    }

    /**
     * Stages data for synchronization
     * @param syncContext the sync context to utilize during the sync operation
     * @return whether the environment was successfully staged for sync
     */
    protected Result<Boolean> prepareEnvironmentForSync(SyncContext syncContext){
        Timing rootTiming = syncContext.startTiming(TimingLabels.prepareEnvironmentForSync);
        try {
            // create or open the temp database so it can be diffed against later
            DataStore tempDs = openApplicationSchemaDatabase(syncContext.getStripTempFilePath(), syncContext, false);
            tempDs.close();
            if (syncContext.syncConfiguration.getOperation() == SyncOperation.Restore) {
                try(Timing t = rootTiming.start("Preparing for restore")) {
                    Result<Boolean> localCleanupResult = prepareEnvironmentForRestore(syncContext);
                    if (localCleanupResult.getStatus() == ResultStatus.Failure) {
                        return localCleanupResult;
                    }
                }
            } else if (syncContext.syncConfiguration.getOperation() == SyncOperation.Overwrite) {
                try(Timing t = rootTiming.start("Preparing for overwrite")) {
                    Result<Boolean> localCleanupResult = performLocalCleanupForOverwrite(syncContext);
                    if (localCleanupResult.getStatus() == ResultStatus.Failure) {
                        return localCleanupResult;
                    }
                }
            } else if (syncContext.syncConfiguration.getOperation() == SyncOperation.Merge) {
                try(Timing t = rootTiming.start("Preparing for merge")) {
                    changesetRemotesRepository.deleteAll();
                    ChangesetRemote changesetRemote = initializeNewChangesetRemoteFrom(syncContext);
                    changesetRemotesRepository.save(changesetRemote);
                    syncContext.changesetRemote = changesetRemote;
                    // Clearing the conflict authority makes every later session_apply use the
                    // single-argument form.
                    syncContext.syncConfiguration.setConflictAuthority(Optional.absent());
                    // The local data must become the merge changeset before
                    // performLocalCleanupForRestore wipes it. fetchAndApplyChangesFromServer
                    // re-applies that file after the remote changesets.
                    Result<Boolean> deleteLocalDatabaseResult = convertLocalDatabaseToChangeset(syncContext);
                    if (deleteLocalDatabaseResult.getStatus() == ResultStatus.Failure) {
                        return deleteLocalDatabaseResult;
                    }
                    Result<Boolean> localCleanupResult = performLocalCleanupForRestore(syncContext);
                    if (localCleanupResult.getStatus() == ResultStatus.Failure) {
                        return localCleanupResult;
                    }
                }
            }

            // Staging runs only for syncs that are not first-time, restore or merge.
            if (!syncContext.isFirstTimeSyncing() &&
                    !(syncContext.syncConfiguration.getOperation() == SyncOperation.Restore) &&
                    !(syncContext.syncConfiguration.getOperation() == SyncOperation.Merge)) {

                try (Timing t = rootTiming.start("Staging for sync")) {
                    DataStore localMainDataStore = openApplicationChangesetDatabase(syncContext);
                    long changesCountForUpload =
                            (long) localMainDataStore.queryScalar(
                                    "SELECT COUNT(DISTINCT csn) FROM changeset_queue WHERE csn > ?",
                                    new Object[]{ syncContext.changesetRemote.local_csn }
                            );
                    localMainDataStore.close();
                    if (!(changesCountForUpload > 0)) {
                        Timber.tag(TAG).d("No local changes queued");
                        raiseProgressChanged("No local changes queued");
                    } else {
                        File changesetFile = new File(application.getChangesetsFilename());
                        Timber.tag(TAG).d("%d local changeset(s) queued since last sync in %s",
                                changesCountForUpload,
                                changesetFile.getName()
                        );
                        Result<Long> stageLocalChangesResult = stageLocalChangesForRemote(syncContext);
                        if (stageLocalChangesResult.getStatus() == ResultStatus.Failure) {
                            return Result.Failure(stageLocalChangesResult.getError());
                        }
                    }
                }
            }
            if(rootTiming != null) {
                rootTiming.stop();
            }
            // The staging timing is stopped before performSync, so the sync's own time is not
            // counted under it.
            return performSync(syncContext);
        }
        catch (Exception ex) {
            Timber.tag(TAG).e(ex,"Failure during prepareEnvironmentForSync");
            return Result.Failure(new Error(ex.getMessage()));
        }
    }

    /**
     * Sends all currently queued local changes to the server for later retrieval by other sync hosts
     * @param syncContext the sync context to utilize during sync
     * @return the max csn sent back by the server or failure if the operation fails
     */
    protected Result<PushChangesetValue> pushChangesToServer(SyncContext syncContext){
        Timber.tag(TAG).d("Entered PushChangesToServer");
        Timing timing = null;
        timing = syncContext.startTiming(TimingLabels.pushChangesToServer);
        try {
            Either<Error, Long> obFileSize = fileSystem.getFileSize(syncContext.getChangesetOutputFilePath());
            File changesetFile = new File(syncContext.getChangesetOutputFilePath());

            // If the file size cannot be read, the push fails before anything is sent.
            if(obFileSize.errorExists()) {
                Timber.tag(TAG).i("Failed to get changeset file size %s", obFileSize.getError().getMessage());
                return Result.Failure(obFileSize.getError());
            }

            Long fileSize = obFileSize.getValue();
            if(fileSize > MinFileSizeForNotificationToUser) {
                raiseProgressChanged(application.getString(R.string.cloud_sync_progress_uploading_large_file));
            }
            Either<Error, String> obDisplaySize = fileSystem.getDisplayableFileSize(fileSize);
            Timber.tag(TAG).i("Sending %s of size %s", changesetFile.getName(), obDisplaySize.getValue());

            Timing t = timing.start("sendChangesetFromClient");
            Result<PushChangesetValue> sendChangesetResult = sendChangesetFromClient(syncContext);
            t.stop();

            // Only an Ok push deletes the output file and trims the queue. A conflict is returned
            // as Success so that performSync can decide whether to re-run.
            if(sendChangesetResult.getStatus() == ResultStatus.Success && sendChangesetResult.getValue().getState() == PushChangesetState.Ok) {
                Timber.tag(TAG).i("Successfully uploaded changeset file %s", changesetFile.getName());
                fileSystem.deleteFile(syncContext.getChangesetOutputFilePath());
                // After a refresh, the server's restored timestamp is stored only once an upload
                // succeeded.
                if(syncContext.isFirstSyncAfterRefresh() || syncContext.isAdditionalClientSyncAfterRefresh()){
                    application.setLastRestoredAtUtcTimestamp(syncContext.highWaterMarkStatus.restoredAtUtcTimestamp);
                }
                if(mainDataStore.attachSessionTrackingDatabase()) {
                    Timber.tag(TAG).i("Performing cleanup of changeset queue");
                    // Uses the same retention rule as deleteAllUserDataAndChangesetQueueItems:
                    // rows up to the lowest local csn of any remote are dropped, and all rows when
                    // no remote exists. The cleanup is skipped when the tracking database cannot
                    // be attached.
                    String cleanupSql =
                            "WITH cr_csn AS (SELECT MIN(local_csn) as min_csn FROM changeset_remotes) " +
                            String.format(
                                    "DELETE FROM %s.changeset_queue ",
                                    "local"
                            ) +
                            "WHERE (SELECT min_csn FROM cr_csn) IS NULL OR csn <= (SELECT min_csn FROM cr_csn);";
                    mainDataStore.executeNonQuery(cleanupSql);
                    mainDataStore.vacuumIfNecessary("local");
                    mainDataStore.detachDatabase("local");
                }
                return Result.Success(sendChangesetResult.getValue());
            }
            else if (sendChangesetResult.getStatus() == ResultStatus.Success &&
                     sendChangesetResult.getValue().getState() == PushChangesetState.Conflict) {
                Timber.tag(TAG).i("Pushing changeset produced a conflict on server");
                return Result.Success(sendChangesetResult.getValue());
            }
            else if (sendChangesetResult.getStatus() == ResultStatus.Failure) {
                Timber.tag(TAG).i("Failed to send changeset to server, error: %s", sendChangesetResult.getError().getMessage());
                return Result.Failure(sendChangesetResult.getError());
            }
            else {
                Timber.tag(TAG).i("Unknown send result received %s", sendChangesetResult.getStatus());
                return Result.Failure(new Error("Unknown error occurred"));
            }
        }
        catch (Exception ex){
            Timber.tag(TAG).e(ex,"Failure during pushChangesToServer");
            return Result.Failure(new Error(ex.getMessage()));
        }
        finally {
            if(timing != null) {
                timing.stop();
            }
        }
    }

    /**
     * Publishes a SyncErrorOccurred event and notifies the error listener if one exists
     * @param error the Error to be published
     */
    protected void raiseErrorOccurred(Error error) {
        Timber.tag(TAG).i("%s", error.getMessage());
        EventBus.getDefault().post(new SyncServiceEvent.SyncErrorOccurred(error));
        if(errorListener != null) {
            errorListener.invoke(error);
        }
    }

    /**
     * Sends a sync in progress event so listening parties can be notified of changes while sync progresses
     *
     * @param progress the progress message
     */
    protected void raiseProgressChanged(String progress) {
        Timber.tag(TAG).i("%s", progress);
        SyncServiceEvent.SyncInProgress ev = new SyncServiceEvent.SyncInProgress(progress);
        EventBus.getDefault().postSticky(ev);
        if(progressChangedListener != null) {
            progressChangedListener.invoke(progress);
        }
    }

    /**
     * Sends a SyncCompletedEvent to indicate whether the process completed successfully or not.
     * @param succeeded - indicates whether the sync was successful
     */
    protected void raiseSyncCompletedEvent(boolean succeeded) {
        EventBus.getDefault().postSticky(new SyncServiceEvent.SyncCompleted(DateTime.now(), succeeded));
    }

    /**
     * Finds duplicate items within the collection and passes each duplicate pair to the handler
     * @param collection the collection to remove duplicates for
     * @param duplicateHandler the handler invoked for each duplicate found
     */
    protected <T extends DuplicateCheck> void removeDuplicates(List<T> collection, DuplicateHandler<T> duplicateHandler) {
        List<T> duplicates = new ArrayList<>(collection);
        // Works on a copy, so the caller's list is left as it was. Each match is passed to the
        // handler with the base item first, then removed from both lists so it is neither handled
        // again nor used as a base item. Null entries are skipped.
        for(int i = 0; i < duplicates.size(); i++) {
            T baseItem = duplicates.get(i);
            if(baseItem != null) {
                List<T> potentialMatches = net.zetetic.strip.helpers.Collections.except(duplicates, Collections.singletonList(baseItem));
                for(int j = 0; j < potentialMatches.size(); j++) {
                    T itemB = potentialMatches.get(j);
                    if(itemB != null) {
                        if(itemB.isDuplicateOf(baseItem)) {
                            duplicateHandler.handleDuplicate(baseItem, itemB);
                            potentialMatches.remove(itemB);
                            duplicates.remove(itemB);
                            j--;
                        }
                    }
                }
            }
        }
    }

    /**
     * Performs pre-flight checks to determine whether a sync operation is possible then runs
     * the sync. At completion, a SyncCompleted event is raised indicating
     * whether the operation was successful.
     */
    public void requestSync(SyncConfiguration syncConfiguration) {
        Result<Boolean> prepareResult = Result.Success(true);
        PreflightPayload preflightPayload = null;
        try {
            preflightPayload = preflightCheck(syncConfiguration);
            if(preflightPayload.isSuccess()) {
                Timber.tag(TAG).i("Preflight checks passed");
                // Cancellation is reset only after preflight passes. onCancelSyncEvent drops
                // requests that arrive while no sync is in progress.
                this.setCancelled(false);
                this.setSyncInProgress(true);
                EventBus.getDefault().postSticky(new SyncServiceEvent.SyncStarted(DateTime.now()));
                prepareResult = prepareEnvironmentForSync(preflightPayload.getSyncContext());
                TimingContext timingContext = preflightPayload.getSyncContext().getTimingContext();
                timingContext.end();
                Timber.tag(TAG).i(timingContext.toString());
                if(prepareResult.getStatus() == ResultStatus.Failure) {
                    this.raiseErrorOccurred(prepareResult.getError());
                }
            }
            else {
                Timber.tag(TAG).i("Preflight check failed %s", preflightPayload.getStatus());
            }
        }
        finally {
            this.setSyncInProgress(false);
            // The lock is released only when this context holds it, which covers preflight
            // failures too. If preflightCheck throws, the payload is null, nothing is released and
            // the completion event reports failure before the exception propagates.
            if(preflightPayload != null && preflightPayload.getSyncContext().hasSyncLock()) {
                application.releaseSyncLock();
                Timber.tag(TAG).i("Sync lock released");
            }
            else {
                Timber.tag(TAG).i("Sync lock not released");
            }
            // prepareResult starts as Success, so until prepareEnvironmentForSync has run, the
            // outcome depends only on preflight.
            boolean succeeded = (preflightPayload != null) &&
                    preflightPayload.isSuccess() &&
                    (prepareResult.getStatus() == ResultStatus.Success);

            this.raiseSyncCompletedEvent(succeeded);
            // The flag is reset before the event is raised, so each sync that applied remote
            // changes raises it once.
            if(changesApplied) {
                changesApplied = false;
                EventBus.getDefault().postSticky(new SyncAppliedChangesEvent());
            }
        }
    }


    /**
     * Uploads the changeset output file through the CodebookCloudClient
     * @param syncContext the sync context
     * @return the result of sending the changeset
     */
    protected Result<PushChangesetValue> sendChangesetFromClient(SyncContext syncContext) {
        return client.sendChangeset(
                syncContext.getChangesetOutputFilePath(),
                syncContext.syncConfiguration.getOperation() == SyncOperation.Overwrite,
                syncContext.isFirstSyncAfterRefresh(),
                this::raiseProgressChanged
        );
    }

    /**
     * Sets a CodebookCloudAccountService used as a dependency for the CodebookCloudSyncService
     * @param accountService the account service to assign to the CodebookCloudSyncService
     */
    protected void setAccountService(CodebookCloudAccountService accountService){ this.accountService = accountService; }

    /**
     * Sets the current ApplicationContext for the CodebookCloudSyncService
     * @param application the applicationContext to assign to the CodebookCloudSyncService
     */
    protected void setApplication(ApplicationContext application){ this.application = application; }

    /**
     * Sets whether the sync operation has been cancelled
     * @param isCancelled - the isCancelled value
     */
    protected void setCancelled(boolean isCancelled) {
        this.cancelled = isCancelled;
    }

    /**
     * Sets the current ChangesetsRemotesRepository for the CodebookCloudSyncService
     * @param changesetRemotesRepository the changesetRemotesRepository to assign to the CodebookCloudSyncService
     */
    protected void setChangesetRemotesRepository(ChangesetRemotesRepository changesetRemotesRepository) {
        this.changesetRemotesRepository = changesetRemotesRepository;
    }

    /**
     * Sets the CodebookCloudClient used as a dependency for the CodebookCloudSyncService
     * @param client the codebookCloudClient to assign to the CodebookCloudSyncService
     */
    protected void setClient(CodebookCloudClient client){ this.client = client; }

    /**
     * Sets the DataStore used as a dependency in CodebookCloudSyncService
     * @param dataStore the dataStore to assign to the CodebookCloudSyncService
     */
    protected void setDataStore(DataStore dataStore){ this.mainDataStore = dataStore; }

    /**
     * Sets a FileSystem dependency to be utilized by process methods
     * @param fileSystem the filesystem object to utilize for manipulating files
     */
    protected void setFileSystem(FileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }

    /**
     * Sets the LocalSettingsRepository for setting local settings during processing
     * @param localSettingsRepository the repository holding local settings
     */
    protected void setLocalSettingsRepository(LocalSettingsRepository localSettingsRepository) {
        this.localSettingsRepository = localSettingsRepository;
    }

    /**
     * Assigns a preflight rule factory used as a dependency in CodebookCloudSyncService
     * @param preflightRuleFactory the preflight rule factory to assign to the CodebookCloudSyncService
     */
    protected void setPreflightRuleFactory(PreflightRuleFactory preflightRuleFactory){ this.preflightRuleFactory = preflightRuleFactory; }

    /**
     * Sets indicator for whether sync is in progress
     * @param isInProgress - the value to assign
     */
    protected void setSyncInProgress(boolean isInProgress) {
        this.syncInProgress = isInProgress;
    }

    /**
     * Sets a trace listener used for tracing sync operations
     * @param traceListener - the tracelistener to assign
     */
    protected void setTraceListener(TraceListener traceListener) {
        this.traceListener = traceListener;
    }

    /**
     * Stages local data for transfer to remote
     * Local changes newer than the last synced local csn are copied into the changeset output file.
     *
     * @param syncContext the sync context to utilize
     * @return the number of rows staged
     */
    protected Result<Long> stageLocalChangesForRemote(SyncContext syncContext){
        try {
            mainDataStore.attachSessionTrackingDatabase();
            mainDataStore.executeNonQuery("ATTACH DATABASE ? as ? KEY ?;",
                    new Object[]{
                            syncContext.getChangesetOutputFilePath(),
                            "changeset",
                            syncContext.syncKey.getBlobLiteralSyncKey()});
            // Copies local rows with a csn above the remote's local_csn into the attached output
            // file, skipping csns in localCsnListToIgnore. With an empty list the clause reads NOT
            // IN (), which SQLite accepts and which excludes nothing.
            String sql =
                    String.format(
                            "INSERT INTO %s.changeset_queue(occurred_at, csn, chunk_index, changeset, is_inverted) ",
                            "changeset"
                    ) +
                    String.format(
                            "SELECT occurred_at, csn, chunk_index, changeset, is_inverted FROM %s.changeset_queue ",
                            "local"
                    ) +
                    String.format("WHERE csn > ? AND csn NOT IN (%s);", TextUtils.join(",", localCsnListToIgnore.toArray()));

            // The returned count is the number of rows inserted, not the number of distinct csns.
            long applyResult = mainDataStore.executeNonQuery(sql, new Object[]{ syncContext.changesetRemote.local_csn });

            mainDataStore.detachDatabase("local");
            mainDataStore.detachDatabase("changeset");
            return Result.Success(applyResult);
        }
        catch (Exception ex){
            Timber.tag(TAG).e(ex,"Failure during stageLocalChangesForRemote");
            return Result.Failure(new Error(ex.getMessage()));
        }
    }

    /**
     * Sends the remote csn of the changeset remote to the server
     * @param syncContext the sync context to utilize
     */
    protected void updateRemoteCsn(SyncContext syncContext){
        Result<Boolean> setCsnResult = client.updateRemoteCsn(syncContext.changesetRemote.remote_csn);
        // A failed update is only logged; the sync is still reported as successful.
        if (setCsnResult.getStatus() == ResultStatus.Failure) {
            Timber.tag(TAG).e("Post to /rest/updateRemoteCsn failed: %s", setCsnResult.getError());
        }
    }
}
