/*
 * Wraps a SQLCipher connection behind the DataStore interface, adding query, scalar and
 * transaction helpers plus session change tracking into a separate keyed changesets database. The
 * connection comes from a constructor argument, from a SchemaManager built here for a path, key
 * and migration store, or lazily from the shared SchemaManager instance. getDatabase reopens the
 * connection through the manager when it has closed. Session tracking is used in order:
 * attachSessionTrackingDatabase attaches the changesets file under an alias, startSessionTracking
 * calls session_start over the tracked tables, and stopSessionTracking calls session_stop inside
 * an exclusive transaction, detaches the alias and advances local_queue_csn only when the
 * changeset queue grew.
 */
package net.zetetic.strip.repositories;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;

import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.zetetic.strip.migrations.ApplicationMigrationStore;
import net.zetetic.strip.core.ApplicationContext;
import net.zetetic.strip.core.BitConverter;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.Collections;
import net.zetetic.strip.helpers.QueryHelper;
import net.zetetic.strip.migrations.ChangesetsOutputMigrationStore;
import net.zetetic.strip.migrations.MigrationStore;
import net.zetetic.strip.models.SyncKey;
import net.zetetic.strip.services.sync.core.SessionSyncTrackingInfo;

import timber.log.Timber;

public class DefaultDataStore implements DataStore {
    private final String TAG = getClass().getSimpleName();
    /**
     * Set when the store is built from a path, or lazily from SchemaManager.getInstance by
     * getDatabase or getSchemaManager; stays null for a store built from an existing database
     * until one of those needs it.
     */
    private SchemaManager manager;
    private SQLiteDatabase db;

    /**
     * Table names passed to session_start by startSessionTracking, each wrapped in single quotes
     * and joined with commas, in this array order.
     */
    public static final String[] SessionTrackingTables = new String[] {
        "categories",
        "entries",
        "fields",
        "types",
        "tags",
        "entries_tags",
        "tombstone_deletes",
        "attachments",
        "thumbnails",
        "binaries"
    };

    /**
     * Unregisters and closes the manager but keeps the field, so a later getDatabase asks the same
     * manager for a fresh connection; a database handed to the one-argument constructor is only
     * dereferenced here, not closed.
     */
    @Override
    public void close(){
        if(this.manager != null){
            SchemaManager.removeInstance(this.manager);
            this.manager.close();
        }

        if(this.db != null){
            this.db = null;
        }
    }

    /**
     * Never returns null: it returns the cached connection while open, otherwise takes one from
     * the manager (the shared instance if none was set); if that one is closed it closes the
     * manager once and retries, throwing when the retry is still null or closed.
     */
    private SQLiteDatabase getDatabase() {
        if(this.db != null && this.db.isOpen()) {
            return this.db;
        }

        if(this.manager == null){
            this.manager = SchemaManager.getInstance();
        }

        this.db = this.manager.getDatabase();
        if(this.db == null){
            throw new RuntimeException("Database instance is null, fail to retrieve database from SchemaManager");
        }

        if(!this.db.isOpen()){
            Timber.tag(TAG).i("db is not open, attempting reopen");
            this.manager.close();
            this.db = this.manager.getDatabase();
            if(this.db == null || !this.db.isOpen()){
                throw new RuntimeException("Failed to close schema manager and reopen database connection");
            }
        }

        return this.db;
    }

    public DefaultDataStore() {
    }

    /**
     * Uses an existing connection with no SchemaManager; a null argument throws immediately
     * instead of failing on first use.
     */
    public DefaultDataStore(SQLiteDatabase db) {
        this.db = db;
        if(this.db == null) {
            throw new RuntimeException("Database instance is null, constructor argument null");
        }
    }

    public DefaultDataStore(String path, String key, MigrationStore migrations) {
        this(path, key, migrations, null);
    }

    public DefaultDataStore(String path, byte[] key, MigrationStore migrationStore) {
        // Turns the raw key bytes into the same x'...' literal form that
        // attachSessionTrackingDatabase uses, stripping every dash from the converter's text
        // first.
        this(path, String.format("x'%s'", BitConverter.toString(key).replace("-","")), migrationStore);
    }

