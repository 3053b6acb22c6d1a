/*
 * Runs one cloud synchronization as a state machine: onRun starts at Init and feeds each state's
 * result back into run until Done or a stop, then runs any cleanup states not yet visited. The
 * states guard the run with a lock file in Zetetic/Shards, obtain or create the codebook metadata
 * database, download shards newer than the stored remote CSN, stage unsent local changesets in an
 * output database, apply the downloads locally, and upload the new shard and metadata. State is
 * shared through the sync context and through the local, remote and metadata aliases attached to
 * the shared datastore.
 */
package net.zetetic.strip.services.sync.cloud;

import static net.zetetic.strip.services.sync.cloud.CloudSessionSyncState.*;

import android.database.Cursor;
import android.text.TextUtils;

import com.google.common.base.Optional;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.zetetic.strip.R;
import net.zetetic.strip.core.Action;
import net.zetetic.strip.core.ApplicationContext;
import net.zetetic.strip.core.CancellationService;
import net.zetetic.strip.core.Either;
import net.zetetic.strip.core.Error;
import net.zetetic.strip.core.Func;
import net.zetetic.strip.core.Path;
import net.zetetic.strip.core.Supplier;
import net.zetetic.strip.core.TraceListener;
import net.zetetic.strip.core.Unit;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.Collections;
import net.zetetic.strip.helpers.FileHelper;
import net.zetetic.strip.helpers.QueryHelper;
import net.zetetic.strip.migrations.ApplicationMigrationStore;
import net.zetetic.strip.migrations.CodebookMetadataMigrationStore;
import net.zetetic.strip.models.Category;
import net.zetetic.strip.models.DuplicateCheck;
import net.zetetic.strip.models.DuplicateHandler;
import net.zetetic.strip.models.FieldType;
import net.zetetic.strip.models.FileInfo;
import net.zetetic.strip.models.FileSet;
import net.zetetic.strip.models.SyncConfiguration;
import net.zetetic.strip.models.SyncKey;
import net.zetetic.strip.models.SyncOperation;
import net.zetetic.strip.repositories.CategoryRepository;
import net.zetetic.strip.repositories.DataStore;
import net.zetetic.strip.repositories.DefaultDataStore;
import net.zetetic.strip.repositories.FieldTypeRepository;
import net.zetetic.strip.repositories.ZeteticSyncRepository;
import net.zetetic.strip.repositories.mappers.CategoryRowMapper;
import net.zetetic.strip.services.sync.SessionSyncResultCode;
import net.zetetic.strip.services.sync.core.ProgressReporter;
import net.zetetic.strip.services.sync.core.SessionSyncChangesetInfo;
import net.zetetic.strip.services.sync.core.SessionSyncDirectoryLocator;
import net.zetetic.strip.services.sync.core.SessionSyncEvaluator;
import net.zetetic.strip.services.sync.core.SessionSyncProvider;
import net.zetetic.strip.services.sync.core.SessionSyncTrackingInfo;

import timber.log.Timber;

public class CloudSessionSyncEvaluator extends SessionSyncEvaluator<CloudSessionSyncState> {
    public static final String CodebookMetadataFile = "codebook-metadata.db";
    public static final String StripDatabaseFile = "strip.db";

    public static final String SyncLockFilename = "sync.lock";

    public static final String ZeteticDirectory = "Zetetic";
    /**
     * Resolves to Zetetic/Shards. Every shard, the uploaded metadata file and the lock file live
     * under it, and Overwrite deletes and recreates it.
     */
    public static final String RemoteShardsDirectory = String.format("%s/Shards", ZeteticDirectory);

    /**
     * Resolves to Zetetic/Shards/sync.lock. Whether this remote lock exists, and how old it is,
     * decides whether this client may go on.
     */
    public static final String RemoteSyncLockFile = String.format("%s/%s", RemoteShardsDirectory, SyncLockFilename);

    public static final String AnotherClientSyncingTryLater = "Another client is synchronizing, please try again when it completes";
    /**
     * Read from the application's string resources when the class is initialized, so the
     * application instance must already exist when this class is first touched.
     */
    public static final String SyncLockDeletedRestartIfNoClients = CodebookApplication.getInstance().getString(R.string.syncLockDeletedRestartIfNoClients);
    /**
     * Lock age in whole minutes at or above which an existing lock counts as stale rather than
     * held by a live client. GetSyncLockModificationTime compares against it.
     */
    private final int SyncLockThresholdInMinutes = 2;
    private final SessionSyncProvider provider;
    private final CloudSessionSyncContext syncContext;
    private final SessionSyncDirectoryLocator directoryLocator;
    private final SyncConfiguration configuration;

    /**
     * Each state the main loop of onRun hands to run is appended here after it runs. The cleanup
     * in onRun's finally block skips the cleanup states already in this list, so none of them runs
     * twice. Nothing in this class clears the list.
     */
    private final List<CloudSessionSyncState> processedStates = new ArrayList<>();
    /**
     * Set to true only when this client creates the lock or finds an existing one stale.
     * DeleteSyncLock and Cancel remove the remote lock only when this is true and no other client
     * was seen syncing, so a lock held by a live client is left in place.
     */
    private boolean syncLockReleasable = false;
    /**
     * File name, under the application's database directory, of the snapshot that Merge writes in
     * convertLocalDatabaseToChangeset and replays in ApplyChangesets.
     */
    private final String mergeDatabaseFilename = "merge.db";

    // Opens legacy remote databases with SQLCipher 3 settings
    private final SQLiteDatabaseHook sqlcipher3CompatibilityHook = new SQLiteDatabaseHook() {
        @Override
        public void postKey(SQLiteDatabase database) {
            // Set in postKey, after the key has been applied. That is where SQLCipher takes
            // cipher_compatibility, so the legacy file is read with version 3 settings.
            database.execSQL("PRAGMA cipher_compatibility = 3;");
        }

        @Override
        public void preKey(SQLiteDatabase database) {
        }
    };

    /**
     * The context goes both to the base class and to a field typed as CloudSessionSyncContext, so
     * the cloud-specific accessors stay reachable here.
     */
    public CloudSessionSyncEvaluator(
            ApplicationContext applicationContext,
            SessionSyncProvider provider,
            DataStore datastore,
            CloudSessionSyncContext syncContext,
            ProgressReporter progressReporter,
            SessionSyncDirectoryLocator directoryLocator,
            TraceListener tracer,
            SyncConfiguration configuration,
            CancellationService canceller
    ) {
        super(applicationContext, datastore, progressReporter, syncContext, tracer, canceller);
        this.provider = provider;
        this.syncContext = syncContext;
        this.directoryLocator = directoryLocator;
        this.configuration = configuration;
    }

    /**
     * Adapts the base execute to this state machine. The failure callback runs onFailure, which in
     * most states sets a result code, and then yields Cancel. Any failed state therefore passes
     * through Cancel, which releases an owned lock and ends at Done. On success, onSuccess maps
     * the work's value to the next state.
     */
    protected <T> CloudSessionSyncState executeEvent(Supplier<Either<Error, T>> work, Func<T, CloudSessionSyncState> onSuccess, Action onFailure) {
        return execute(work, onSuccess, () -> {
            onFailure.invoke();
            return Cancel;
        });
    }

    /**
     * A missing folder counts as success. If the existence check fails, its error is returned and
     * nothing is deleted. Otherwise the provider's delete result is passed back unchanged.
     */
    private Either<Error, Unit> deleteRemoteShardsDirectoryIfExists() {
        log("Checking to see if remote Shards folder exists");
        Either<Error, Boolean> directoryExists = provider.directoryExists(RemoteShardsDirectory);
        if(directoryExists.errorExists()) {
            return error(directoryExists.getError());
        }
        else if(directoryExists.getValue()) {
            log("Deleting remote Shards folder");
            return provider.deleteDirectory(RemoteShardsDirectory);
        } else {
            return result(Unit.getInstance());
        }
    }

    /**
     * Registers the staged output as a new shard in the attached metadata. First the output file
     * is copied to the remote filename in the sync root, which is the file UploadChangesetOutput
     * later uploads. Its size is recorded, or 0 when the size lookup fails. The row carries the
     * current remote CSN, which GetRemoteSequenceNumber has just set. Any exception is logged and
     * reported as false.
     */
    private boolean insertNewChangesetInfoIntoMetadata() {
        boolean inserted = false;
        try {
            Long size = 0L;
            String changesetFile = Path.combine(this.directoryLocator.getSynchronizationRootDirectoryPath(), this.syncContext.getRemoteFilename());
            this.fileSystem.copyFile(
                    this.directoryLocator.getChangesetsOutputFilenamePath(),
                    changesetFile
            );
            Either<Error, Long> fileSizeInfo = this.fileSystem.getFileSize(changesetFile);
            if(!fileSizeInfo.errorExists()) {
                size = fileSizeInfo.getValue();
            }
            SessionSyncChangesetInfo info = new SessionSyncChangesetInfo(
                    syncContext.getRemoteFilename(),
                    size,
                    syncContext.getRemoteCSN(),
                    "metadata"
            );
            inserted = insertNewChangesetInfoIntoMetadata(this.datastore, info);
        } catch(Exception e) {
            Timber.tag(TAG).e(e, "Failed to insert ChangesetInfo into metadata");
        }
        return inserted;
    }

    /**
     * Snapshots the current local data as a changeset for Merge. A new database is created at
     * temp-strip.db and closed, then attached to the tracked main datastore as migrate.
     * session_diff runs over every session tracking table except tombstone_deletes. Stopping
     * tracking with the merge.db target writes the captured session there, and ApplyChangesets
     * replays it later. An error is returned when no sync key is stored or when any step throws.
     */
    protected Either<Error, Boolean> convertLocalDatabaseToChangeset() {
        Either<Error, Boolean> result;
        File temporary = null;
        try {
            temporary = applicationContext.getDatabasePath("temp-strip.db");
            // Any leftover copy is removed so the migration store builds the schema in a new file
            // instead of reusing earlier content.
            if (temporary.exists()) temporary.delete();
            DataStore temporaryDataStore = new DefaultDataStore(temporary.getAbsolutePath(), applicationContext.getCachedPassword(), new ApplicationMigrationStore(false));
            temporaryDataStore.close();
            // Tracking must start before session_diff runs, or the diff would not be captured in
            // the session that stopSessionTracking writes out below.
            datastore.startSessionTracking();
            String migrateAlias = "migrate";
            // The temporary path and the cached password are bound as parameters. The remote
            // attaches elsewhere in this class format the key literal into the SQL text instead.
            String attachCommand = String.format("ATTACH DATABASE ? as %s KEY ?;", migrateAlias);
            datastore.executeNonQuery(attachCommand, new Object[] {
                    temporary.getAbsolutePath(),
                    applicationContext.getCachedPassword()
            } );

            // tombstone_deletes is removed from the table list, so the Merge snapshot carries only
            // the user tables.
            List<String> tables = Collections.except(Arrays.asList(DefaultDataStore.SessionTrackingTables), java.util.Collections.singletonList("tombstone_deletes"));
            // Builds the argument list with the alias first and every item single-quoted. For
            // tables categories and entries this yields SELECT
            // session_diff('migrate','categories','entries');
            String commandText = String.format("SELECT session_diff(%s);", TextUtils.join(",",
                    Collections.select(Collections.prependItemInArray(migrateAlias, tables.toArray(new String[0])), f -> String.format("'%s'", f))));
            datastore.executeNonQuery(commandText);

            CodebookApplication instance = CodebookApplication.getInstance();
            ZeteticSyncRepository repository = new ZeteticSyncRepository();
            // Without a sync key, tracking is stopped with no output target and the alias is
            // detached. The main datastore is then back to its state before the attach, and an
            // error is reported.
            if(!repository.syncKeyExists()) {
                datastore.stopSessionTracking();
                datastore.executeNonQuery(String.format("DETACH database %s;", migrateAlias));
                result = error(new Error("Sync Key unavailable"));
            } else {
                SyncKey syncKey = repository.getSyncKey();
                File mergeDatabaseFile = instance.getDatabasePath(mergeDatabaseFilename);
                // Describes the merge.db target for the captured session, under alias local and
                // encrypted with the stored sync key. ApplyChangesets opens the same file again by
                // path.
                SessionSyncTrackingInfo trackingInfo = new SessionSyncTrackingInfo(mergeDatabaseFile.getAbsolutePath(), "local", syncKey);
                datastore.stopSessionTracking(trackingInfo);
                String detachCommand = String.format("DETACH database %s;", migrateAlias);
                datastore.executeNonQuery(detachCommand);
                result = result(true);
            }
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Failed to convert local strip.db to changeset");
            result = error(e);
        } finally {
            // Runs on success and on failure alike, so the temporary file never outlives the call.
            // A failed delete is only logged.
            if(temporary != null) {
                try {
                    temporary.delete();
                } catch (Exception e) {
                    Timber.tag(TAG).e(e, "Failed to delete file resource");
                }
            }
        }
        return result;
    }

