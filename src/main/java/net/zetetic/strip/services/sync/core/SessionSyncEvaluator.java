/*
 * Base class for one sync session run as a state machine over TSessionSyncState: run calls
 * onPrepare, onRun and onCleanup, then records a last-sync date or raises a user-visible error,
 * and always stores the trace and restarts session tracking. Subclasses move through states with
 * execute, which turns a step's Either result or thrown exception into the next state or an error
 * state. Shared helpers attach keyed metadata and changeset databases under DatabaseAlias names.
 * They use a BLOB literal key cached on the shared SessionSyncContext, apply changesets inside a
 * transaction, and build error text from the detailed message, result code and captured exception.
 */
package net.zetetic.strip.services.sync.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.google.common.base.Optional;

import java.io.File;
import java.util.UUID;
import java.util.Locale;

import net.zetetic.strip.R;
import net.zetetic.strip.core.ApplicationContext;
import net.zetetic.strip.core.BitConverter;
import net.zetetic.strip.core.CancellationService;
import net.zetetic.strip.core.Clock;
import net.zetetic.strip.core.Either;
import net.zetetic.strip.core.Error;
import net.zetetic.strip.core.FileSystem;
import net.zetetic.strip.core.Func;
import net.zetetic.strip.core.Supplier;
import net.zetetic.strip.core.TraceListener;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.DateFormatter;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.migrations.ChangesetsOutputMigrationStore;
import net.zetetic.strip.migrations.CodebookMetadataMigrationStore;
import net.zetetic.strip.models.ConflictAuthority;
import net.zetetic.strip.models.SyncKey;
import net.zetetic.strip.repositories.DataStore;
import net.zetetic.strip.repositories.DefaultDataStore;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.repositories.SchemaManager;
import net.zetetic.strip.services.sync.SessionSyncResultCode;
import net.zetetic.strip.services.sync.cloud.CloudSessionSyncState;

import timber.log.Timber;

/**
 * currentState is never assigned in this class; it is only read here for tracing, redaction and
 * error logs.
 */
public abstract class SessionSyncEvaluator<TSessionSyncState> {
    protected final ApplicationContext applicationContext;
    protected final ProgressReporter reporter;
    protected final DataStore datastore;
    protected final SessionSyncContext syncContext;
    protected final Clock clock;
    protected final FileSystem fileSystem;
    protected final TraceListener traceListener;
    protected final LocalSettingsRepository settingsRepository;
    protected final CancellationService cancellationService;
    /**
     * getClass() is the runtime subclass, so log and trace entries carry the concrete evaluator's
     * name.
     */
    protected final String TAG = getClass().getSimpleName();

    protected TSessionSyncState currentState;
    /**
     * Set only by exceptions caught in execute and run, not by Either errors, and appended to the
     * user-facing error text.
     */
    protected Exception capturedException;
    /**
     * When set, this message replaces the result code's localized text in
     * getDisplayableErrorMessage.
     */
    private String detailedErrorMessage;

    protected SessionSyncEvaluator(
            ApplicationContext applicationContext,
            DataStore datastore,
            ProgressReporter reporter,
            SessionSyncContext syncContext,
            TraceListener traceListener,
            CancellationService cancellationService) {

        this.applicationContext = applicationContext;
        this.reporter = reporter;
        this.datastore = datastore;
        this.syncContext = syncContext;
        this.clock = applicationContext.getClock();
        this.fileSystem = applicationContext.getFileSystem();
        this.traceListener = traceListener;
        this.settingsRepository = new LocalSettingsRepository();
        this.cancellationService = cancellationService;
    }

    /**
     * Compared by string form so it works for any state type; on a match execute traces
     * "<redacted>" instead of the computed value.
     */
    private boolean shouldRedactValue(TSessionSyncState state){
        return state.toString().equals(CloudSessionSyncState.AttachCodebookMetadata.toString());
    }

    /**
     * Uses the evaluator's own datastore and no conflict authority, so session_apply gets only the
     * alias.
     */
    public Either<Error, Long> applyChangeset(String changesetPath, SessionSyncContext context) {
        return this.applyChangeset(changesetPath, context, datastore, Optional.absent());
    }