    /**
     * Builds a dedicated SchemaManager for this file with the migrations, a lambda returning the
     * key and the optional hook (null from the three-argument constructor), and throws rather than
     * leave the store with a missing or closed connection.
     */
    public DefaultDataStore(String path, String key, MigrationStore migrations, SQLiteDatabaseHook hook){
        this.manager = new SchemaManager(migrations, path, () -> key, hook);
        this.db = this.manager.getDatabase();
        if(this.db == null){
            throw new RuntimeException(String.format("Unable to access database file:%s", path));
        }

        if(!this.db.isOpen())
        {
            throw new RuntimeException(String.format("Failed to open database file:%s", path));
        }
    }

    private void log(String format, final Object... args)
    {
        Timber.tag(this.TAG).i(format, args);
    }

    @Override
    public String generateUniqueId(){
        return UUID.randomUUID().toString();
    }

    /**
     * Collects the name half of each name/path pair reported by the connection, so the result
     * includes main as well as attached aliases.
     */
    @Override
    public String[] getDatabaseList() {
        List<String> databases = new ArrayList<>();
        SQLiteDatabase db = getDatabase();
        List<Pair<String, String>> attachedDbs = db.getAttachedDbs();
        for(Pair<String,String> attachedDb : attachedDbs){
            databases.add(attachedDb.first);
        }

        return databases.toArray(new String[0]);
    }

    @Override
    public boolean isDatabaseAttached(String databaseName) {
        Cursor cursor = this.executeQuery("PRAGMA database_list;");
        boolean attached = false;
        if(cursor != null){
            while(cursor.moveToNext()){
                String name = cursor.getString(cursor.getColumnIndex("name"));
                if(name.equals(databaseName)){
                    attached = true;
                    break;
                }
            }
            cursor.close();
        }

        return attached;
    }