    /**
     * Empties every user table, plus changeset_remotes and tombstone_deletes, in one transaction.
     * If the transaction fails, nothing is deleted and the method returns false. After it
     * succeeds, every attached database other than main is detached. For cloud sync, the whole
     * local synchronization directory is deleted and recreated empty, which discards earlier
     * downloads and staged output. Exceptions after a successful transaction are logged, but the
     * method still returns true.
     */
    protected boolean deleteAllUserDataAndChangesetQueueItems() {
        boolean deleted = false;
        try {
            log("Deleting all user data and changeset queue data");
            deleted = datastore.usingTransaction(store -> {
                log("Deleting contents from categories");
                store.executeNonQuery("DELETE FROM categories;");
                log("Deleting contents from entries");
                store.executeNonQuery("DELETE FROM entries;");
                log("Deleting contents from fields");
                store.executeNonQuery("DELETE FROM fields;");
                log("Deleting contents from types");
                store.executeNonQuery("DELETE FROM types;");
                log("Deleting contents from tags");
                store.executeNonQuery("DELETE FROM tags;");
                log("Deleting contents from entries_tags");
                store.executeNonQuery("DELETE FROM entries_tags;");
                log("Deleting contents from attachments");
                store.executeNonQuery("DELETE FROM attachments;");
                log("Deleting contents from thumbnails");
                store.executeNonQuery("DELETE FROM thumbnails;");
                log("Deleting contents from binaries");
                store.executeNonQuery("DELETE FROM binaries;");
                log("Deleting contents from changeset_remotes");
                store.executeNonQuery("DELETE FROM changeset_remotes;");
                log("Deleting contents from tombstone_deletes");
                store.executeNonQuery("DELETE FROM tombstone_deletes;");
            });
            if(!deleted) {
                return false;
            }
            for(String database : datastore.getDatabaseList()) {
                if(!"main".equals(database)) {
                    datastore.detachDatabase(database);
                }
            }
            if(syncContext.isCloudSync()) {
                CodebookApplication.getInstance().getFileSystem()
                        .deleteDirectory(CodebookApplication.getInstance().getRootSynchronizationDirectory(), true);
                CodebookApplication.getInstance().createSyncDirectories();
            }
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Failure during delete all user data and changeset queue process");
        }
        return deleted;
    }

    /**
     * Counts the rows staged in the output changeset's changeset_queue. If remote is not attached
     * yet, it is attached from the output path for this query and detached again in finally. A
     * remote that was already attached stays attached. Any failure, such as a missing table, gives
     * absent instead of an exception, and callers treat absent as nothing to upload.
     */
    protected Optional<Long> getCountOfStagedRemoteChangesets() {
        boolean detachRemoteOnCompletion = false;
        try {
            if(!datastore.isDatabaseAttached("remote")) {
                String attachCommand = String.format("ATTACH DATABASE '%s' as %s KEY \"%s\"",
                        directoryLocator.getChangesetsOutputFilenamePath(), "remote", syncContext.getBlobLiteralSyncKey());
                datastore.executeNonQuery(attachCommand);
                detachRemoteOnCompletion = true;
            }
            return Optional.of((Long) datastore.queryScalar(String.format("SELECT count(*) FROM %s.changeset_queue;", "remote")));
        } catch (Exception e) {
            return Optional.absent();
        } finally {
            if(detachRemoteOnCompletion) {
                datastore.detachDatabase("remote");
            }
        }
    }

    /**
     * Turns a legacy strip.db downloaded from the remote into the first shard and a new metadata
     * file, and uploads both to Zetetic/Shards. The file is renamed to strip-remote.db and opened
     * with the SQLCipher 3 hook, and a new temp-strip.db serves as the comparison base. Returns
     * AuthenticationError when either store cannot be opened with the cached password. Returns
     * value false when the rename fails or any later step throws. Returns value true only after
     * both uploads succeed.
     */
    protected Either<SessionSyncResultCode, Boolean> migrateLegacyStripDatabaseToChangeset(String stripDatabasePath) {
        boolean migrated = false;
        try {
            File stripDatabaseFile = new File(stripDatabasePath);
            // The rename below needs the directory to exist. The mkdirs result is only logged.
            if(!stripDatabaseFile.getParentFile().exists()) {
                boolean created = stripDatabaseFile.getParentFile().mkdirs();
                log(String.format("Made parent path:%s status:%s", stripDatabaseFile.getParent(), created));
            }
            File remoteDatabaseFile = new File(stripDatabaseFile.getParent(), "strip-remote.db");
            File temporaryDatabaseFile = new File(stripDatabaseFile.getParent(), "temp-strip.db");
            // Copies left by an earlier attempt are removed so the rename target is free and the
            // comparison base starts from a new file.
            if(remoteDatabaseFile.exists()) {
                remoteDatabaseFile.delete();
            }
            if(temporaryDatabaseFile.exists()) {
                temporaryDatabaseFile.delete();
            }
            Either<Error, Boolean> renamed = fileSystem.renameFile(stripDatabasePath, remoteDatabaseFile.getAbsolutePath());
            // A failed rename, or one that reports false, ends the migration with value false
            // before any database is opened.
            if(renamed.errorExists() || !renamed.getValue()) {
                return Either.value(false);
            }
            if(!remoteDatabaseFile.exists()) {
                return Either.value(false);
            }
            DataStore remoteDataStore;
            try {
                remoteDataStore = new DefaultDataStore(remoteDatabaseFile.getAbsolutePath(), applicationContext.getCachedPassword(),
                        new ApplicationMigrationStore(false), sqlcipher3CompatibilityHook);
                // Opening the database verifies the password
                remoteDataStore.getSchemaManager().getDatabase();
                // Creating and closing this store leaves temp-strip.db built by the migration
                // store. The legacy data is diffed against it below.
                new DefaultDataStore(temporaryDatabaseFile.getAbsolutePath(), applicationContext.getCachedPassword(),
                        new ApplicationMigrationStore(false)).close();
            } catch (Exception e) {
                // A failure to open either store is reported as an authentication error.
                // PerformStripDatabaseMigration turns that into the invalid password message.
                return Either.error(SessionSyncResultCode.AuthenticationError);
            }
            datastore.executeNonQuery(String.format("ATTACH DATABASE ? as %s KEY ?;", "migrate"),
                    new Object[]{temporaryDatabaseFile.getAbsolutePath(), applicationContext.getCachedPassword()});
            // Stub rows for each id in the main database's tombstone_deletes are seeded into the
            // migrate copy, so tombstoned ids take part in the diff against the legacy tables. A
            // type is seeded only when no field in either database still references it, and a
            // category only when no entry does. IFNULL fills created_at with the current time when
            // updated_at is null for types and categories.
            datastore.executeNonQuery(String.format("INSERT INTO %s.types(id, created_at, updated_at) SELECT id, IFNULL(updated_at, DATETIME('now')), updated_at FROM tombstone_deletes WHERE table_name = 'types' AND id NOT IN (SELECT type_id FROM %s.fields) AND id NOT IN (SELECT type_id FROM fields);",
                    "migrate", "migrate"));
            datastore.executeNonQuery(String.format("INSERT INTO %s.fields(id, created_at, updated_at) SELECT id, updated_at, updated_at FROM tombstone_deletes WHERE table_name = 'fields';",
                    "migrate"));
            datastore.executeNonQuery(String.format("INSERT INTO %s.entries(id, created_at, updated_at) SELECT id, updated_at, updated_at FROM tombstone_deletes WHERE table_name = 'entries';",
                    "migrate"));
            datastore.executeNonQuery(String.format("INSERT INTO %s.categories(id, created_at, updated_at) SELECT id, IFNULL(updated_at, DATETIME('now')), updated_at FROM tombstone_deletes WHERE table_name = 'categories' AND id NOT IN (SELECT category_id FROM %s.entries) AND id NOT IN (SELECT category_id FROM entries);",
                    "migrate", "migrate"));
            datastore.executeNonQuery(String.format("INSERT INTO %s.attachments(id, created_at, updated_at) SELECT id, updated_at, updated_at FROM main.tombstone_deletes WHERE table_name = 'attachments';",
                    "migrate"));
            datastore.executeNonQuery(String.format("INSERT INTO %s.binaries(id, created_at, updated_at) SELECT id, updated_at, updated_at FROM main.tombstone_deletes WHERE table_name = 'binaries';",
                    "migrate"));
            datastore.executeNonQuery(String.format("INSERT INTO %s.thumbnails(id, created_at, updated_at) SELECT id, updated_at, updated_at FROM main.tombstone_deletes WHERE table_name = 'thumbnails';",
                    "migrate"));
            // The seeded copy is detached from the main datastore here. It is reattached below on
            // the legacy store's connection, where the diff runs.
            datastore.executeNonQuery(String.format("DETACH DATABASE %s;", "migrate"));

            remoteDataStore.startSessionTracking();
            remoteDataStore.executeNonQuery(String.format("ATTACH DATABASE ? as %s KEY ?;", "migrate"),
                    new Object[]{temporaryDatabaseFile.getAbsolutePath(), applicationContext.getCachedPassword()});
            // Every session tracking table, tombstone_deletes included, is diffed against migrate.
            // The Merge snapshot, by contrast, leaves tombstone_deletes out.
            remoteDataStore.executeNonQuery(String.format("SELECT session_diff(%s);",
                    TextUtils.join(",",
                            Collections.select(Collections.prependItemInArray("migrate", DefaultDataStore.SessionTrackingTables),
                                    table -> String.format("'%s'", table)))));
            // The changeset is written directly to the remote filename in the sync root, which is
            // the name it is uploaded under.
            String changesetPath = Path.combine(directoryLocator.getSynchronizationRootDirectoryPath(),
                    syncContext.getRemoteFilename());
            remoteDataStore.stopSessionTracking(new SessionSyncTrackingInfo(changesetPath, "conversion", applicationContext.getSyncKey()));
            remoteDataStore.executeNonQuery(String.format("DETACH database %s;", "migrate"));
            remoteDataStore.close();

            // Metadata is built only after the shard upload succeeds. The remote and local CSNs
            // are set to 1 just long enough for the shard's changeset_databases row to record
            // max_csn 1. They are reset to 0 before the metadata store is closed.
            if(!provider.uploadFile(changesetPath, RemoteShardsDirectory, null).errorExists()) {
                String codebookMetadataPath = directoryLocator.getCodebookMetadataDirectoryPath();
                Either<Error, Long> fileSize = fileSystem.getFileSize(changesetPath);
                UUID uuid = createCodebookMetadata(codebookMetadataPath, syncContext);
                syncContext.setRemoteUuid(uuid.toString());
                syncContext.setRemoteCSN(1L);
                syncContext.setLocalCSN(1L);
                DataStore metadataDataStore = new DefaultDataStore(codebookMetadataPath,
                        syncContext.getBlobLiteralSyncKey(), new CodebookMetadataMigrationStore(uuid));
                insertNewChangesetInfoIntoMetadata(metadataDataStore,
                        new SessionSyncChangesetInfo(syncContext.getRemoteFilename(), fileSize.getValue().longValue(),
                                syncContext.getRemoteCSN(), ""));
                syncContext.setRemoteCSN(0L);
                syncContext.setLocalCSN(0L);
                metadataDataStore.close();
                // The local metadata copy is deleted only after its upload succeeds, and migrated
                // becomes true only on this path.
                if(!provider.uploadFile(codebookMetadataPath, RemoteShardsDirectory, null).errorExists()) {
                    fileSystem.deleteFile(codebookMetadataPath);
                    migrated = true;
                }
            }
        } catch (Exception e) {
            log(String.format("Error occurred migrating remote strip.db into changeset:%s", e.toString()));
        }
        return Either.value(migrated);
    }