    /**
     * Attaches the metadata file under the Metadata alias and reads uuid and max_schema from the
     * first identifier row, returning the uuid or a result code. On success the database stays
     * attached.
     */
    protected Either<SessionSyncResultCode, String> attachCodebookMetadata(String changesetDatabasePath, ApplicationContext context, DataStore datastore, SessionSyncContext syncContext){
        Cursor uuidCursor = null;
        String dbUuid = null;

        try {
            // The key is formatted once per context and reused by later attaches and applies.
            if(!syncContext.blobLiteralSyncKeyExists()){
                syncContext.setBlobLiteralSyncKey(formatBlobLiteralKey(context.getSyncKey()));
            }

            final File file = new File(changesetDatabasePath);
            // Diagnostic only; the attach below runs whether or not the file exists.
            log("%s exists:%s with size:%d",file.getAbsolutePath(), file.exists(), file.length());

            final String hexSyncKey = syncContext.getBlobLiteralSyncKey();
            // Path and key are bound as parameters, while the alias is formatted in because SQLite
            // cannot bind schema names.
            datastore.executeNonQuery(
                    String.format("ATTACH DATABASE ? as %s KEY ?;", DatabaseAlias.Metadata),
                    new Object[]{file.getAbsolutePath(), hexSyncKey});

            final String uuidQueryFormat = "SELECT uuid, max_schema FROM %s.identifier;";
            final String uuidQuery = String.format(uuidQueryFormat, DatabaseAlias.Metadata);

            uuidCursor = datastore.executeQuery(uuidQuery);
            if (uuidCursor != null) {
                // An empty identifier table counts as a missing uuid.
                if (!uuidCursor.moveToFirst())
                    return Either.error(SessionSyncResultCode.NoUuidError);

                try{
                    dbUuid = uuidCursor.getString(0);
                }
                catch(SQLiteException e){
                    return Either.error(SessionSyncResultCode.NoUuidError);
                }
                
                if (StringHelper.isNullOrEmpty(dbUuid))
                    return Either.error(SessionSyncResultCode.NoUuidError);

                // Metadata with a newer schema than this version supports cannot be used
                final int maxSchema = uuidCursor.getInt(1);
                // For example max_schema 32 returns SchemaMismatchError while 31 passes.
                if (maxSchema > 31)
                    return Either.error(SessionSyncResultCode.SchemaMismatchError);
            } else {
                return Either.error(SessionSyncResultCode.NoUuidError);
            }

            log("Attached %s", changesetDatabasePath);

            return Either.value(dbUuid);
        } catch (Exception ex) {
            // Any other exception, including a failed ATTACH or key formatting, is reported as
            // AuthenticationError.
            return Either.error(SessionSyncResultCode.AuthenticationError);
        } finally {
            // Runs on every path, including the early returns above.
            if (uuidCursor != null)
                uuidCursor.close();
        }
    }

    /**
     * The returned store is left open and belongs to the caller.
     */
    public DataStore createChangesetsOutput(String changesetDatabasePath, String hexSyncKey) {
        return new DefaultDataStore(changesetDatabasePath, hexSyncKey, new ChangesetsOutputMigrationStore());
    }

    /**
     * Creates a metadata file with a new random uuid and returns that uuid; the context's BLOB key
     * is overwritten with one freshly formatted from the current sync key.
     */
    public UUID createCodebookMetadata(String metadataPath, SessionSyncContext context){
        UUID uuid = UUID.randomUUID();
        Either<Error, Boolean> exists = fileSystem.fileExists(metadataPath);
        // If the existence check itself fails, nothing is deleted and creation proceeds on
        // whatever is at the path.
        if(!exists.errorExists()){
            if (exists.getValue()){
                fileSystem.deleteFile(metadataPath);
            }
        }

        context.setBlobLiteralSyncKey(formatBlobLiteralKey(applicationContext.getSyncKey()));
        // Building the store with a migration store seeded with the uuid, then closing it at once,
        // leaves the file on disk for a later attach.
        DefaultDataStore metadataDatastore = new DefaultDataStore(
                metadataPath,
                context.getBlobLiteralSyncKey(),
                new CodebookMetadataMigrationStore(uuid));

        metadataDatastore.close();
        return uuid;
    }

    /**
     * Exceptions are logged and turned into false; callers get no error detail.
     */
    public boolean deleteAllChangesetRemotes(){
        try{
            log("Deleting contents from changeset_remotes");
            this.datastore.executeNonQuery("DELETE FROM changeset_remotes;");
            return true;
        }
        catch (Exception ex){
            log("Failed to delete changeset_remotes");
            return false;
        }
    }

    protected <T> Either<Error, T> error(Error error) {
        return Either.error(error);
    }