    @Override
    public Cursor executeQuery(String queryTemplate) {
        return this.executeQuery(queryTemplate, null);
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    @Override
    public Cursor executeQuery(String queryTemplate, Object[] args) {
        SQLiteDatabase db = this.getDatabase();
        if(db != null){
            return db.rawQuery(queryTemplate, args);
        }else{
            return null;
        }
    }

    @Override
    public void executeNonQueryInTransaction(String queryTemplate) {
        this.executeNonQueryInTransaction(queryTemplate, new Object[0]);
    }

    /**
     * The two-argument executeNonQuery logs and swallows SQL errors itself, so a failing statement
     * does not abort this transaction and nothing is thrown to the caller.
     */
    @Override
    public void executeNonQueryInTransaction(String queryTemplate, Object[] args)
    {
        Timber.tag(this.TAG).d("Executing query: %s", queryTemplate);
        this.usingTransaction(database -> {
                    database.executeNonQuery(queryTemplate, args);
                }
        );
    }

    /**
     * Reads SQLite changes(), the row count of the most recent INSERT, UPDATE or DELETE on this
     * connection, so it must run directly after the statement it measures.
     */
    private Long getChanges(){
        return this.queryScalar("select changes();");
    }

    @Override
    public Long executeNonQuery(String queryTemplate) {
        getDatabase().rawExecSQL(queryTemplate);
        return this.getChanges();
    }

    /**
     * Returns 0 both when no row changed and when the statement failed, since any exception is
     * logged here and not rethrown.
     */
    @Override
    public Long executeNonQuery(String queryTemplate, Object[] args) {
        try{
            SQLiteDatabase database = this.getDatabase();
            if(database != null){
                database.execSQL(queryTemplate, args);
                return this.getChanges();
            }
            else { return 0L; }

        }
        catch(Exception ex){
            Timber.tag(this.TAG).e(ex, "Error occurred executing SQL");
        }

        return 0L;
    }

    /**
     * Passes this store rather than the raw connection to the callback, so statements it runs use
     * the same connection and transaction. An exception from the callback skips
     * setTransactionSuccessful, so endTransaction rolls back and false is returned; exceptions are
     * logged, never rethrown.
     */
    @Override
    public boolean usingTransaction(DatabaseTransaction transfun) {
        boolean successful = false;
        SQLiteDatabase db = this.getDatabase();
        try{
            db.beginTransaction();
            transfun.run(this);
            db.setTransactionSuccessful();
            successful = true;
        }
        catch(Exception ex){
            Timber.tag(this.TAG).e(ex);
        }
        finally{
            try{
                db.endTransaction();
            } catch (IllegalStateException ise){
                Timber.tag(this.TAG).e(ise, "Error occurred ending transaction");
            }

        }
        return successful;
    }

    @Override
    public <T> T queryScalar(String queryTemplate) {
        return this.queryScalar(queryTemplate, null);
    }

    /**
     * Reads column 0 of the first row by storage class: INTEGER to Long, FLOAT to Float (not
     * Double), TEXT to String, BLOB to byte[]; NULL, an empty result or a null cursor give null.
     * The cast is unchecked, so asking for Long on a TEXT column fails with ClassCastException
     * only where the caller uses the value.
     */
    private <T> T mapScalarValue(Cursor cursor) {
        Object returnValue = null;
        if(cursor != null && cursor.moveToFirst()){
            int type = cursor.getType(0);
            switch(type){
                case Cursor.FIELD_TYPE_BLOB:
                    returnValue = cursor.getBlob(0);
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    returnValue = cursor.getString(0);
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    returnValue = cursor.getLong(0);
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    returnValue = cursor.getFloat(0);
                    break;
                default:
                    returnValue = null;
            }
        }
        return (T)returnValue;
    }

    /**
     * The cursor is closed by try-with-resources; SQL errors propagate to the caller.
     */
    @Override
    public <T> T queryScalar(String queryTemplate, Object[] args) {
        SQLiteDatabase db = this.getDatabase();
        try(Cursor cursor = db.rawQuery(queryTemplate, args)){
            return mapScalarValue(cursor);
        }
    }

    /**
     * defaultValue is returned only when the query throws; a query that succeeds with no row or a
     * NULL value yields null, not the default.
     */
    public <T> T queryScalarWithDefault(String queryTemplate, Object[] args, T defaultValue) {
        T returnValue = defaultValue;
        SQLiteDatabase db = this.getDatabase();
        try(Cursor cursor = db.rawQuery(queryTemplate, args)){
            returnValue = mapScalarValue(cursor);
        } catch (Exception ex){
            // fall back to the default value
        }
        return returnValue;
    }

    /**
     * Falls back to the shared SchemaManager instance for stores built without one.
     */
    @Override
    public SchemaManager getSchemaManager() {
        if(this.manager == null){
            this.manager = SchemaManager.getInstance();
        }
        return this.manager;
    }

    @Override
    public void vacuumIfNecessary(){
        this.getSchemaManager().vacuumIfNecessary();
    }

    @Override
    public void vacuumIfNecessary(String state){
        this.getSchemaManager().vacuumIfNecessary(state);
    }

    private boolean syncKeyExists(){
        ZeteticSyncRepository repo = new ZeteticSyncRepository();
        return repo.syncKeyExists();
    }

    /**
     * Tracking info exists only once a sync key is stored; it pairs the application's changesets
     * file with the alias local.
     */
    @Override
    public Optional<SessionSyncTrackingInfo> getSessionSyncTrackingInfo() {
        ApplicationContext applicationContext = CodebookApplication.getInstance();
        ZeteticSyncRepository repository = new ZeteticSyncRepository();
        if(!repository.syncKeyExists()) {
            return Optional.absent();
        }

        SyncKey syncKey = repository.getSyncKey();
        return Optional.of(new SessionSyncTrackingInfo(applicationContext.getChangesetsFilename(), "local", syncKey));
    }

    /**
     * Returns false without attaching anything when no sync key exists.
     */
    @Override
    public boolean attachSessionTrackingDatabase() {
        ApplicationContext applicationContext = CodebookApplication.getInstance();
        ZeteticSyncRepository repository = new ZeteticSyncRepository();
        if(repository.syncKeyExists()) {
            SyncKey syncKey = repository.getSyncKey();
            return this.attachSessionTrackingDatabase(
                new SessionSyncTrackingInfo(
                    applicationContext.getChangesetsFilename(),
                    "local",
                    syncKey
                )
            );
        }
        return false;
    }

    /**
     * Returns true at once when the alias is already attached, so repeated calls do not attach
     * twice. Success is judged by re-reading database_list after ATTACH, because executeNonQuery
     * swallows errors and its change count says nothing about an ATTACH; any exception yields
     * false.
     */
    @Override
    public boolean attachSessionTrackingDatabase(SessionSyncTrackingInfo trackingInfo) {
        boolean attached = false;
        try {
            if(trackingInfo.getSyncKey() == null){
                this.log("Unable to attach session tracking database, sync key does not exist");
                return false;
            }

            if(this.isDatabaseAttached(trackingInfo.getDatabaseAlias())) {
                this.log("Database with alias '%s' already attached", trackingInfo.getDatabaseAlias());
                return true;
            }

            String key = String.format("x'%s'", BitConverter.toString(trackingInfo.getSyncKey().getRawKey()).replace("-",""));
            String command = String.format("ATTACH DATABASE '%s' as %s KEY \"%s\";", trackingInfo.getDatabasePath(), trackingInfo.getDatabaseAlias(), key);
            // creates changesets database if the file does not exist
            new DefaultDataStore(trackingInfo.getDatabasePath(), key, new ChangesetsOutputMigrationStore()).close();
            this.executeNonQuery(command);
            attached = this.isDatabaseAttached(trackingInfo.getDatabaseAlias());
            this.log("Session tracking attach status:%s", attached);
        }
        catch (Exception ex){
            Timber.tag(this.TAG).e(ex, "Failed to attach session tracking database");
        }

        return attached;
    }

    /**
     * Runs in this order: ensure the changesets file exists and is attached, take an exclusive
     * transaction, read the next local CSN and the current highest queue CSN, call session_stop,
     * re-read the highest CSN, commit, then detach. Only when the highest CSN changed is
     * local_queue_csn advanced and the new highest CSN returned; otherwise the result is absent.
     * On any exception an open transaction is rolled back and absent is returned.
     */
    @Override
    public Optional<Long> stopSessionTracking(SessionSyncTrackingInfo trackingInfo) {
        Optional<Long> nextCsn = Optional.absent();
        boolean inTransaction = false;
        try {
            SQLiteDatabase database = this.getDatabase();
            if(database == null) {
                throw new RuntimeException("Unable to stop session tracking with null connection");
            }

            String key = String.format("x'%s'", BitConverter.toString(trackingInfo.getSyncKey().getRawKey()).replace("-", ""));
            // creates changesets database if the file does not exist
            new DefaultDataStore(trackingInfo.getDatabasePath(), key, new ChangesetsOutputMigrationStore()).close();

            if(!isDatabaseAttached(trackingInfo.getDatabaseAlias())) {
                this.attachSessionTrackingDatabase(trackingInfo);
            }

            this.db.execSQL("BEGIN EXCLUSIVE TRANSACTION;");
            inTransaction = true;

            // Example: a stored local_queue_csn of 4 gives 5, which session_stop receives and
            // which is written back later only if the queue grew.
            long nextLocalQueueCsn = this.<Long>queryScalarWithDefault("SELECT IFNULL(local_queue_csn, 0) FROM zetetic_sync;", null, 0L) + 1;
            String changeSetCountSql = String.format("SELECT IFNULL(max(csn), 0) FROM %s.changeset_queue;", trackingInfo.getDatabaseAlias());
            String hasChangesetTable = String.format("SELECT count(*) FROM %s.sqlite_master WHERE type = ? AND name = ?;", trackingInfo.getDatabaseAlias());

            long current_queue_csn = 0;
            // The changeset_queue table may not exist yet in the attached file, so its max CSN is
            // read only after checking that schema's sqlite_master; otherwise it stays 0.
            if(QueryHelper.getIntFrom(database.rawQuery(hasChangesetTable, new Object[]{"table", "changeset_queue"}), 0) > 0) {
                current_queue_csn = QueryHelper.getIntFrom(database.rawQuery(changeSetCountSql, new Object[0]), 0);
            }

            database.rawExecSQL(String.format("SELECT session_stop('%s', %s);", trackingInfo.getDatabaseAlias(), nextLocalQueueCsn));

            long changeSetCount = 0;
            // Same check repeated after session_stop, which may have created the queue table or
            // added rows to it.
            if(QueryHelper.getIntFrom(database.rawQuery(hasChangesetTable, new Object[]{"table", "changeset_queue"}), 0) > 0) {
                changeSetCount = QueryHelper.getIntFrom(database.rawQuery(changeSetCountSql, new Object[0]), 0);
            }

            this.log("Session tracking stopped for %s", database.getPath());
            // The commit has to come first because SQLite refuses to DETACH a database while a
            // transaction is open.
            this.db.execSQL("COMMIT TRANSACTION;");
            inTransaction = false;
            database.execSQL(String.format("DETACH DATABASE %s", trackingInfo.getDatabaseAlias()));

            // Example: max csn 7 before and 9 after means session_stop queued changesets, so
            // local_queue_csn becomes nextLocalQueueCsn and 9 is returned; 7 and 7 leave the CSN
            // untouched and return absent.
            if(current_queue_csn != changeSetCount){
                this.log("Updating local_queue_csn to %s", nextLocalQueueCsn);
                this.db.execSQL("UPDATE zetetic_sync SET local_queue_csn = ?;", new Object[]{ nextLocalQueueCsn });
                nextCsn = Optional.of(changeSetCount);
            }
        }
        catch (Exception ex){
            Timber.tag(this.TAG).e(ex, "Error stopping session tracking");
            if(this.db != null && inTransaction){
                this.db.execSQL("ROLLBACK TRANSACTION;");
            }
        }

        return nextCsn;
    }

    public boolean verifyApplicationSchemaApplied()
    {
        SQLiteDatabase db = this.getDatabase();
        if(db != null){
            // Only exactly the current schema passes; both older and newer versions return false.
            return ApplicationMigrationStore.CURRENT_SCHEMA_VERSION == QueryHelper.getSchemaVersion(db);
        }
        return false;
    }

    @Override
    public void startSessionTracking() {
        SQLiteDatabase database = this.getDatabase();
        if(database == null) {
            throw new RuntimeException("Unable to start session tracking with null connection");
        }

        // Produces session_start('categories','entries',...) with every SessionTrackingTables name
        // quoted by the lambda and comma-joined in array order.
        database.rawExecSQL(String.format("SELECT session_start(%s);",
                TextUtils.join(",", Collections.select(SessionTrackingTables, p -> String.format("'%s'", p)))));

        Timber.tag(this.TAG).i("Session tracking started for %s", database.getPath());
    }

    @Override
    public void startApplyingChangesets() {
        // Sets the applying_changeset row of session_state to 1, and stopApplyingChangesets sets
        // it back to 0; if that row is missing nothing changes and the call returns 0.
        executeNonQuery("UPDATE session_state SET state = ? WHERE id = ?;", new Object[] { 1, "applying_changeset" });
    }

    @Override
    public void stopApplyingChangesets() {
        executeNonQuery("UPDATE session_state SET state = ? WHERE id = ?;", new Object[] { 0, "applying_changeset" });
    }

    @Override
    public void detachDatabase(String databaseName) {
        try {
            SQLiteDatabase database = this.getDatabase();
            if(database != null) {
                database.execSQL(String.format("DETACH DATABASE %s;", databaseName));
            }
        }
        catch (Exception e) {
            Timber.tag(this.TAG).e(e, "Failed to detach database:%s", databaseName);
        }
    }

    @Override
    public Optional<Long> stopSessionTracking() {
        Optional<Long> nextCsn = Optional.absent();
        Optional<SessionSyncTrackingInfo> info = this.getSessionSyncTrackingInfo();
        if(info.isPresent()){
            nextCsn = this.stopSessionTracking(info.get());
        }
        return nextCsn;
    }
}