    /**
     * Copies the rows of one captured session, found by csn in local.changeset_queue, into
     * remote.changeset_queue with renumbered CSNs, and can delete them from local. remote is
     * attached from changesetFile, and local through attachSessionTrackingDatabase, only when each
     * is not already attached. Only the attachments made here are detached at the end. Returns
     * false when an exception is caught.
     */
    protected boolean moveCapturedSessionIntoChangesetFile(DataStore store, CloudSessionSyncContext context, long csn,
            String changesetFile, boolean removeFromLocal) {
        boolean moved = true;
        String remoteCountCommandText = String.format("SELECT count(*) FROM %s.changeset_queue;", "remote");
        try {
            boolean detachRemoteOnCompletion = false;
            if(!store.isDatabaseAttached("remote")) {
                store.executeNonQuery(String.format("ATTACH DATABASE '%s' as %s KEY \"%s\"", changesetFile, "remote",
                        context.getBlobLiteralSyncKey()));
                detachRemoteOnCompletion = true;
            }
            boolean detachLocalOnCompletion = false;
            if(!store.isDatabaseAttached("local")) {
                store.attachSessionTrackingDatabase();
                detachLocalOnCompletion = true;
            }
            String localCountCommandText = String.format("SELECT count(*) FROM %s.changeset_queue WHERE csn = ?;", "local");
            long remoteCount = (Long) datastore.queryScalar(remoteCountCommandText);
            long localCount = (Long) store.queryScalar(localCountCommandText, new Object[]{csn});
            log("Remote contains %s changeset rows, moving %s changesets from local to remote", remoteCount, localCount);
            // The new CSN is maxCSN + csn - localCSN + 1. With maxCSN 10, localCSN 4 and a
            // captured csn of 5, the rows land at 10 + 5 - 4 + 1 = 12, above maxCSN.
            store.executeNonQuery(String.format("INSERT INTO %s.changeset_queue(occurred_at, changeset, is_inverted, csn, chunk_index) SELECT occurred_at, changeset, is_inverted, ? + csn - ? + 1, chunk_index FROM %s.changeset_queue WHERE csn = ?",
                    "remote", "local"),
                    new Object[]{context.getMaxCSN(), context.getLocalCSN(), csn});
            // With false, the rows stay in local.changeset_queue. DeleteSeenChanges removes them
            // later, once every remote's local CSN has passed them.
            if(removeFromLocal) {
                store.executeNonQuery(String.format("DELETE FROM %s.changeset_queue WHERE csn = ?;", "local"),
                        new Object[]{csn});
            }
            if(detachRemoteOnCompletion) {
                store.executeNonQuery(String.format("DETACH DATABASE %s;", "remote"));
            }
            if(detachLocalOnCompletion) {
                store.executeNonQuery(String.format("DETACH DATABASE %s;", "local"));
            }
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Error in moveCapturedSessionIntoChangesetFile");
            moved = false;
        }
        return moved;
    }

    /**
     * Runs the query with no parameters. See the overload below for the error handling.
     */
    private <T> T queryScalar(String commandText, final T defaultValue) {
        return queryScalar(commandText, defaultValue, new Object[]{});
    }

    /**
     * Query errors are caught, logged and replaced by defaultValue. Callers still check for a null
     * result.
     */
    private <T> T queryScalar(String commandText, final T defaultValue, Object[] parameters) {
        try {
            return datastore.queryScalar(commandText, parameters);
        } catch(Exception e) {
            log("Query generated error executing %s, error:%s", commandText, e);
            return defaultValue;
        }
    }

    /**
     * Inserts one changeset_databases row with filename, max_csn and size, then updates
     * identifier.max_schema. The alias and separator from changesetInfo prefix the table name. The
     * callers here pass metadata for the attached copy and an empty alias for a store opened
     * directly on the file. The insert runs in its own transaction and the update runs separately,
     * so if the update throws, false is returned after the insert has already committed.
     */
    private boolean insertNewChangesetInfoIntoMetadata(DataStore dataStore, SessionSyncChangesetInfo changesetInfo) {
        boolean inserted = true;
        try {
            log("Inserting changeset into codebook-metadata file:%s max csn:%s file size:%s", changesetInfo.getChangesetFileName(), changesetInfo.getRemoteCSN(), changesetInfo.getChangesetFileSize());
            String commandText = String.format("INSERT INTO %s%schangeset_databases(filename, max_csn, size) VALUES(?, ?, ?);", changesetInfo.getAlias(), changesetInfo.getAliasSeparator());
            dataStore.executeNonQueryInTransaction(commandText, new Object[] {
                    changesetInfo.getChangesetFileName(),
                    changesetInfo.getRemoteCSN(),
                    changesetInfo.getChangesetFileSize()
            });
            dataStore.executeNonQuery("UPDATE identifier SET max_schema = ?;", new Object[] { 31 });
        } catch(Exception e) {
            inserted = false;
            Timber.tag(TAG).e(e, "Failed to insert changeset into into metadata");
        }
        return inserted;
    }
    @Override
    protected void onPrepare() {
        // Computes the key literal once, before the run starts. Every ATTACH of the output, and
        // the first-sync temporary database in ApplyChangesets, read it from the context.
        syncContext.setBlobLiteralSyncKey(formatBlobLiteralKey(applicationContext.getSyncKey()));
    }

    @Override
    protected SessionSyncResultCode onRun() {
        try {
            CloudSessionSyncState nextState = Init;
            datastore.stopSessionTracking();
            while(nextState != Done && !isStopped()) {
                CloudSessionSyncState processedState = nextState;
                nextState = run(processedState);
                processedStates.add(processedState);
            }
            if (isStopped()) {
                String text = CodebookApplication.getInstance().getCurrentSyncOperation().toString().toLowerCase();
                reporter.raiseProgressUpdate(String.format(getString(R.string.sessionSyncAbortedWithCancellationToken), text));
            }
            return syncContext.getResultCode();
        } finally {
            try {
                final CloudSessionSyncState[] statesToRunOnException = {
                        DeleteSyncLock,
                        DetachDatabases,
                        DeleteLocalChangesetDatabases,
                        DeleteLocalCodebookMetadata
                };
                reporter.setDisabled();
                Collections.map(statesToRunOnException, state -> {
                    if (!processedStates.contains(state)) {
                        run(state);
                    }
                });
            } catch (Exception e) {
                log(TAG, String.format("Failure during cloud sync cleanup. Error:%s", e));
            }
        }
    }

    private void reportSyncNotificationError(String message) {
        this.reporter.raiseError(message);
    }

    /**
     * Upserts this remote's row in changeset_remotes, keyed by UUID. An existing row has its name,
     * identifier, remote_csn and timestamp updated; otherwise a new row is inserted. Each
     * parameter array is ordered to match its statement, with uuid last for UPDATE and third for
     * INSERT. A failed count query counts as 0 and leads to INSERT.
     */
    private void storeRemoteCSN() {
        Long countOfExistingRemoteReferences = queryScalar("SELECT COUNT(*) from changeset_remotes WHERE uuid = ?;", 0L, new Object[]{syncContext.getRemoteUuid()});
        String dateStamp = clock.getCurrentDateStamp();
        String remoteUpdateCommandText = countOfExistingRemoteReferences > 0
                ? "UPDATE changeset_remotes SET name = ?, identifier = ?, remote_csn = ?, updated_at = ? WHERE uuid = ?"
                : "INSERT INTO changeset_remotes (name, identifier, uuid, remote_csn, updated_at) VALUES(?, ?, ?, ?, ?);";
        Object[] parameters = countOfExistingRemoteReferences > 0
                ? new Object[] {
                provider.getName(),
                provider.getIdentifierName(),
                syncContext.getRemoteCSN(),
                dateStamp,
                syncContext.getRemoteUuid()
        }
                : new Object[] {
                provider.getName(),
                provider.getIdentifierName(),
                syncContext.getRemoteUuid(),
                syncContext.getRemoteCSN(),
                dateStamp
        };

        this.datastore.executeNonQueryInTransaction(remoteUpdateCommandText, parameters);
    }