    /**
     * Runs one state step: an Either error or any exception, including one thrown inside next,
     * selects the error state, otherwise next receives the computed value. Only thrown exceptions
     * are kept in capturedException.
     */
    protected <T> TSessionSyncState execute(Supplier<Either<Error, T>> supplier, Func<T, TSessionSyncState> next, Supplier<TSessionSyncState> error) {
        try {
            traceListener.trace(TAG, String.format("Processing state %s", currentState));
            Either<Error, T> value = supplier.get();
            if (value.errorExists()) {
                traceListener.trace(TAG, String.format("An error occurred processing state:%s with error:%s", currentState, value.getError().getMessage()));
                return error.get();
            } else {
                Object displayValue = shouldRedactValue(currentState) ? "<redacted>" : value.getValue();
                traceListener.trace(TAG, String.format("State:%s computed value:%s", currentState, displayValue));
                return next.invoke(value.getValue());
            }
        } catch (Exception e) {
            capturedException = e;
            log("Failure in state:%s with error:%s", currentState, e.toString());
            traceListener.trace(TAG, String.format("An exception occurred processing state:%s with error:%s", currentState, e));
            return error.get();
        }
    }

    /**
     * Validates the key, then wraps its hex form in SQLite BLOB literal syntax. For example, if
     * BitConverter gives "0A-FF", the dashes are removed and the result is x'0AFF'.
     */
    public String formatBlobLiteralKey(SyncKey key){
        if(key == null)
            throw new IllegalArgumentException("Sync Key is null");

        if(!key.isValid())
            throw new IllegalArgumentException("Invalid sync key length");

        return String.format("x'%s'",
            BitConverter.toString(key.getRawKey()).replace("-", "")
        );
    }

    public String getDetailedErrorMessage(){
        return this.detailedErrorMessage;
    }

    /**
     * Text priority is the detailed message, else the code's localized string, else the
     * unknown-error resource; a captured exception is then appended after a blank line.
     */
    protected String getDisplayableErrorMessage(SessionSyncResultCode code){
        StringBuilder str = new StringBuilder();
        if(!StringHelper.isNullOrEmpty(this.getDetailedErrorMessage()))
            str.append(this.getDetailedErrorMessage());
        else if(code != null)
            str.append(code.toLocalizedString());
        else
            str.append(this.getString(R.string.remote_error_unknown));

        if(this.capturedException != null){
            str.append("\n\n").append(String.format(
                SessionSyncEvaluator.this.getString(R.string.sync_error_with_exception),
                this.capturedException.toString()));
        }

        final String value = str.toString();
        return value;
    }

    protected String getString(int resId){
        return CodebookApplication.getInstance().getString(resId);
    }

    protected boolean isStopped() {
        return this.cancellationService.isCancelled();
    }

    protected void log(String message, Object ... args) {
        final String formatted = String.format(message, args);
        Timber.tag(TAG).i(formatted);
    }

    protected abstract void onCleanup();

    protected abstract void onPrepare();

    protected abstract SessionSyncResultCode onRun();

    protected <T> Either<Error, T> result(T value) {
        return Either.value(value);
    }

    /**
     * onPrepare and onRun share one try, so an exception in either skips the rest and leaves the
     * Default code.
     */
    public SessionSyncResultCode run() {
        // onRun returning Default counts as Success. An exception thrown before onRun returns
        // leaves Default, a failure, reported with the exception.
        SessionSyncResultCode resultCode = SessionSyncResultCode.Default;

        try {
            onPrepare();
            resultCode = onRun();
            if(resultCode == SessionSyncResultCode.Default)
                resultCode = SessionSyncResultCode.Success;
        } catch (Exception e) {
            capturedException = e;
            Timber.tag(TAG).e(e, "Failure on state:%s", currentState);
        }

        // Cleanup sits in its own try so a failure there is logged and traced without changing the
        // returned code.
        try {
            onCleanup();
            if(resultCode.isSuccess()){
                settingsRepository.setLastSyncDate(DateFormatter.currentDateToString());
            } else if (!cancellationService.isCancelled()){
                final String errorMessage = getDisplayableErrorMessage(resultCode);
                reporter.raiseError(errorMessage);
            }
        } catch(Exception ex){
            Timber.tag(TAG).e(ex, "An exception occurred during sync cleanup");
            traceListener.trace(TAG, String.format("An exception occurred when finalizing the sync:%s", ex));
        } finally {
            // These run even when cleanup throws: the trace is always stored, the database
            // vacuumed if needed, and session tracking restarted.
            applicationContext.storeTrace(traceListener);
            SchemaManager.getInstance().vacuumIfNecessary();
            datastore.startSessionTracking();
        }

        return resultCode;
    }