    /**
     * Runs one state and returns the next. Each case passes executeEvent its work, a mapping from
     * the work's value to the next state, and a failure action. currentState is set first so the
     * base class knows which state is running. The operation is read once here, although the Init
     * work reads it again from configuration.
     */
    public CloudSessionSyncState run(CloudSessionSyncState state) {
        CloudSessionSyncState nextState = Cancel;
        final SyncOperation operation = configuration.getOperation();
        log("Execute event for state:%s from in %s", state, TAG);
        currentState = state;
        switch(state) {
            case Init:
                String actionText = getString(R.string.actionSync);
                String operationText = operation != SyncOperation.Sync
                        ? operation.toString()
                        : actionText;
                reporter.raiseProgressUpdate(5, String.format(getString(R.string.startOperation), operationText));
                // Merge first snapshots local data to merge.db, because the deletion that follows
                // empties the tables; if the snapshot fails, nothing is deleted. Merge and Restore
                // then empty the user data and queues, and Restore on cloud sync also deletes the
                // local changesets file. Overwrite instead forgets every known remote, deletes the
                // local changesets file and, on cloud sync, deletes and recreates the remote
                // Shards folder. A false result leads to Cancel and true leads to CheckDirectory.
                nextState = executeEvent(() -> {
                            final SyncOperation evaluatedOperation = this.configuration.getOperation();
                            if(evaluatedOperation == SyncOperation.Merge) {
                                Either<Error, Boolean> converted = convertLocalDatabaseToChangeset();
                                if (converted.errorExists() ||
                                        (converted.hasValue() && !converted.getValue())) {
                                    setDetailedErrorMessage(this.getString(R.string.replayDbError));
                                    return result(false);
                                }
                            }

                            if (this.configuration.getOperation() == SyncOperation.Merge ||
                                    this.configuration.getOperation() == SyncOperation.Restore) {
                                // Tracking is stopped before the bulk deletes, so they are not
                                // captured into a session.
                                this.datastore.stopSessionTracking();
                                boolean deleted = deleteAllUserDataAndChangesetQueueItems();
                                if (!deleted) {
                                    setDetailedErrorMessage(this.getString(R.string.dbDeleteChangeSetError));
                                    return result(false);
                                }
                                if (this.configuration.getOperation() == SyncOperation.Restore && this.syncContext.isCloudSync()) {
                                    Either<Error, Boolean> changesetExists = applicationContext.getFileSystem().fileExists(applicationContext.getChangesetsFilename());
                                    if (changesetExists.hasValue() && changesetExists.getValue()) {
                                        log("Delete changesets.db");
                                        applicationContext.getFileSystem().deleteFile(applicationContext.getChangesetsFilename());
                                    }
                                }
                            }

                            if (this.configuration.getOperation() == SyncOperation.Overwrite) {
                                boolean deleted = deleteAllChangesetRemotes();
                                if (!deleted) {
                                    setDetailedErrorMessage(this.getString(R.string.dbDeleteMetaError));
                                    return result(false);
                                }

                                Either<Error, Boolean> changesetExists = applicationContext.getFileSystem().fileExists(applicationContext.getChangesetsFilename());
                                if (changesetExists.hasValue() && changesetExists.getValue()) {
                                    log("Delete changesets.db");
                                    applicationContext.getFileSystem().deleteFile(applicationContext.getChangesetsFilename());
                                }

                                if (this.syncContext.isCloudSync()) {
                                    log("Deleting remote Shards folder");
                                    Either<Error, Unit> deleted1 = this.deleteRemoteShardsDirectoryIfExists();
                                    if (deleted1.errorExists()) {
                                        this.syncContext.setResultCode(SessionSyncResultCode.DeleteDirectoryError);
                                        this.setDetailedErrorMessage(this.getString(R.string.deleteRemoteDirFailed));
                                        return result(false);
                                    }

                                    log("Creating remote Shards folder");
                                    Either<Error, Unit> created1 = this.provider.createDirectory(RemoteShardsDirectory);
                                    if (created1.errorExists()) {
                                        this.syncContext.setResultCode(SessionSyncResultCode.CreateDirectoryError);
                                        return result(false);
                                    }
                                }
                            }
                            return result(true);
                        },
                        res -> res ? CheckDirectory : Cancel,

                        () -> {});
                break;
            case CheckDirectory:
                nextState = executeEvent(() -> {
                            reporter.raiseProgressUpdate(10, getString(R.string.checkSyncDir), new Object[] {});
                            return provider.directoryExists(RemoteShardsDirectory);
                        },
                        res -> {
                            // A missing Shards folder marks first-time setup. That flag later lets
                            // PerformStripDatabaseMigration look for a legacy strip.db.
                            syncContext.setRemoteFirstTimeSetup(!res);
                            return res
                                    ? CheckSyncLockExists
                                    : CreateDirectory;
                        },
                        () -> setResultCode(SessionSyncResultCode.SyncLockError));
                break;
            case CreateDirectory:
                nextState = executeEvent(() -> provider.createDirectory(RemoteShardsDirectory),
                        r -> CheckSyncLockExists,
                        () -> {
                            setResultCode(SessionSyncResultCode.CreateDirectoryError);
                            setDetailedErrorMessage(getString(R.string.notCreateDirError));
                        });
                break;
            case CheckSyncLockExists:
                nextState = executeEvent(() -> {
                            reporter.raiseProgressUpdate(15, getString(R.string.checkSyncLock), new Object[] {});
                            return provider.fileExists(RemoteSyncLockFile);
                        },
                        res -> res
                            ? GetSyncLockModificationTime
                            : CreateSyncLock,
                        () -> setResultCode(SessionSyncResultCode.SyncLockError));
                break;
            case GetSyncLockModificationTime:
                // Classifies each modification time of the lock by age. An age of 2 minutes or
                // more marks the lock stale and makes it releasable by this client; anything
                // younger means another client is syncing. A lock written 3 minutes ago gives 3,
                // which is at least 2, so it is stale. One written 90 seconds ago truncates to 1
                // minute and counts as another client. A live client wins over staleness and leads
                // to Cancel. A stale lock leads to DeleteSyncLock, which removes it, and the run
                // then goes through the final states to Done without syncing, after a message asks
                // the user to restart. An empty list also leads to Cancel.
                nextState = executeEvent(() -> {
                    Either<Error, List<Date>> getLastModifiedTimeResult = provider.getLastModifiedTime(RemoteSyncLockFile);
                    for(Date date : getLastModifiedTimeResult.getValue()) {
                        long difference = clock.getCurrentDate().getTime() - date.getTime();
                        long differenceInMinutes = TimeUnit.MINUTES.convert(difference, TimeUnit.MILLISECONDS);
                        if(differenceInMinutes >= SyncLockThresholdInMinutes) {
                            syncContext.setStaleSyncLockFilesPresent(true);
                            syncLockReleasable = true;
                            continue;
                        }
                        syncContext.setAnotherClientSyncing(true);
                    }

                    if(syncContext.isAnotherClientSyncing()) {
                        reportSyncNotificationError(AnotherClientSyncingTryLater);
                        return result(Unit.getInstance());
                    }
                    if(syncContext.isStaleSyncLockFilesPresent()) {
                        reportSyncNotificationError(SyncLockDeletedRestartIfNoClients);
                        return result(Unit.getInstance());
                    }
                    return result(Unit.getInstance());
                },
                unit -> {
                    if(syncContext.isAnotherClientSyncing()) {
                        return Cancel;
                    }
                    if(syncContext.isStaleSyncLockFilesPresent()) {
                        return DeleteSyncLock;
                    }
                    return Cancel;
                },
                () -> setResultCode(SessionSyncResultCode.SyncLockError));
                break;
            case CreateSyncLock:
                // The lock is marked releasable before the upload, so a failure partway through
                // still lets Cancel try to remove it. A local sync.lock is created in the sync
                // root, uploaded into Shards and then deleted locally.
                nextState = executeEvent(() -> {
                            syncLockReleasable = true;
                            reporter.raiseProgressUpdate(20, getString(R.string.createSyncLock), new Object[] {});
                            String syncLockFilePath = Path.combine(applicationContext.getRootSynchronizationDirectory(), CloudSessionSyncEvaluator.SyncLockFilename);
                            return fileSystem.createFile(syncLockFilePath)
                                    .andThen(nothing -> provider.uploadFile(syncLockFilePath, RemoteShardsDirectory, null))
                                    .andThen(nothing -> fileSystem.deleteFile(syncLockFilePath));
                        },
                        res -> PerformStripDatabaseMigration,
                        () -> setResultCode(SessionSyncResultCode.SyncLockError));
                break;
            case PerformStripDatabaseMigration:
                nextState = executeEvent(() -> {
                    // Runs only for cloud sync when CheckDirectory found no Shards folder. If
                    // Zetetic/strip.db exists, it is downloaded and converted into the first
                    // shard. On failure, the Shards folder is deleted and the result is false,
                    // which maps to Done and leaves cleanup to onRun's finally block. On success,
                    // the run is marked as the first sync with this remote and the legacy file is
                    // queued for deletion at DeleteRemoteStripDatabase.
                    if(syncContext.isCloudSync() && syncContext.isRemoteFirstTimeSetup()) {
                        String remoteStripDatabasePath = Path.combine(ZeteticDirectory, StripDatabaseFile);
                        Either<Error, Boolean> fileExists = provider.fileExists(remoteStripDatabasePath);
                        if (fileExists.errorExists()) {
                            setResultCode(SessionSyncResultCode.ErrorGenerateShardFromLegacyFailed);
                            return result(Boolean.FALSE);
                        }

                        if (fileExists.getValue()) {
                            Either<Error, Unit> downloadStripDatabaseResult = provider.downloadFile(remoteStripDatabasePath, directoryLocator.getSynchronizationRootDirectoryPath(), null);
                            if (downloadStripDatabaseResult.errorExists()) {
                                setResultCode(SessionSyncResultCode.FileDownloadError);
                                return result(Boolean.FALSE);
                            }

                            final String downloadedFile = Path.combine(directoryLocator.getSynchronizationRootDirectoryPath(), StripDatabaseFile);
                            reporter.raiseProgressUpdate(15, getString(R.string.creatingChangesetFromStripDatabase), new Object[]{});
                            Either<SessionSyncResultCode, Boolean> migrationResult = migrateLegacyStripDatabaseToChangeset(downloadedFile);
                            if (migrationResult.errorExists() || !migrationResult.getValue()) {
                                if (migrationResult.errorExists() && migrationResult.getError() == SessionSyncResultCode.AuthenticationError) {
                                    setDetailedErrorMessage(getString(R.string.invalidPassword));
                                }

                                // Delete remote Shards folder
                                provider.deleteDirectory(RemoteShardsDirectory);
                                setResultCode(SessionSyncResultCode.ErrorGenerateShardFromLegacyFailed);
                                return result(Boolean.FALSE);
                            }

                            syncContext.setRemoteFirstTimeSetup(true);
                            syncContext.setFirstSyncWithThisRemote(true);
                            syncContext.setDeleteRemoteStripDatabase(true);
                            return result(Boolean.TRUE);
                        }
                    }
                    return result(Boolean.TRUE);
                },
                        res -> res ? CheckForCodebookMetadata : Done,
                        () -> setResultCode(SessionSyncResultCode.SyncLockError));
                break;
            case CheckForCodebookMetadata:
                reporter.raiseProgressUpdate(25, String.format(getString(R.string.downloadMetaDataCheck), provider.getName()));
                nextState = executeEvent(() -> provider.fileExists(directoryLocator.getCodebookMetadataRemoteStoragePath()),
                        remoteExists -> {
                             // Restore needs existing remote metadata, so its absence cancels the
                             // run. Other operations create new metadata instead.
                             if (!remoteExists && operation == SyncOperation.Restore) {
                                setResultCode(SessionSyncResultCode.DownloadMetaError);
                                setDetailedErrorMessage(getString(R.string.metaDataNotFoundOnRemote));
                                return Cancel;
                            }

                            return remoteExists
                                    ? DownloadCodebookMetadata
                                    : CreateCodebookMetadata;
                        },
                        () -> setResultCode(SessionSyncResultCode.DownloadMetaError));
                break;
            case DownloadCodebookMetadata:
                nextState = executeEvent(() -> {
                                    Either<Error, Unit> result = provider.downloadFile(
                                            directoryLocator.getCodebookMetadataRemoteStoragePath(),
                                            directoryLocator.getSynchronizationRootDirectoryPath(),
                                            null);
                                    if (result.errorExists()) {
                                        setDetailedErrorMessage(getString(R.string.notDownloadMetaError));
                                        setResultCode(SessionSyncResultCode.DownloadMetaError);
                                    }
                                    return result;
                                },
                        resultUnit -> AttachCodebookMetadata,
                        () -> setResultCode(SessionSyncResultCode.DownloadMetaError));
                break;
            case CreateCodebookMetadata:
                nextState = executeEvent(() -> {
                            // The created flag later makes GetMaxCSNFromCodebookMetadata use 0,
                            // and switches the local copy in UpdateRemote from > to >= localCSN.
                            UUID uuid = createCodebookMetadata(directoryLocator.getCodebookMetadataDirectoryPath(), syncContext);
                            syncContext.setCreatedCodebookMetadata(true);
                            return result(uuid);
                        },
                        id -> {
                            syncContext.setRemoteUuid(id.toString());
                            return AttachCodebookMetadata;
                        },
                        () -> setResultCode(SessionSyncResultCode.CreateMetaError));
                break;
            case AttachCodebookMetadata:
                // The attach result, an Either of a result code or a UUID, is wrapped in a
                // successful result so errors are handled in the mapping. Any error sets the
                // result code and goes straight to Done without passing Cancel, so the lock is
                // released by DeleteSyncLock in onRun's finally block. On success, the run counts
                // as a first sync with this remote when changeset_remotes has no row for its UUID.
                nextState = executeEvent(() -> result(attachCodebookMetadata(directoryLocator.getCodebookMetadataDirectoryPath(), applicationContext, datastore, syncContext)),
                        res -> {
                            if (res.errorExists()) {
                                setResultCode(res.getError());
                                if (res.getError() == SessionSyncResultCode.AuthenticationError) {
                                    setDetailedErrorMessage(getString(R.string.metaDataNotReadable));
                                }
                                else if(res.getError() == SessionSyncResultCode.NoUuidError) {
                                    setDetailedErrorMessage(getString(R.string.uuidError));
                                }
                                return Done;
                            }

                            syncContext.setRemoteUuid(res.getValue());
                            if (syncContext.isCloudSync()) {
                                String commandText = "SELECT count(*) FROM changeset_remotes WHERE uuid = ?;";
                                Cursor countOfKeys = datastore.executeQuery(commandText, new Object[] {res.getValue()});
                                int uuidKeyCount = QueryHelper.getIntFrom(countOfKeys, 0);
                                syncContext.setFirstSyncWithThisRemote(uuidKeyCount == 0);
                            }

                            return GetMaxCSNFromCodebookMetadata;
                        },
                        () -> setResultCode(SessionSyncResultCode.NoUuidError));
                break;
            case GetMaxCSNFromCodebookMetadata:
                // Reads the max_csn of the most recently inserted changeset_databases row, found
                // through sqlite_sequence, rather than the largest max_csn in the table.
                nextState = executeEvent(() -> {
                    final boolean createdCodebookMetadata = syncContext.getCreatedCodebookMetadata();
                    // Freshly created metadata has no changeset_databases rows to read, so 0 is
                    // used directly. Downloaded metadata with no shard yet gives no row, also 0.
                    final Long value = createdCodebookMetadata
                            ? Long.valueOf(0L)
                            : queryScalar(String.format("SELECT max_csn FROM %s.changeset_databases  WHERE id = (SELECT seq from %s.sqlite_sequence WHERE name = 'changeset_databases');", "metadata", "metadata"), 0L);
                    return result(value != null ? value : 0L);
                },
                        value -> {
                            syncContext.setMaxCSN((long)value);
                            return GetRemoteCSN;
                        },

                        () -> {});
                break;
            case GetRemoteCSN:
                nextState = executeEvent(() -> {
                    // Reads the remote CSN that StoreRemoteCSN saved for this UUID at the end of
                    // an earlier run. A missing row, a null or a query failure all give 0.
                    Long remoteCSN = queryScalar("SELECT ifnull(remote_csn, 0) FROM changeset_remotes WHERE uuid = ?;", 0L, new Object[]{syncContext.getRemoteUuid()});
                    return result(remoteCSN != null ? remoteCSN : 0L);
                },
                        value -> {
                            syncContext.setRemoteCSN((long)value);
                            return GetLocalCSN;
                        },

                        () -> setResultCode(SessionSyncResultCode.NoRemoteCSNError));
                break;
            case GetLocalCSN:
                nextState = executeEvent(() -> {
                    // Reads the local CSN that IncrementLocalCSN saved for this UUID. A missing
                    // row, a null or a query failure all give 0. UpdateRemote uses it to choose
                    // which local rows to stage.
                    Long localCSN = queryScalar("SELECT ifnull(local_csn, 0) FROM changeset_remotes WHERE uuid = ?;", 0L, new Object[]{syncContext.getRemoteUuid()});
                    return result(localCSN != null ? localCSN : 0L);
                },
                        value -> {
                            syncContext.setLocalCSN((long)value);
                            return DetermineFilesToDownload;
                        },
                        () -> {});
                break;
            case DetermineFilesToDownload:
                // Selects the shards listed in the metadata whose max_csn is above the stored
                // remote CSN, in ascending order so they apply oldest first. With remote CSN 0 the
                // test becomes >=, so a shard recorded with max_csn 0 is taken too. With remote
                // CSN 7, a shard with max_csn 7 is skipped and one with 8 is taken. A missing
                // column aborts with an error. The total size is then checked against usable
                // space: 300 bytes of shards against 200 bytes free fails with a detailed message,
                // and a failed space lookup is also an error.
                nextState = executeEvent(() -> {
                    FileSet files = new FileSet();
                    String notifier = syncContext.getRemoteCSN() == 0
                            ? ">="
                            : ">";
                    String message = operation == SyncOperation.Overwrite
                            ? String.format(getString(R.string.checkMetaDataToDownload), provider.getName())
                            : String.format(getString(R.string.downloadZeteticChangesets), provider.getName());
                    reporter.raiseProgressUpdate(35, message);
                    log(String.format("DetermineFilesToDownload listing files to download from remote where max_csn %s %s", notifier, syncContext.getRemoteCSN()));
                    String commandText = String.format("SELECT filename, size FROM %s.changeset_databases WHERE max_csn %s ? ORDER BY max_csn ASC;", "metadata", notifier);
                    try (Cursor cursor = this.datastore.executeQuery(commandText, new Object[]{syncContext.getRemoteCSN()})) {
                        while (cursor != null && cursor.moveToNext()) {
                            int filenameIdx = cursor.getColumnIndex("filename");
                            if (filenameIdx > -1) {
                                String file = cursor.getString(filenameIdx);
                                int sizeIdx = cursor.getColumnIndex("size");
                                if (sizeIdx > -1) {
                                    long size = cursor.getLong(sizeIdx);
                                    files.addFile(new FileInfo(file, size));
                                    log(String.format("DetermineFilesToDownload identified %s to download from remote", file));
                                } else {
                                    return error(new Error("Missing 'size' column in result set"));
                                }
                            } else {
                                return error(new Error("Missing 'filename' column in result set"));
                            }
                        }
                    }

                    // Determine if we have enough space to download the files
                    if(files.getTotalFileSize() > 0) {
                        Either<Error, Long> getUsableSpaceResult = fileSystem.getUsableSpace();
                        if(getUsableSpaceResult.hasValue() && getUsableSpaceResult.getValue() < files.getTotalFileSize()) {
                            String errorMessage = String.format(getString(R.string.insufficientSpaceViaExceedFileLimit), FileHelper.getFileLengthAsString(getUsableSpaceResult.getValue()), FileHelper.getFileLengthAsString(files.getTotalFileSize()));
                            setDetailedErrorMessage(errorMessage);
                            return error(new Error(errorMessage));
                        } else if(getUsableSpaceResult.errorExists()) {
                            return error(getUsableSpaceResult.getError());
                        }
                    }

                    return result(files);
                },
                        value -> {
                            syncContext.setChangesetFiles(value);
                            return DownloadFiles;
                        },

                        () -> setResultCode(SessionSyncResultCode.FileDownloadListError));
                break;
            case DownloadFiles:
                // Downloads the files one at a time from Zetetic/Shards into the sync root. The
                // running total adds each finished file's listed size, so progress covers the
                // whole set: with files of 100 and 50 bytes, progress 20 inside the second file
                // reads 120 of 150. The first failed download stops the loop and returns its
                // error, which leads to Cancel, and later files are not tried.
                nextState = executeEvent(() -> {
                    if(syncContext.getChangesetFiles() != null && syncContext.getChangesetFiles().size() > 0) {
                        reporter.raiseProgressUpdate(40, getString(R.string.downloadingChangesetFiles), new Object[]{});
                    }

                    if(syncContext.getChangesetFiles() != null) {
                        AtomicLong downloadProgressMultiplier = new AtomicLong(0);
                        long totalChangesetFileSize = syncContext.getChangesetFiles().getTotalFileSize();
                        for (FileInfo info : syncContext.getChangesetFiles()) {
                            String remote = Path.combine(ZeteticDirectory, "Shards", info.getFilename());
                            log(String.format("Downloading '%s'", remote));
                            Either<Error, Unit> result = provider.downloadFile(remote, directoryLocator.getSynchronizationRootDirectoryPath(), pr -> {
                                String message = String.format("Downloading %s of %s",
                                        FileHelper.getFileLengthAsString(downloadProgressMultiplier.get() + pr),
                                        FileHelper.getFileLengthAsString(totalChangesetFileSize));
                                reporter.raiseProgressUpdate(40,message);
                            });

                            downloadProgressMultiplier.getAndAdd(info.getFilesize());
                            if (result.errorExists()) {
                                setDetailedErrorMessage(String.format(getString(R.string.errorDownloadingChangeset), info.getFilename()));
                                syncContext.setResultCode(SessionSyncResultCode.FileDownloadError);
                                return result;
                            }
                        }
                    }
        return result(Unit.getInstance());
                },

                        value -> UpdateRemote,
                        () -> setResultCode(SessionSyncResultCode.FileDownloadError));
                break;
            case UpdateRemote:
                // Prepares the output changeset database that becomes the new shard, and stages
                // unsent local changes in it. The local tracking database is attached under local,
                // and the output is attached as remote. Unless this is the first sync with the
                // remote, local rows with csn above localCSN are copied across, renumbered with
                // the same formula as moveCapturedSessionIntoChangesetFile: maxCSN 10, localCSN 4
                // and csn 5 becomes 12. Tracking is then started for the changes applied next. The
                // returned count is ignored by the next state.
                nextState = executeEvent(() -> {
                    if(operation != SyncOperation.Restore) {
                        reporter.raiseProgressUpdate(45, this.getString(R.string.replayBeginWithCSN), new Object[]{});
                    }
                    String changesetsOutputFile = directoryLocator.getChangesetsOutputFilenamePath();
                    this.createChangesetsOutput(changesetsOutputFile, syncContext.getBlobLiteralSyncKey()).close();

                    Either<Error, Boolean> changesetExists = fileSystem.fileExists(directoryLocator.getChangesetsFilenamePath());
                    // When the changesets file does not exist, tracking is stopped and restarted.
                    // When it exists and local is not attached, it is attached under local with
                    // the sync key.
                    if(!changesetExists.errorExists() && !changesetExists.getValue()) {
                        datastore.stopSessionTracking();
                        datastore.startSessionTracking();
                    }
                    else if(!datastore.isDatabaseAttached("local")) {
                        SessionSyncTrackingInfo localSessionTrackingInfo = new SessionSyncTrackingInfo(
                                directoryLocator.getChangesetsFilenamePath(), "local", applicationContext.getSyncKey()
                        );
                        if(!datastore.attachSessionTrackingDatabase(localSessionTrackingInfo)) {
                            return error(new Error("Unable to attach session tracking database"));
                        }
                    }

                    if (!datastore.isDatabaseAttached("local")) {
                        String localChangeSetDb = applicationContext.getChangesetsFilename();
                        SessionSyncTrackingInfo localSessionTrackingInfo = new SessionSyncTrackingInfo(
                                directoryLocator.getChangesetsFilenamePath(), "local", applicationContext.getSyncKey()
                        );
                        if(!datastore.attachSessionTrackingDatabase(localSessionTrackingInfo)) {
                            return error(new Error("Unable to attach session tracking database"));
                        }
                    }

                    createChangesetsOutput(changesetsOutputFile, syncContext.getBlobLiteralSyncKey()).close();


                    String attachCommand = String.format("ATTACH DATABASE '%s' as %s KEY \"%s\"", changesetsOutputFile, "remote", syncContext.getBlobLiteralSyncKey());
                    String sequenceQueryCommandText = String.format("SELECT max_csn FROM %s.changeset_databases WHERE id = (SELECT seq from %s.sqlite_sequence WHERE name = 'changeset_databases');", "metadata", "metadata");
                    String insertCommandText = String.format("INSERT INTO %s.changeset_queue(id, occurred_at, changeset) VALUES (?,?,?);", "remote");
                    String deleteCommandText = String.format("DELETE FROM %s.changeset_queue WHERE id = ?;", "remote");

                    datastore.executeNonQuery(attachCommand);

                    Long expectedChangesetsofDiffFromLocal = 0L;
                    if(!syncContext.isFirstSyncWithThisRemote()) {
                        // When the metadata was created in this run, both the count and the copy
                        // use >= instead of >, so rows at exactly localCSN are included.
                        String countOfAvailableLocalDiffCommandText = String.format("SELECT COUNT(*) FROM %s.changeset_queue WHERE id %s ?", "local", (syncContext.getCreatedCodebookMetadata() ? ">=" : ">"));
                        String copyLocalDiffToRemoteCommandText = String.format("INSERT INTO %s.changeset_queue(occurred_at, changeset, is_inverted, csn, chunk_index)  SELECT occurred_at, changeset, is_inverted, ? + csn - ? + 1,  chunk_index FROM %s.changeset_queue  WHERE csn %s ?;", "remote", "local", (syncContext.getCreatedCodebookMetadata() ? ">=" : ">"));
                        expectedChangesetsofDiffFromLocal = datastore.queryScalar(countOfAvailableLocalDiffCommandText, new Object[]{syncContext.getLocalCSN()});
                        log("Transferring %s changeset(s) from %s to %s", expectedChangesetsofDiffFromLocal, "local", "remote");
                        Long affectedRows = datastore.executeNonQuery(copyLocalDiffToRemoteCommandText, new Object[]{syncContext.getMaxCSN(), syncContext.getLocalCSN(), syncContext.getLocalCSN()});
                        Timber.tag(TAG).i("Transferred %s changes to remote changeset_queue", affectedRows);
                    }

                    datastore.startSessionTracking();
                    return result(expectedChangesetsofDiffFromLocal);
                },
                        value -> ApplyChangesets,
                        () -> setResultCode(SessionSyncResultCode.ReplayDbError));
                break;
            case ApplyChangesets:
                // Applies every downloaded shard to the local database while the datastore is in
                // applying mode, then stages in the output whatever the remote still needs. On a
                // first sync with this remote, a temporary database is created, and for Sync and
                // Overwrite each shard is also applied to it, so it holds only remote data. Merge
                // then replays merge.db over the result. Duplicate categories and field types are
                // merged, tombstoned rows are purged, and on a first Sync or Overwrite a diff
                // against the temporary database is moved into the output. Any failure returns an
                // error.
                nextState = executeEvent(() -> {
                            // Apply downloaded changeset data to the local database
                            if(operation != SyncOperation.Overwrite) {
                                reporter.raiseProgressUpdate(55, getString(R.string.applyChangesetsToLocalDatabase), new Object[] {});
                            }

                            DataStore temporaryDatabase = null;
                            try {
                                datastore.startApplyingChangesets();
                                boolean isFirstSync = syncContext.isFirstSyncWithThisRemote();
                                long applyResult = 0L;
                                File temporaryDatabaseFile = applicationContext.getDatabasePath("strip-temp.db");
                                // Any leftover strip-temp.db is removed so the temporary copy
                                // starts from a new file, keyed with the blob literal.
                                if(isFirstSync) {
                                    if (temporaryDatabaseFile.exists()) temporaryDatabaseFile.delete();
                                    temporaryDatabase = new DefaultDataStore(temporaryDatabaseFile.getAbsolutePath(), syncContext.getBlobLiteralSyncKey(), new ApplicationMigrationStore(false));
                                    temporaryDatabase.startSessionTracking();
                                }

                                Optional<Long> stopTrackingResult;
                                for (FileInfo info : syncContext.getChangesetFiles()) {
                                    String changeSetFilePath = Path.combine(directoryLocator.getSynchronizationRootDirectoryPath(), info.getFilename());
                                    traceListener.trace(TAG, String.format("Applying changeset:%s", info.getFilename()));
                                    int fileIdx = syncContext.getChangesetFiles().position(info) + 1;
                                    int fileCount = syncContext.getChangesetFiles().size();
                                    String applyingChangesetMessage;
                                    // With one file the plain message is shown. With 3 files, the
                                    // second reads 2 of 3, since position counts from zero and 1
                                    // is added.
                                    if(fileCount == 1) {
                                        applyingChangesetMessage = getString(R.string.applyingChangeset);
                                    } else {
                                        applyingChangesetMessage = String.format(getString(R.string.applyingChangesetXofY), fileIdx, fileCount);
                                    }

                                    reporter.raiseProgressUpdate(55, applyingChangesetMessage);
                                    Either<Error, Long> applyChangesetsResult = applyChangeset(changeSetFilePath, syncContext);
                                    if(applyChangesetsResult.errorExists()) {
                                        return error(applyChangesetsResult.getError());
                                    }

                                    applyResult += applyChangesetsResult.getValue();

                                    if((isFirstSync && operation == SyncOperation.Sync)
                                            || operation == SyncOperation.Overwrite) {
                                        traceListener.trace(TAG, String.format("Applying changeset to temp database due to first sync with remote:%s", info));
                                        // The temporary copy is applied with Optional.absent as
                                        // the conflict argument, unlike the merge.db replay below,
                                        // which passes the configured conflict authority.
                                        Either<Error, Long> applyToTempResult = applyChangeset(changeSetFilePath, syncContext, temporaryDatabase, Optional.absent());
                                        if(applyToTempResult.errorExists()) {
                                            return error(applyToTempResult.getError());
                                        }

                                        Timber.tag(TAG).i("Applied %s changesets to temp database", applyToTempResult.getValue());
                                    }
                                }

                                // Stopping and restarting tracking separates the changes made by
                                // applying remote shards from what follows. The row id of that
                                // stopped session is only logged; it is not moved into the output.
                                stopTrackingResult = datastore.stopSessionTracking();
                                if(stopTrackingResult.isPresent()) {
                                    log("Row id of remote changesets being applied to local:%d", stopTrackingResult.get());
                                }

                                datastore.startSessionTracking();
                                // Merge first clears tombstone_deletes and moves that captured
                                // session into the output, removing it from the local queue. It
                                // then applies merge.db, the snapshot taken at Init, with the
                                // configured conflict authority, so local data is layered over the
                                // remote state; that session is moved too but stays in the local
                                // queue. The snapshot file is deleted after a successful apply.
                                // Tracking restarts after each capture, including in the finally
                                // block.
                                if(configuration.getOperation() == SyncOperation.Merge) {
                                    long changesetsApplied = datastore.executeNonQuery("DELETE FROM tombstone_deletes;");
                                    log("Deleted %s records from tombstone_deletes originating from remote changeset", changesetsApplied);

                                    stopTrackingResult = datastore.stopSessionTracking();
                                    if(stopTrackingResult.isPresent()) {
                                        moveCapturedSessionIntoChangesetFile(
                                                datastore,
                                                syncContext,
                                                stopTrackingResult.get(),
                                                directoryLocator.getChangesetsOutputFilenamePath(),
                                                true
                                        );
                                    }
                                    datastore.startSessionTracking();

                                    File mergeDatabaseFile = applicationContext.getDatabasePath(mergeDatabaseFilename);
                                    if(mergeDatabaseFile.exists()) {
                                        try {
                                            Either<Error, Long> applyResultFromMergeDatabase = applyChangeset(mergeDatabaseFile.getAbsolutePath(), syncContext, datastore, configuration.getConflictAuthority());
                                            if(applyResultFromMergeDatabase.errorExists()) {
                                                return error(applyResultFromMergeDatabase.getError());
                                            }
                                            applyResult += applyResultFromMergeDatabase.getValue();

                                            stopTrackingResult = datastore.stopSessionTracking();
                                            if(stopTrackingResult.isPresent()) {
                                                String changesetFile = directoryLocator.getChangesetsOutputFilenamePath();
                                                moveCapturedSessionIntoChangesetFile(datastore, syncContext, stopTrackingResult.get(), changesetFile, false);
                                            }
                                            mergeDatabaseFile.delete();
                                        } catch (Exception e) {
                                            Timber.tag(TAG).e(e, "Failed to apply merge database changeset");
                                            return error(e);
                                        } finally {
                                            datastore.startSessionTracking();
                                        }
                                    }
                                }

                                CategoryRepository categoryRepository = new CategoryRepository(datastore);
                                FieldTypeRepository fieldTypeRepository = new FieldTypeRepository(datastore);

                                traceListener.trace(TAG,"Beginning dedupe process");
                                // Rows are sorted by lowercase name, with ids starting zt- first
                                // among equal names, then by id. Among equal names, a zt- record
                                // is therefore met first and becomes the source in
                                // removeDuplicates.
                                List<Category> categories = categoryRepository.findAllOrderBy("LOWER(name), LOWER(id) LIKE 'zt-%%' DESC, id", () -> new CategoryRowMapper(false));
                                List<FieldType> fieldTypes = fieldTypeRepository.findAllOrderBy("LOWER(name), LOWER(id) LIKE 'zt-%%' DESC, id");

                                traceListener.trace(TAG,"Beginning dedupe of field types");
                                AtomicLong fieldTypeChanges = new AtomicLong(0);
                                // Keeps the "zt-" prefixed record and points references at it
                                DuplicateHandler<FieldType> duplicateFieldTypeHandler = (source, dupe) -> {
                                    fieldTypeRepository.usingTransaction(ds -> {
                                        // root is the id that is removed and duplicate is the id
                                        // that is kept. With source abc and dupe zt-1, root is
                                        // abc: abc is deleted and fields pointing at abc are
                                        // repointed to zt-1. With source zt-1 and dupe abc, root
                                        // is again abc. With neither prefixed, say source a and
                                        // dupe b, b is removed and repointed to a.
                                        String root = dupe.id.startsWith("zt-")
                                                ? source.id
                                                : dupe.id;

                                        String duplicate = root.equals(dupe.id)
                                                ? source.id
                                                : dupe.id;

                                        // Both statements run in one transaction, and the counter
                                        // adds the rows changed by each.
                                        fieldTypeChanges.addAndGet(ds.executeNonQuery("DELETE FROM types WHERE id = ?;", new Object[] { root }));
                                        fieldTypeChanges.addAndGet(ds.executeNonQuery("UPDATE fields SET type_id = ? WHERE type_id = ?", new Object[] { duplicate, root }));
                                    });
                                };
                                removeDuplicates(fieldTypes, duplicateFieldTypeHandler);

                                traceListener.trace(TAG,"Beginning dedupe of categories");
                                AtomicLong categoryChanges = new AtomicLong(0);
                                // Same rule as for field types: the non-zt- id of the pair is
                                // deleted, and its entries are moved to the other id, inside one
                                // transaction.
                                DuplicateHandler<Category> duplicateCategoryHandler = (source, dupe) -> {
                                    categoryRepository.usingTransaction(ds -> {
                                        String root = dupe.id.startsWith("zt-")
                                                ? source.id
                                                : dupe.id;

                                        String duplicate = root.equals(dupe.id)
                                                ? source.id
                                                : dupe.id;

                                        categoryChanges.addAndGet(ds.executeNonQuery("DELETE FROM categories WHERE id = ?;", new Object[] { root }));
                                        categoryChanges.addAndGet(ds.executeNonQuery("UPDATE entries SET category_id = ? WHERE category_id = ?;", new Object[] { duplicate, root }));
                                    });
                                };

                                removeDuplicates(categories, duplicateCategoryHandler);

                                // Counts the main-database shard applies, plus the merge.db replay
                                // under Merge. Applies to the temporary copy are not included.
                                syncContext.setRemoteChangesetApplied(applyResult);

                                // This session holds local changes made after the remote shards
                                // were applied, such as the dedupe above.
                                stopTrackingResult = datastore.stopSessionTracking();

                                String changesetFile = directoryLocator.getChangesetsOutputFilenamePath();
                                this.createChangesetsOutput(changesetFile, syncContext.getBlobLiteralSyncKey()).close();
                                if(stopTrackingResult.isPresent()) {
                                    // On a later sync, these changes are moved into the output but
                                    // kept in the local queue. Hop-over makes IncrementLocalCSN
                                    // add 1 to local_queue_csn.
                                    if (!syncContext.isFirstSyncWithThisRemote()) {
                                        syncContext.setHopOverLocalCSN(true);
                                        moveCapturedSessionIntoChangesetFile(datastore, syncContext, stopTrackingResult.get(), changesetFile, false);
                                    }
                                }

                                traceListener.trace(TAG,"Beginning cleanup based on tombstone_deletes");
                                // Purges the rows named in tombstone_deletes from the live tables.
                                // Types and categories survive while a field or entry still
                                // references them, and binaries and thumbnails while an attachment
                                // references them. Fields, entries and attachments are removed
                                // unconditionally. Fields and entries go first, so a type or
                                // category whose last reference was tombstoned can be removed in
                                // the same pass.
                                long fieldsDeleted = datastore.executeNonQuery("DELETE from fields WHERE id IN (SELECT id FROM tombstone_deletes WHERE table_name = 'fields');");
                                long typesDeleted = datastore.executeNonQuery("DELETE FROM types WHERE id IN (SELECT id FROM tombstone_deletes WHERE table_name = 'types') AND id NOT IN (SELECT type_id FROM fields);");
                                long entriesDeleted = datastore.executeNonQuery("DELETE from entries WHERE id IN (SELECT id FROM tombstone_deletes WHERE table_name = 'entries');");
                                long categoriesDeleted = datastore.executeNonQuery("DELETE FROM categories WHERE id IN (SELECT id FROM tombstone_deletes WHERE table_name = 'categories') AND id NOT IN (SELECT category_id FROM entries);");
                                long binariesDeleted = datastore.executeNonQuery(String.format("DELETE FROM %s WHERE id in (SELECT id FROM tombstone_deletes WHERE table_name = '%s') AND id NOT IN (SELECT attachment_id FROM attachments);", "binaries", "binaries"));
                                long thumbnailsDeleted = datastore.executeNonQuery(String.format("DELETE FROM %s WHERE id in (SELECT id FROM tombstone_deletes WHERE table_name = '%s') AND id NOT IN (SELECT attachment_id FROM attachments);", "thumbnails", "thumbnails"));
                                long attachmentsDeleted = datastore.executeNonQuery(String.format("DELETE FROM %s WHERE id in (SELECT id FROM tombstone_deletes WHERE table_name = '%s');", "attachments", "attachments"));
                                traceListener.trace(TAG,"Ending cleanup based on tombstone_deletes");

                                // Attaches the temporary database, which holds only the downloaded
                                // shards, and diffs the main tables against it, so the session
                                // captures how local data differs from the remote state. The
                                // capture is moved into the output and deleted from the local
                                // queue, and a failed move returns an error. The temporary store
                                // is then closed and its file deleted.
                                if(isFirstSync && (
                                        operation == SyncOperation.Sync ||
                                                operation == SyncOperation.Overwrite

                                )) {
                                    datastore.startSessionTracking();
                                    traceListener.trace(TAG, "Beginning generation of first sync with remote diff");
                                    String attachTempCommandText = String.format("ATTACH DATABASE ? as %s KEY ?;", "temporary");
                                    datastore.executeNonQuery(attachTempCommandText, new Object[]{
                                            temporaryDatabaseFile.getAbsolutePath(),
                                            syncContext.getBlobLiteralSyncKey()
                                    });

                                    String sessionTextListText = TextUtils.join(",",
                                            Collections.select(Collections.prependItemInArray("temporary", DefaultDataStore.SessionTrackingTables), (t) -> String.format("'%s'", t)));


                                    traceListener.trace(TAG, "Capture diff started from temporary database");
                                    String sessionCommandText = String.format("SELECT session_diff(%s);", sessionTextListText);
                                    datastore.executeNonQuery(sessionCommandText);
                                    stopTrackingResult = datastore.stopSessionTracking();
                                    traceListener.trace(TAG, "Capture diff ended from temporary database");
                                    if(stopTrackingResult.isPresent()) {
                                        if(!moveCapturedSessionIntoChangesetFile(datastore, syncContext, stopTrackingResult.get(), changesetFile, true)) {
                                            return error(new Error("Unable to move first sync diff into changeset"));
                                        }
                                        traceListener.trace(TAG, "Moved captured diff into changeset");
                                    }
                                    String detachTempCommandText = String.format("DETACH DATABASE %s;", "temporary");
                                    datastore.executeNonQuery(detachTempCommandText);

                                    temporaryDatabase.close();
                                    fileSystem.deleteFile(temporaryDatabaseFile.getAbsolutePath());
                                }

                                // The staged count is only logged here. UpdateCodebookMetadata and
                                // UploadChangesetOutput count again for themselves.
                                Optional<Long> totalChangesetCount = getCountOfStagedRemoteChangesets();
                                if(totalChangesetCount.isPresent()) {
                                    log("Queued %d changeset records for remote to process", totalChangesetCount.get());
                                }

                                return result(Unit.getInstance());
                            }
                            catch(Exception e) {
                                Timber.tag(TAG).e(e, "Failure to execute event for ApplyChangesets state");
                            }
                            finally {
                                if(temporaryDatabase != null) {
                                    temporaryDatabase.close();
                                }
                                // Covers the early error returns that happen between attaching
                                // temporary and detaching it.
                                if(datastore.isDatabaseAttached("temporary")) {
                                    datastore.detachDatabase("temporary");
                                }
                                // Leaves applying mode on every exit, matching
                                // startApplyingChangesets at the top of the try.
                                datastore.stopApplyingChangesets();
                            }

                            return error(new Error("Failure to execute event for ApplyChangesets state"));
                        },
                        value -> StartNewSession,
                        () -> setResultCode(SessionSyncResultCode.ApplyChangesetError));
                break;
            case StartNewSession:
                // Starts tracking for the states that follow.
                nextState = executeEvent(() -> {
                    datastore.startSessionTracking();
                    return result(Unit.getInstance());
                },
                        value -> IncrementLocalCSN,
                        () -> {});
                break;
            case IncrementLocalCSN:
                // Reads local_queue_csn from zetetic_sync, attaching local only for this read if
                // needed. It adds 1 when ApplyChangesets set hop-over, so 7 becomes 8. A failed
                // read gives 0. The result is upserted as this remote's local_csn; a new row gets
                // the provider name, uuid, local_csn and timestamp. DeleteSeenChanges later
                // compares queue CSNs against these stored values.
                nextState = executeEvent(() -> {
                    reporter.raiseProgressUpdate(65, getString(R.string.incrementingLocalCSN), new Object[]{});
                    boolean detachLocalOnCompletion = false;
                    if(!datastore.isDatabaseAttached("local")) {
                        datastore.attachSessionTrackingDatabase();
                        detachLocalOnCompletion = true;
                    }

                    Long value = queryScalar("SELECT local_queue_csn FROM zetetic_sync;", 0L);
                    syncContext.setLocalCSN(syncContext.getHopOverLocalCSN()
                            ? value + 1
                            : value);

                    if(detachLocalOnCompletion) {
                        datastore.executeNonQuery(String.format("DETACH DATABASE %s", "local"));
                    }
                    log("Updating local CSN to %s", value);

                    String commandText = "SELECT COUNT(*) from changeset_remotes WHERE uuid = ?;";
                    Long countOfExistingRemoteReferences = (Long)datastore.queryScalar(commandText, new Object[]{syncContext.getRemoteUuid()});

                    String dateStamp = clock.getCurrentDateStamp();
                    String remoteUpdateCommandText = countOfExistingRemoteReferences > 0
                            ? "UPDATE changeset_remotes SET local_csn = ?, updated_at = ? WHERE uuid = ?"
                            : "INSERT INTO changeset_remotes (name, uuid, local_csn, updated_at) VALUES(?, ?, ?, ?);";
                    Object[] parameters = countOfExistingRemoteReferences > 0
                            ? new Object[] { syncContext.getLocalCSN(), dateStamp, syncContext.getRemoteUuid() }
                            : new Object[] { provider.getName(), syncContext.getRemoteUuid(), syncContext.getLocalCSN(), dateStamp };
                    datastore.executeNonQueryInTransaction(remoteUpdateCommandText, parameters);

                    return result(Unit.getInstance());
                },
                        value -> DeleteDownloadedFiles,
                        () -> {});
                break;
            case DeleteDownloadedFiles:
                nextState = executeEvent(() -> {
                    if(syncContext.getChangesetFiles().size() > 0) {
                        for (int index = 0; index < syncContext.getChangesetFiles().size() - 1; index++) {
                            String changesetFile = syncContext.getChangesetFiles().get(index).getFilename();
                            String filePath = Path.combine(directoryLocator.getSynchronizationRootDirectoryPath(), changesetFile);
                            fileSystem.deleteFile(filePath);
                        }
                    }
                    return result(Unit.getInstance());
                },
                value -> DeterminePredictedSize,
                () -> setResultCode(SessionSyncResultCode.DeleteDownloadedFileError));
                break;
            case DeterminePredictedSize:
                // Does no work and moves straight on to GetRemoteSequenceNumber.
                nextState = executeEvent(() -> result(Unit.getInstance()),

                        unit -> GetRemoteSequenceNumber,
                        () -> {});
                break;
            case GetRemoteSequenceNumber:
                // The new remote CSN is the highest csn staged in the output, but never below
                // maxCSN. A queue maximum of 12 with maxCSN 10 gives 12; an empty queue reads 0
                // and gives 10. StoreRemoteCSN saves this value, and the new shard's metadata row
                // records it as max_csn.
                nextState = executeEvent(() -> {
                    boolean detachRemoteOnCompletion = false;
                    if(!datastore.isDatabaseAttached("remote")) {
                        String changesetFile = directoryLocator.getChangesetsOutputFilenamePath();
                        String attachCommand = "ATTACH DATABASE ? as ? KEY ?;";
                        datastore.executeNonQuery(attachCommand, new Object[] { changesetFile, "remote", syncContext.getBlobLiteralSyncKey() });
                        detachRemoteOnCompletion = true;
                    }

                    long maxRecord = queryScalar(String.format("SELECT IFNULL(MAX(csn), 0) FROM %s.changeset_queue;", "remote"), 0L);
                    if(maxRecord < syncContext.getMaxCSN()) {
                        maxRecord = syncContext.getMaxCSN();
                    }

                    if(detachRemoteOnCompletion) {
                        datastore.executeNonQuery(String.format("DETACH DATABASE %s", "remote"));
                    }

                    return result(maxRecord);
                },
                        value -> {
                    syncContext.setRemoteCSN(value);
                    return StoreRemoteCSN;
                },
                        () -> {});
                break;
                case StoreRemoteCSN:
                    nextState = executeEvent(() -> {
                        storeRemoteCSN();
                        return result(Unit.getInstance());
                    },
                            value -> UpdateCodebookMetadata,
                            () -> {});
                    break;
            case UpdateCodebookMetadata:
                // A shard row is added only when the output has staged rows. An empty or
                // unreadable output adds nothing, so no empty shard gets listed.
                nextState = executeEvent(() -> {
                            if(operation != SyncOperation.Restore) {
                                reporter.raiseProgressUpdate(75, getString(R.string.updateMetaDatabase), new Object[]{});
                            }

                            Optional<Long> changesetQueueCount = getCountOfStagedRemoteChangesets();
                            if(changesetQueueCount.isPresent() && changesetQueueCount.get() > 0) {
                                if(!insertNewChangesetInfoIntoMetadata()) {
                                    return error(new Error("Unable to record changeset in codebook metadata"));
                                }
                            }

                            return result(Unit.getInstance());
                        },
                        unit -> UploadChangesetOutput,
                        () -> setResultCode(SessionSyncResultCode.UploadMetaError));
                break;
            case UploadChangesetOutput:
                // Uploads the copy made under the remote filename, under the same staged-rows
                // condition as the metadata row, so the metadata and the Shards folder stay
                // matched. The flag records whether anything went up. Progress shows the bytes
                // sent against the size read before the upload.
                nextState = executeEvent(() -> {
                            Optional<Long> changesetQueueCount = getCountOfStagedRemoteChangesets();
                            syncContext.setLocalChangesetsUploadedToRemote(changesetQueueCount.isPresent() && changesetQueueCount.get() > 0);
                            if(changesetQueueCount.isPresent() && changesetQueueCount.get() > 0) {
                                String changesetFile = Path.combine(directoryLocator.getSynchronizationRootDirectoryPath(), syncContext.getRemoteFilename());
                                Either<Error, Long> getFileSizeResult = fileSystem.getFileSize(changesetFile);

                                Either<Error, Unit> uploadChangesetDbResult = provider.uploadFile(changesetFile, RemoteShardsDirectory, pr -> {
                                    reporter.raiseProgressUpdate(80, String.format("Uploading %s of %s",
                                            FileHelper.getFileLengthAsString(pr),
                                            FileHelper.getFileLengthAsString(getFileSizeResult.getValue())));
                                });

                                if (uploadChangesetDbResult.errorExists()) {
                                    setDetailedErrorMessage(String.format(getString(R.string.errorUploadingChangeset), syncContext.getRemoteFilename()));
                                    syncContext.setResultCode(SessionSyncResultCode.UploadChangesetError);
                                    return uploadChangesetDbResult;
                                }
                            }
                            return result(Unit.getInstance());
                        },
                        unit -> UploadCodebookMetadata,
                        () -> setResultCode(SessionSyncResultCode.UploadChangesetError));
                break;
            case UploadCodebookMetadata:
                // metadata is detached from the datastore before its file is uploaded, so the
                // connection no longer has it attached during the transfer.
                nextState = executeEvent(() -> {
                            if(operation != SyncOperation.Restore) {
                                reporter.raiseProgressUpdate(85, getString(R.string.updateServerMetaData), new Object[]{});
                            }
                            String codebookMetadataPath = Path.combine(directoryLocator.getSynchronizationRootDirectoryPath(), CodebookMetadataFile);
                            datastore.executeNonQuery(String.format("DETACH DATABASE %s;", "metadata"));
                            Either<Error, Unit> uploadCBMeta = provider.uploadFile(codebookMetadataPath, RemoteShardsDirectory, null);
                            if (uploadCBMeta.errorExists()) {
                                setDetailedErrorMessage(getString(R.string.notUploadCbMeta));
                                syncContext.setResultCode(SessionSyncResultCode.UploadMetaError);
                            }
                            return uploadCBMeta;
                        },
                        unit -> DeleteSyncLock,
                        () -> setResultCode(SessionSyncResultCode.UploadMetaError));
                break;
            case DeleteSyncLock:
                // Removes the remote lock only when this client owns it or found it stale, and no
                // live client was seen. Otherwise it succeeds without touching the remote.
                nextState = executeEvent(() -> {
                    final String formattedOperation = operation == SyncOperation.Sync
                            ? getString(R.string.actionSync).toLowerCase()
                            : operation.toString().toLowerCase();
                    final String syncLockFilePath = RemoteSyncLockFile;
                    reporter.raiseProgressUpdate(95, String.format(getString(R.string.finalizingOperation), formattedOperation));
                    if (syncLockReleasable && !syncContext.isAnotherClientSyncing()) {
                        return provider.deleteFile(syncLockFilePath);
                    } else {
                        return result(Unit.getInstance());
                    }
                },
                        unit -> DeleteSeenChanges,
                        () -> setResultCode(SessionSyncResultCode.DeleteLockError));
                break;
            case DeleteSeenChanges:
                // Prunes local changeset rows that every known remote has already consumed. With
                // two remotes at local_csn 5 and 9, MIN is 5, so rows with csn up to 5 are deleted
                // and 6 to 9 are kept for the slower remote. With no changeset_remotes rows, MIN
                // is NULL and no row matches. The before and after counts of distinct CSNs are
                // only logged.
                nextState = executeEvent(() -> {
                    if(!datastore.isDatabaseAttached("local")) {
                        datastore.attachSessionTrackingDatabase();
                    }

                    String commandText = String.format("DELETE FROM %s.changeset_queue WHERE csn <= (SELECT MIN(local_csn) from changeset_remotes);", "local");
                    String countCommandText = String.format("SELECT COUNT(DISTINCT csn) FROM %s.changeset_queue;", "local");
                    Long initialCount =datastore.queryScalar(countCommandText);
                    log("%s changeset(s) in changeset_queue before deleting those seen by the remote", initialCount);
                    datastore.executeNonQueryInTransaction(commandText);
                    Long remainingCount = datastore.queryScalar(countCommandText);
                    log("%s changeset(s) remain in local changeset_queue", remainingCount);

                    return result(Unit.getInstance());
                },
                        unit -> DetachDatabases,
                        () -> setResultCode(SessionSyncResultCode.DeleteLockError));
                break;
            case DetachDatabases:
                // Each alias is detached only when it is attached, so a second pass from onRun's
                // finally skips aliases already gone.
                nextState = executeEvent(() -> {
                    String[] databases = new String[] {
                            "local",
                            "remote",
                            "metadata"
                    };

                    for(String database : databases) {
                        String detachCommandText = String.format("DETACH DATABASE %s;", database);
                        if(datastore.isDatabaseAttached(database)) {
                            datastore.executeNonQuery(detachCommandText);
                        }
                    }
                    return result(Unit.getInstance());
                },

                        unit -> DeleteLocalChangesetDatabases,
                        () -> {});
                break;
            case DeleteLocalChangesetDatabases:
                // Removes the remote-named copy of the output and the output itself. The
                // deleteFile results are ignored.
                nextState = executeEvent(() -> {
                    String[] changesetFiles = new String[] {
                            Path.combine(directoryLocator.getSynchronizationRootDirectoryPath(), syncContext.getRemoteFilename()),
                            directoryLocator.getChangesetsOutputFilenamePath()
                    };
                    for(String changesetFile : changesetFiles) {
                        fileSystem.deleteFile(changesetFile);
                    }
                    return result(Unit.getInstance());
                },
                        unit -> DeleteLocalCodebookMetadata,
                        () -> setResultCode(SessionSyncResultCode.DeleteDownloadedFileError));
                break;
            case DeleteLocalCodebookMetadata:
                // The local metadata file is kept unless the context asks for cleanup.
                nextState = executeEvent(() -> {
                    if(syncContext.getCleanupCodebookMetadata()) {
                        String codebookMetadataLocalFilePath = Path.combine(directoryLocator.getSynchronizationRootDirectoryPath(), CodebookMetadataFile);
                        fileSystem.deleteFile(codebookMetadataLocalFilePath);
                    }
                    return result(Unit.getInstance());
                },
                        unit -> DeleteRemoteStripDatabase,
                        () -> setResultCode(SessionSyncResultCode.RemoveMetaError));
                break;
            case DeleteRemoteStripDatabase:
                // The legacy Zetetic/strip.db is deleted only after a successful conversion in
                // PerformStripDatabaseMigration set the flag. The provider's result is ignored.
                nextState = executeEvent(() -> {
                    if(syncContext.isDeleteRemoteStripDatabase()) {
                        String stripDatabaseRemoteFile = Path.combine(ZeteticDirectory, StripDatabaseFile);
                        provider.deleteFile(stripDatabaseRemoteFile);
                    }
                    return result(Unit.getInstance());
                },
                        unit -> Done,
                        () -> setResultCode(SessionSyncResultCode.StreamError));
                break;
            case Cancel:
                nextState = executeEvent(() -> {
                    // Cancel releases the lock only when this client created it or found it
                    // stale, and ends at Done with whatever result code was already set.
                    if(syncLockReleasable && !syncContext.isAnotherClientSyncing()) {
                        provider.deleteFile(RemoteSyncLockFile);
                    }
                    return result(Unit.getInstance());
                },
                        unit -> Done,
                        () -> {});
                break;
        }
        return nextState;
    }

    /**
     * Compares each remaining item with every other remaining item. For each duplicate found, it
     * calls the handler with (source, duplicate) and drops the duplicate from both working lists,
     * so it is never handled twice or used as a source. j-- keeps the index on the item that moved
     * into the removed slot. With [A, B, C] where B duplicates A, handler(A, B) runs and the next
     * source is C. The input list is left unchanged, and the work grows quadratically with its
     * size.
     */
    private <T extends DuplicateCheck> void removeDuplicates(List<T> entities, DuplicateHandler<T> duplicateHandler) {
        List<T> filtered = new ArrayList<>(entities);
        for(int i = 0; i < filtered.size(); i++) {
            T source = filtered.get(i);
            List<T> targets = Collections.except(filtered, java.util.Collections.singletonList(source));
            for(int j = 0; j < targets.size(); j++) {
                T target = targets.get(j);
                if(target.isDuplicateOf(source)) {
                    duplicateHandler.handleDuplicate(source, target);
                    targets.remove(target);
                    filtered.remove(target);
                    j--;
                }
            }
        }
    }
    @Override
    protected void onCleanup() {

    }
}