    protected void setDetailedErrorMessage(String error){
        this.detailedErrorMessage = error;
    }

    /**
     * Non-success codes log the full call stack to show where the code was set. The value goes
     * only to the shared SessionSyncContext, separately from what run returns.
     */
    protected void setResultCode(SessionSyncResultCode value){
        if(value != SessionSyncResultCode.Success){
            StringBuilder stackMessage = new StringBuilder();
            StackTraceElement[] elements = Thread.currentThread().getStackTrace();
            for (StackTraceElement e: elements) {
                stackMessage.append(String.format("%s\n", e.toString()));
            }
            Timber.tag(TAG).d("Setting result code to %s from %s", value, stackMessage.toString());
        }

        syncContext.setResultCode(value);
    }

    /**
     * Applies a sync changeset to a target data source
     *
     * @param changesetPath path to changeset file
     * @param context the sync context holding the BLOB literal sync key
     * @param datastore target datastore for changeset
     * @param authority optional conflict authority passed to session_apply
     * @return number of commits in the changeset file
     */
    public Either<Error, Long> applyChangeset(String changesetPath, SessionSyncContext context, DataStore datastore, Optional<ConflictAuthority> authority) {
        // Attaches the changeset file under the Changeset alias, counts its commits, applies it
        // with session_apply in one transaction, then detaches it and returns the count.
        long changesetCommitCount = 0;
        log("Attaching %s", changesetPath);

        try  {
            // Opening and closing the file through DefaultDataStore with the changeset migration
            // store happens before ATTACH, so anything that store does on open is done first.
            DefaultDataStore changesetStore = new DefaultDataStore(changesetPath, context.getBlobLiteralSyncKey(), new ChangesetsOutputMigrationStore());
            changesetStore.close();

            // The path goes in single quotes and the BLOB literal key in double quotes;
            // getBlobLiteralSyncKey throws if no key was set on the context.
            datastore.executeNonQuery(String.format(
                    "ATTACH DATABASE '%s' as %s KEY \"%s\";",
                    changesetPath,
                    DatabaseAlias.Changeset,
                    context.getBlobLiteralSyncKey()));

            // The count and the apply share one transaction, so a failing apply can be rolled back
            // as a whole.
            datastore.executeNonQuery("BEGIN TRANSACTION;");
            final String changesetCountQuery = String.format(
                    "SELECT COUNT(DISTINCT csn) FROM %s.changeset_queue;",
                    DatabaseAlias.Changeset);
            // Counts distinct csn values, so queue rows with csn 5, 5 and 6 give 2 commits.
            changesetCommitCount = (Long)datastore.queryScalar(changesetCountQuery);
            // With an authority, its session extension value becomes a second argument formatted
            // with Locale.US so the number is written in ASCII digits.
            String queryFmt = authority.isPresent()
                    ? String.format(Locale.US, "SELECT session_apply('%s', %d);", DatabaseAlias.Changeset, authority.get().getSessionExtensionValue())
                    : String.format("SELECT session_apply('%s');", DatabaseAlias.Changeset);
            datastore.executeNonQuery(queryFmt);
            datastore.executeNonQuery("COMMIT TRANSACTION;");

            datastore.executeNonQuery(
                String.format("DETACH DATABASE %s;", DatabaseAlias.Changeset)
            );
        } catch (Exception e) {
            // Rollback and detach are tried separately and their failures only logged, so a failed
            // rollback, for example when no transaction began, still lets the detach run.
            if (datastore != null) {
                try {
                    datastore.executeNonQuery("ROLLBACK TRANSACTION;");
                } catch (Exception rollbackEx) {
                    log("Rollback failed:%s", rollbackEx.toString());
                }
                try {
                    datastore.executeNonQuery(
                        String.format("DETACH DATABASE %s;", DatabaseAlias.Changeset)
                    );
                } catch (Exception detachEx) {
                    log("Detach failed:%s", detachEx.toString());
                }
            }
            return error(new Error(e.getMessage()));
        }

        // Reached only after commit and detach succeed.
        return result(changesetCommitCount);
    }

    /**
     * Carries only the exception's message, not its type or stack.
     */
    protected <T> Either<Error, T> error(Exception e) {
        return Either.error(new Error(e.getMessage()));
    }
}
