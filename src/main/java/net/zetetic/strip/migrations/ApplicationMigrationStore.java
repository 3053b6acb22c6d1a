/*
 * Supplies the schema migrations for the app's SQLCipher database: a setup list for a new
 * database, one step per schema version from 8 through 31 for upgrades, and a prefix step that
 * drops the legacy ditto triggers. getMigrations walks every version after fromVersion up to
 * toVersion and appends that version's migration, so the list is in ascending version order. Some
 * versions query the passed database while the list is built, reading a type count, table and
 * column checks, the sync key and a queue sequence number, and bake the answers into SQL text.
 * Version 30 instead defers its two table checks into ConditionalMigration predicates. The
 * tableExists, tableContainsColumn and syncRecordExists helpers log failures through Timber and
 * return false instead of throwing.
 */
package net.zetetic.strip.migrations;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.SyncKey;
import net.zetetic.strip.repositories.DataStore;
import net.zetetic.strip.repositories.DefaultDataStore;
import net.zetetic.strip.services.sync.core.SessionSyncTrackingInfo;
import timber.log.Timber;

/**
 * Its only state is the sample-data flag fixed at construction; the upgrade list is rebuilt on
 * each getMigrations call from the versions and database it is given.
 */
public class ApplicationMigrationStore extends MigrationStore {
    /**
     * Matches the literal returned by getCurrentSchemaVersion and the highest case in
     * getMigrations; a new schema version needs a new case there and both values raised.
     */
    public static final int CURRENT_SCHEMA_VERSION = 31;

    /**
     * Uses the runtime class's simple name, so a subclass instance logs under its own name.
     */
    private final String TAG = getClass().getSimpleName();
    /**
     * True, the no-argument default, makes a new database receive default types and sample rows;
     * false gives the bare schema only.
     */
    private final boolean includeSampleData;

    /**
     * Used by version 30 after the categories rebuild. DATETIME(x) is NULL both when x is NULL and
     * when SQLite cannot parse x as a time, so each statement stamps the current UTC time into
     * audit columns that are empty or unreadable, including columns that version 29 set to NULL
     * because it could not parse them. tombstone_deletes and changeset_remotes get only
     * updated_at, and entries_touched_at gets touched_at.
     */
    public static String[] Schema30AuditFieldCleanupCommands = new String[] {
            "UPDATE categories SET created_at = DATETIME('now') WHERE DATETIME(created_at) IS NULL;",
            "UPDATE categories SET updated_at = DATETIME('now') WHERE DATETIME(updated_at) IS NULL;",
            "UPDATE entries SET created_at = DATETIME('now') WHERE DATETIME(created_at) IS NULL;",
            "UPDATE entries SET updated_at = DATETIME('now') WHERE DATETIME(updated_at) IS NULL;",
            "UPDATE fields SET created_at = DATETIME('now') WHERE DATETIME(created_at) IS NULL;",
            "UPDATE fields SET updated_at = DATETIME('now') WHERE DATETIME(updated_at) IS NULL;",
            "UPDATE types SET created_at = DATETIME('now') WHERE DATETIME(created_at) IS NULL;",
            "UPDATE types SET updated_at = DATETIME('now') WHERE DATETIME(updated_at) IS NULL;",
            "UPDATE preferences SET created_at = DATETIME('now') WHERE DATETIME(created_at) IS NULL;",
            "UPDATE preferences SET updated_at = DATETIME('now') WHERE DATETIME(updated_at) IS NULL;",
            "UPDATE tombstone_deletes SET updated_at = DATETIME('now') WHERE DATETIME(updated_at) IS NULL;",
            "UPDATE attachments SET created_at = DATETIME('now') WHERE DATETIME(created_at) IS NULL;",
            "UPDATE attachments SET updated_at = DATETIME('now') WHERE DATETIME(updated_at) IS NULL;",
            "UPDATE thumbnails SET created_at = DATETIME('now') WHERE DATETIME(created_at) IS NULL;",
            "UPDATE thumbnails SET updated_at = DATETIME('now') WHERE DATETIME(updated_at) IS NULL;",
            "UPDATE binaries SET created_at = DATETIME('now') WHERE DATETIME(created_at) IS NULL;",
            "UPDATE binaries SET updated_at = DATETIME('now') WHERE DATETIME(updated_at) IS NULL;",
            "UPDATE changeset_remotes SET updated_at = DATETIME('now') WHERE DATETIME(updated_at) IS NULL;",
            "UPDATE entries_touched_at SET touched_at = DATETIME('now') WHERE DATETIME(touched_at) IS NULL;"
    };

    /**
     * Rename, copy, drop. The column lists on both sides map values by name, so the new column
     * order cannot swap created_at and updated_at. The indexes and the tombstone trigger follow the
     * renamed table and are removed with DROP TABLE entries_old, which frees their names for the
     * CREATE statements. This is the same sequence version 17 uses, with the trigger it adds later.
     */
    public static final String[] FixEntryTableAuditFieldOrderingSQL = new String[]{
            "ALTER TABLE entries RENAME TO entries_old;",
            "CREATE TABLE IF NOT EXISTS entries (id TEXT PRIMARY KEY, category_id TEXT, name TEXT, image TEXT, touched_at TEXT, updated_at TEXT, created_at TEXT, idx INTEGER, type INTEGER DEFAULT 0, is_favorite INTEGER DEFAULT 0, is_template INTEGER DEFAULT 0);",
            "INSERT INTO entries (id, category_id, name, image, touched_at, created_at, updated_at, idx, type, is_favorite, is_template) SELECT id, category_id, name, image, touched_at, created_at, updated_at, idx, type, is_favorite, is_template FROM entries_old;",
            "DROP TABLE entries_old;",
            "CREATE INDEX entries_category_id_idx ON entries(category_id);",
            "CREATE INDEX entries_name_idx ON entries(name);",
            "CREATE INDEX entries_touched_at_idx ON entries(touched_at);",
            "CREATE INDEX entries_idx_idx ON entries(idx);",
            "CREATE INDEX entries_type_idx ON entries(type);",
            "CREATE INDEX entries_is_favorite_idx ON entries(is_favorite);",
            "CREATE INDEX entries_is_template_idx ON entries(is_template);",
            "CREATE TRIGGER tombstone_entries_delete AFTER DELETE ON entries WHEN (SELECT state FROM session_state WHERE id = 'applying_changeset') = 0 BEGIN INSERT OR IGNORE INTO tombstone_deletes(id, table_name, updated_at) VALUES(old.id, 'entries', old.updated_at); END",
    };

    /**
     * Runs a single-row count query and returns its first column; count(*) always yields one row,
     * so moveToFirst has a row to land on. There is no exception handling here, so a failing query
     * propagates out of getMigrations.
     */
    private long getCount(SQLiteDatabase database, String sql) {
        long count = 0;

        // The bind array is empty because the only caller passes fully literal SQL.
        Cursor cursor = database.rawQuery(sql, new Object[0]);
        if(cursor != null) {
            cursor.moveToFirst();
            count = cursor.getLong(0);
            cursor.close();
        }

        return count;
    }

    /**
     * Reports whether the sync table holds a row; a missing table or any other failure is logged
     * and read as false, so version 24 then skips the sequence lookup and only adds the column.
     */
    private boolean syncRecordExists(SQLiteDatabase database) {
        boolean syncRecordExists = false;
        try {
            SQLiteStatement statement = database.compileStatement("SELECT count(*) FROM zetetic_sync;");
            // The table was created with CHECK(id = 1), which allows at most one row, so this is
            // effectively a 0-or-1 test.
            syncRecordExists = statement.simpleQueryForLong() > 0;
            statement.close();
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Failed to determine if sync record exists in zetetic_sync");
        }

        return syncRecordExists;
    }

    /**
     * Reads the CREATE statement SQLite stored for the named object and does a case-insensitive
     * text match on it rather than parsing its columns.
     */
    private boolean tableContainsColumn(SQLiteDatabase database, String tableName, String columnName) {
        boolean tableContainsColumn = false;
        try {
            Cursor cursor = database.rawQuery(
                    "SELECT sql FROM sqlite_master WHERE name = ?;", new Object[]{tableName}
            );
            // When no object has that name, moveToFirst finds no row and getString has nothing to
            // read; the resulting exception is caught below and the answer stays false.
            if (cursor != null) {
                cursor.moveToFirst();
                String sql = cursor.getString(0);
                cursor.close();
                tableContainsColumn = sql.toLowerCase().contains(columnName.toLowerCase());
            }
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Failed to determine if table:'%s' contains column:'%s'", tableName, columnName);
        }
        return tableContainsColumn;
    }

    /**
     * Counts sqlite_master entries with the given name; the match is on name alone, so an index or
     * trigger with that name would also count. A failed query is logged and read as false.
     */
    private boolean tableExists(SQLiteDatabase database, String tableName) {
        boolean tableExists = false;
        try {
            Cursor cursor = database.rawQuery(
                    "SELECT count(*) FROM sqlite_master WHERE name = ?;", new Object[]{tableName}
            );
            if (cursor != null) {
                cursor.moveToFirst();
                int count = cursor.getInt(0);
                cursor.close();
                tableExists = count > 0;
            }
        } catch (Exception e) {
            Timber.tag(TAG).e("Failed to determine if table:'%s' exists", tableName);
        }
        return tableExists;
    }

    /**
     * Default used when no choice is passed: new databases get sample data.
     */
    public ApplicationMigrationStore() {
        this(true);
    }

    public ApplicationMigrationStore(boolean includeSampleData) {
        this.includeSampleData = includeSampleData;
    }

    @Override
    public int getCurrentSchemaVersion() {
        return 31;
    }

    /**
     * Returns migrations for every version v with fromVersion < v <= toVersion; versions outside 8
     * to 31 match no case and add nothing, and equal versions give an empty list. For example,
     * from 28 to 31 the loop visits 29, 30 and 31 and returns five entries: one for 29, three for
     * 30 (two conditional and one SQL migration) and one for 31.
     */
    @Override
    public List<Migration> getMigrations(SQLiteDatabase database, int fromVersion, int toVersion) {
        List<Migration> migrations = new ArrayList<>();
        for (int i = fromVersion + 1; i <= toVersion; i++) {
            switch (i) {
                // Versions 8 through 15 each map to a dedicated Migration class.
                case 8:
                    migrations.add(new AddMaskingToFieldType());
                    break;
                case 9:
                    migrations.add(new AddAuditFields());
                    break;
                case 10:
                    migrations.add(new UpdateAuditFieldValues());
                    break;
                case 11:
                    migrations.add(new UpdateFieldTypeMaskingAndAddTagSchema());
                    break;
                case 12:
                    migrations.add(new AddIndexColumnsForCategoryEntryFieldType());
                    break;
                case 13:
                    migrations.add(new UpdateImageSetWithNewNames());
                    break;
                case 14:
                    migrations.add(new AddTotpMode());
                    break;
                case 15:
                    migrations.add(new AddNoteEntryType());
                    break;
                case 16:
                    // NoOp migration
                    migrations.add(new SqlMigration(""));
                    break;
                case 17:
                    // Adds the sync tables, rebuilds entries with its columns ordered touched_at,
                    // updated_at, created_at while the named column lists carry each value to its
                    // like-named column, and adds the attachment, thumbnail, binary, session_state
                    // and tombstone tables. Each delete trigger records the row id, table and last
                    // updated_at only while the applying_changeset state is 0; with no such row
                    // the subquery is NULL, the WHEN test fails, and nothing is recorded. Version
                    // 19 inserts that row. The final insert seeds tombstones from ditto_log
                    // deletes, one per object_guid with its latest timestamp.
                    String[] setupSQL = new String[] {
                        "CREATE TABLE IF NOT EXISTS zetetic_sync ( id INTEGER PRIMARY KEY CHECK(id = 1), sync_key BLOB, sync_username TEXT);",
                        "CREATE TABLE IF NOT EXISTS changeset_remotes ( id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, identifier TEXT, uuid TEXT, local_csn INTEGER NOT NULL DEFAULT 0, remote_csn INTEGER NOT NULL DEFAULT 0, updated_at TEXT);",
                        "ALTER TABLE entries RENAME TO entries_old;",
                        "CREATE TABLE IF NOT EXISTS entries (id TEXT PRIMARY KEY, category_id TEXT, name TEXT, image TEXT, touched_at TEXT, updated_at TEXT, created_at TEXT, idx INTEGER, type INTEGER DEFAULT 0, is_favorite INTEGER DEFAULT 0, is_template INTEGER DEFAULT 0);",
                        "INSERT INTO entries (id, category_id, name, image, touched_at, created_at, updated_at, idx, type, is_favorite, is_template) SELECT id, category_id, name, image, touched_at, created_at, updated_at, idx, type, is_favorite, is_template FROM entries_old;",
                        "DROP TABLE entries_old;",
                        "CREATE INDEX entries_category_id_idx ON entries(category_id);",
                        "CREATE INDEX entries_name_idx ON entries(name);",
                        "CREATE INDEX entries_touched_at_idx ON entries(touched_at);",
                        "CREATE INDEX entries_idx_idx ON entries(idx);",
                        "CREATE INDEX entries_type_idx ON entries(type);",
                        "CREATE INDEX entries_is_favorite_idx ON entries(is_favorite);",
                        "CREATE INDEX entries_is_template_idx ON entries(is_template);",
                        "CREATE TABLE IF NOT EXISTS attachments (id TEXT PRIMARY KEY, entry_id TEXT, name TEXT, created_at TEXT, updated_at TEXT, idx INTEGER, size INTEGER, mime_type TEXT, type INTEGER)",
                        "CREATE TABLE IF NOT EXISTS thumbnails (id TEXT PRIMARY KEY, attachment_id TEXT, data BLOB);",
                        "CREATE TABLE IF NOT EXISTS binaries (id TEXT PRIMARY KEY, attachment_id TEXT, data BLOB);",
                        "CREATE TABLE IF NOT EXISTS session_state(id TEXT PRIMARY KEY, state INTEGER DEFAULT 0);",
                        "CREATE TABLE IF NOT EXISTS tombstone_deletes(id TEXT PRIMARY KEY, table_name TEXT, updated_at TEXT);",
                        "CREATE TRIGGER tombstone_categories_delete AFTER DELETE ON categories WHEN (SELECT state FROM session_state WHERE id = 'applying_changeset') = 0 BEGIN INSERT OR IGNORE INTO tombstone_deletes(id, table_name, updated_at) VALUES(old.id, 'categories', old.updated_at); END",
                        "CREATE TRIGGER tombstone_entries_delete AFTER DELETE ON entries WHEN (SELECT state FROM session_state WHERE id = 'applying_changeset') = 0 BEGIN INSERT OR IGNORE INTO tombstone_deletes(id, table_name, updated_at) VALUES(old.id, 'entries', old.updated_at); END",
                        "CREATE TRIGGER tombstone_fields_delete AFTER DELETE ON fields WHEN (SELECT state FROM session_state WHERE id = 'applying_changeset') = 0 BEGIN INSERT OR IGNORE INTO tombstone_deletes(id, table_name, updated_at) VALUES(old.id, 'fields', old.updated_at); END",
                        "CREATE TRIGGER tombstone_types_delete AFTER DELETE ON types WHEN (SELECT state FROM session_state WHERE id = 'applying_changeset') = 0 BEGIN INSERT OR IGNORE INTO tombstone_deletes(id, table_name, updated_at) VALUES(old.id, 'types', old.updated_at); END",
                        "INSERT INTO tombstone_deletes(id, table_name, updated_at) SELECT object_guid, object_name, MAX(timestamp) as timestamp FROM ditto_log WHERE operation = 'D' AND object_name != 'preferences' GROUP BY object_guid;",
                    };
                    migrations.add(new SqlMigration(setupSQL));
                    break;
                case 18:
                    List<String> migrateEntryTypeValueSql = new ArrayList<>();
                    // Taken now, while the list is being built, against the database as it stands
                    // at this call; the result chooses which SQL is included rather than being
                    // checked when the migration runs.
                    long saactionTypeCount = getCount(database, "select count(*) from types where mode = 'saaction';");
                    // is_masked held the strings 'True' and 'False'; these two updates turn them
                    // into 1 and 0 and leave any other value as it is.
                    migrateEntryTypeValueSql.add("UPDATE types SET is_masked = 1 WHERE is_masked = 'True';");
                    migrateEntryTypeValueSql.add("UPDATE types SET is_masked = 0 WHERE is_masked = 'False';");
                    // The saaction type is inserted only when none exists, so a database that
                    // already has one gets no duplicate. Its id is 16 random bytes written as 32
                    // lowercase hex characters, and its created_at is local time, which version 29
                    // later converts to UTC.
                    if (saactionTypeCount == 0) {
                        migrateEntryTypeValueSql.add("INSERT INTO types (id, mode, name, is_masked, created_at) VALUES (lower(hex(randomblob(16))), 'saaction', 'Secret Agent Action', 0, DATETIME('now', 'localtime'));");
                    }

                    // Copies the list into the String[] form; other versions pass a List to
                    // SqlMigration directly.
                    String [] migrationSql = new String[migrateEntryTypeValueSql.size()];
                    System.arraycopy(migrateEntryTypeValueSql.toArray(), 0, migrationSql, 0, migrateEntryTypeValueSql.size());
                    migrations.add(new SqlMigration(migrationSql));
                    break;
                case 19:
                    // Upsert: creates the applying_changeset row with state 0 or resets an
                    // existing one to 0, so from then on the tombstone triggers' WHEN test is true
                    // and ordinary deletes are recorded.
                    String sql = "INSERT INTO session_state(id, state) VALUES('applying_changeset', 0) ON CONFLICT(id) DO UPDATE SET state = 0 WHERE id = 'applying_changeset';";
                    migrations.add(new SqlMigration(sql));
                    break;
                case 20:
                    List<String> migrationsSQL = new ArrayList<>();
                    // These three checks also run now, while building the list, and decide which
                    // statements are included. A tombstone_deletes table whose stored CREATE text
                    // lacks table_name is dropped and recreated in the current shape, then
                    // refilled from ditto_log when that table exists.
                    boolean containsTableName = tableContainsColumn(database, "tombstone_deletes", "table_name");
                    boolean dittoLogExists = tableExists(database, "ditto_log");
                    boolean dittoRepsExists = tableExists(database,"ditto_reps");

                    if(!containsTableName) {
                        migrationsSQL.add("DROP TABLE tombstone_deletes;");
                        migrationsSQL.add("CREATE TABLE IF NOT EXISTS tombstone_deletes(id TEXT PRIMARY KEY, table_name TEXT, updated_at TEXT);");
                        // The refill is added before the DROP TABLE ditto_log below, so within the
                        // list it reads the log before the log is removed.
                        if(dittoLogExists) {
                            migrationsSQL.add("INSERT INTO tombstone_deletes(id, table_name, updated_at) SELECT object_guid, object_name, MAX(timestamp) as timestamp FROM ditto_log WHERE operation = 'D' AND object_name != 'preferences' GROUP BY object_guid;");
                        }
                    }
                    // Dropped whether or not tombstone_deletes was rebuilt; when table_name is
                    // present and neither legacy table exists, the list for this version is empty.
                    if(dittoLogExists) {
                        migrationsSQL.add("DROP TABLE ditto_log;");
                    }
                    if(dittoRepsExists) {
                        migrationsSQL.add("DROP TABLE ditto_reps;");
                    }
                    migrations.add(new SqlMigration(migrationsSQL));
                    break;
                case 21:
                    // NoOp migration
                    migrations.add(new NoOpMigration());
                    break;
                // Clears all remote sync progress, then fills missing field audit times from the
                // parent entry's updated_at. Both created_at and updated_at take that same value,
                // and a field whose entry is missing keeps NULL because the subquery finds
                // nothing.
                case 22:
                    String[] migrationFieldAuditFields = new String[] {
                        "DELETE FROM changeset_remotes;",
                        "UPDATE fields SET updated_at = (SELECT updated_at FROM entries WHERE id = entry_id) WHERE updated_at IS NULL;",
                        "UPDATE fields SET created_at = (SELECT updated_at FROM entries WHERE id = entry_id) WHERE created_at IS NULL;"
                    };
                    migrations.add(new SqlMigration(migrationFieldAuditFields));
                    break;
                case 23:
                    // String.format only inserts the table names, giving plain ALTER TABLE ADD
                    // COLUMN statements. The three triggers extend tombstone recording to
                    // attachments, binaries and thumbnails with the same applying_changeset gate
                    // as version 17.
                    String[] addDateFields = new String[] {
                            String.format("ALTER TABLE %s ADD COLUMN created_at TEXT;", "binaries"),
                            String.format("ALTER TABLE %s ADD COLUMN updated_at TEXT;", "binaries"),
                            String.format("ALTER TABLE %s ADD COLUMN created_at TEXT;", "thumbnails"),
                            String.format("ALTER TABLE %s ADD COLUMN updated_at TEXT;", "thumbnails"),
                            "CREATE TRIGGER tombstone_attachments_delete AFTER DELETE ON attachments WHEN (SELECT state FROM session_state WHERE id = 'applying_changeset') = 0 BEGIN INSERT OR IGNORE INTO tombstone_deletes(id, table_name, updated_at) VALUES(old.id, 'attachments', old.updated_at); END",
                            "CREATE TRIGGER tombstone_binaries_delete AFTER DELETE ON binaries WHEN (SELECT state FROM session_state WHERE id = 'applying_changeset') = 0 BEGIN INSERT OR IGNORE INTO tombstone_deletes(id, table_name, updated_at) VALUES(old.id, 'binaries', old.updated_at); END",
                            "CREATE TRIGGER tombstone_thumbnails_delete AFTER DELETE ON thumbnails WHEN (SELECT state FROM session_state WHERE id = 'applying_changeset') = 0 BEGIN INSERT OR IGNORE INTO tombstone_deletes(id, table_name, updated_at) VALUES(old.id, 'thumbnails', old.updated_at); END",
                    };
                    migrations.add(new SqlMigration(addDateFields));
                    break;
                case 24:
                    List<String> commands = new ArrayList<>();
                    // The column is added when the migration runs, while its value is worked out
                    // below at list-building time; the UPDATE follows the ALTER in this list, so
                    // the column exists when it is set.
                    commands.add("ALTER TABLE zetetic_sync ADD COLUMN local_queue_csn INTEGER;");

                    if(syncRecordExists(database)) {
                        byte[] syncKey = null;
                        // Only a 32-byte key is read; if none matches, syncKey stays null and
                        // SyncKey is built from null. try-with-resources closes the cursor even
                        // when reading fails.
                        try (Cursor cursor = database.rawQuery("SELECT sync_key FROM zetetic_sync WHERE length(sync_key) = ?;", new Object[]{ 32 })) {
                            if(cursor != null && cursor.moveToNext()) {
                                syncKey = cursor.getBlob(0);
                            }
                        }

                        SyncKey key = new SyncKey(syncKey);

                        long changesetQueueSequenceNumber = 0;
                        String changesetsFilename = CodebookApplication.getInstance().getChangesetsFilename();
                        // The changesets file is attached to this connection under the alias
                        // local, with the sync key passed along, so the queue's sequence can be
                        // read through the same store.
                        SessionSyncTrackingInfo info = new SessionSyncTrackingInfo(changesetsFilename, "local", key);
                        DataStore store = new DefaultDataStore(database);
                        store.attachSessionTrackingDatabase(info);
                        try {
                            // Reads the last AUTOINCREMENT value SQLite recorded for
                            // changeset_queue. A null result fails the unboxing into long and,
                            // like any other failure here, is swallowed, leaving 0.
                            changesetQueueSequenceNumber = (Long)store.queryScalar(
                                    String.format("SELECT seq FROM %s.sqlite_sequence WHERE name = 'changeset_queue';", "local")
                            );
                        } catch (Exception ignored) {}
                        // Runs after the read whether it succeeded or not; an exception from the
                        // attach call itself is not caught and leaves getMigrations before this
                        // line.
                        store.detachDatabase("local");
                        // The number is baked into the SQL text; for example, a queue sequence of
                        // 42 gives a statement setting local_queue_csn = 42 on the sync row.
                        commands.add(String.format("UPDATE zetetic_sync SET local_queue_csn = %s;", changesetQueueSequenceNumber));
                    }

                    migrations.add(new SqlMigration(commands));
                    break;
                case 25:
                    // Adds user_id to the sync table; existing rows read it as NULL.
                    String upgradeToV25[] = new String[] {
                            "ALTER TABLE zetetic_sync ADD COLUMN user_id TEXT;"
                    };
                    migrations.add(new SqlMigration(upgradeToV25));
                    break;
                case 26:
                    // One touched_at row per entry, each value copied from entries.touched_at. The
                    // foreign key ties each row to its entry and removes it with the entry when
                    // SQLite foreign key enforcement is on, and the default fills a local-time
                    // stamp when none is given.
                    String upgradeToV26[] = new String[] {
                            "CREATE TABLE IF NOT EXISTS entries_touched_at(entry_id TEXT PRIMARY KEY, touched_at text DEFAULT(datetime('now', 'localtime')), CONSTRAINT fk_entries FOREIGN KEY (entry_id) REFERENCES entries(id) ON DELETE CASCADE);",
                            "INSERT INTO entries_touched_at(entry_id, touched_at) SELECT id, touched_at FROM entries;",
                    };
                    migrations.add(new SqlMigration(upgradeToV26));
                    break;
                case 27:
                    // Creates an empty table of remote CSNs, stored as text, keyed by an
                    // autoincrement id.
                    String upgradeToV27[] = new String[] {
                            "CREATE TABLE IF NOT EXISTS cc_remote_csns_pushed(id INTEGER PRIMARY KEY AUTOINCREMENT, remote_csn TEXT);",
                    };
                    migrations.add(new SqlMigration(upgradeToV27));
                    break;
                case 28:
                    // Adds soft-delete columns to categories, entries, fields and attachments,
                    // then writes 0 into is_deleted on every existing row; deleted_at stays NULL.
                    String upgradeToV28[] = new String[] {
                            "ALTER TABLE categories ADD COLUMN is_deleted INTEGER DEFAULT 0;",
                            "ALTER TABLE categories ADD COLUMN deleted_at TEXT;",
                            "ALTER TABLE entries ADD COLUMN is_deleted INTEGER DEFAULT 0;",
                            "ALTER TABLE entries ADD COLUMN deleted_at TEXT;",
                            "ALTER TABLE fields ADD COLUMN is_deleted INTEGER DEFAULT 0;",
                            "ALTER TABLE fields ADD COLUMN deleted_at TEXT;",
                            "ALTER TABLE attachments ADD COLUMN is_deleted INTEGER DEFAULT 0;",
                            "ALTER TABLE attachments ADD COLUMN deleted_at TEXT;",
                            "UPDATE categories SET is_deleted = 0;",
                            "UPDATE entries SET is_deleted = 0;",
                            "UPDATE fields SET is_deleted = 0;",
                            "UPDATE attachments SET is_deleted = 0;"
                    };
                    migrations.add(new SqlMigration(upgradeToV28));
                    break;
                case 29:
                    // DATETIME(x, 'utc') reads x as local time and converts it to UTC, so in a
                    // zone two hours ahead of UTC a stored 12:00:00 becomes 10:00:00; a value
                    // SQLite cannot parse becomes NULL. Each statement shifts values by the zone
                    // offset, so applying it twice would shift them twice.
                    String upgradeToV29[] = new String[] {
                            "UPDATE categories SET created_at = DATETIME(created_at, 'utc')," +
                                    "updated_at = DATETIME(updated_at, 'utc');",
                            "UPDATE entries SET touched_at = DATETIME(touched_at, 'utc')," +
                                    "updated_at = DATETIME(updated_at, 'utc')," +
                                    "created_at = DATETIME(created_at, 'utc');",
                            "UPDATE fields SET created_at = DATETIME(created_at, 'utc')," +
                                    "updated_at = DATETIME(updated_at, 'utc');",
                            "UPDATE types SET created_at = DATETIME(created_at, 'utc')," +
                                    "updated_at = DATETIME(updated_at, 'utc');",
                            "UPDATE preferences SET created_at = DATETIME(created_at, 'utc')," +
                                    "updated_at = DATETIME(updated_at, 'utc');",
                            "UPDATE tombstone_deletes SET updated_at = DATETIME(updated_at, 'utc');",
                            "UPDATE attachments SET created_at = DATETIME(created_at, 'utc')," +
                                    "updated_at = DATETIME(updated_at, 'utc');",
                            "UPDATE thumbnails SET created_at = DATETIME(created_at, 'utc')," +
                                    "updated_at = DATETIME(updated_at, 'utc');",
                            "UPDATE binaries SET created_at = DATETIME(created_at, 'utc')," +
                                    "updated_at = DATETIME(updated_at, 'utc');",
                            "UPDATE changeset_remotes SET updated_at = DATETIME(updated_at, 'utc');",
                            "ALTER TABLE entries_touched_at RENAME TO entries_touched_at_old;",
                            "CREATE TABLE entries_touched_at(" +
                                    "entry_id TEXT PRIMARY KEY, " +
                                    "touched_at TEXT DEFAULT(datetime('now')), " +
                                    "CONSTRAINT fk_entries FOREIGN KEY (entry_id) " +
                                    "REFERENCES entries(id) ON DELETE CASCADE);",
                            "INSERT INTO entries_touched_at(entry_id, touched_at) " +
                                    "SELECT entry_id, DATETIME(touched_at, 'utc') " +
                                    "FROM entries_touched_at_old;",
                            "DROP TABLE entries_touched_at_old;"
                    };
                    // The entries_touched_at rebuild in this array changes its default to
                    // datetime('now'), which is UTC, and converts the copied values the same way;
                    // the old table is renamed first so the new one can take the name, then
                    // dropped.
                    migrations.add(new SqlMigration(upgradeToV29));
                    break;
                // Adds three migrations in this order: two conditional ones, then the SQL list
                // built below.
                case 30:
                    List<String> upgradeToV30 = new ArrayList<>();

                    // drop a leftover entries_touched_at_old table if one exists
                    migrations.add(new ConditionalMigration((db)-> {
                        return tableExists(database, "entries_touched_at_old");
                    }, ListUtils.singletonList("DROP TABLE entries_touched_at_old;")));

                    // recreate entries_touched_at from entries when a table named entrie_touched_at exists
                    migrations.add(new ConditionalMigration((db)-> {
                        return tableExists(database, "entrie_touched_at");
                    }, Arrays.asList(new String[] {
                        "CREATE TABLE entries_touched_at(entry_id TEXT PRIMARY KEY, touched_at TEXT DEFAULT(datetime('now')), CONSTRAINT fk_entries FOREIGN KEY (entry_id) REFERENCES entries(id) ON DELETE CASCADE);",
                        "INSERT INTO entries_touched_at(entry_id, touched_at) SELECT id, touched_at FROM entries;"
                    })));

                    // rebuild the categories table, then fill in missing audit timestamps
                    upgradeToV30.add("CREATE TABLE IF NOT EXISTS categories_temp(id TEXT PRIMARY KEY, name TEXT, image TEXT, created_at TEXT, updated_at TEXT, idx INTEGER, is_deleted INTEGER DEFAULT 0, deleted_at TEXT);");
                    // SELECT * copies by position, so this relies on categories having exactly
                    // these eight columns in this order: id, name, image, created_at, updated_at,
                    // idx, is_deleted, deleted_at.
                    upgradeToV30.add("INSERT INTO categories_temp(id, name, image, created_at, updated_at, idx, is_deleted, deleted_at) SELECT * FROM categories;");
                    // Dropping categories also removes its indexes and the tombstone trigger, so
                    // both are recreated after the rename.
                    upgradeToV30.add("DROP TABLE categories;");
                    upgradeToV30.add("ALTER TABLE categories_temp RENAME TO categories;");
                    // Indexes and trigger come after the rename so they attach to the table now
                    // named categories.
                    upgradeToV30.add("CREATE INDEX categories_name_id ON categories(name);");
                    upgradeToV30.add("CREATE INDEX categories_idx_idx ON categories(idx);");
                    upgradeToV30.add("CREATE TRIGGER tombstone_categories_delete AFTER DELETE ON categories WHEN (SELECT state FROM session_state WHERE id = 'applying_changeset') = 0 BEGIN INSERT OR IGNORE INTO tombstone_deletes(id, table_name, updated_at) VALUES(old.id, 'categories', old.updated_at); END");

                    // Runs after the rebuild, in the same SQL migration, to fill empty or
                    // unreadable audit times across all tables.
                    upgradeToV30.addAll(Arrays.asList(Schema30AuditFieldCleanupCommands));

                    migrations.add(new SqlMigration(upgradeToV30));
                    break;
                case 31:
                    // Same rebuild for types: SELECT * is positional, so types must have exactly
                    // id, mode, name, created_at, is_masked, updated_at, idx in that order. The
                    // DROP removes the indexes and tombstone trigger, which are recreated after
                    // the rename.
                    String upgradeToV31[] = new String[] {
                            "CREATE TABLE IF NOT EXISTS types_temp(id TEXT PRIMARY KEY, mode TEXT, name TEXT, created_at TEXT, is_masked INTEGER DEFAULT 0, updated_at TEXT, idx INTEGER);",
                            "INSERT INTO types_temp(id, mode, name, created_at, is_masked, updated_at, idx) SELECT * FROM types;",
                            "DROP TABLE types;",
                            "ALTER TABLE types_temp RENAME TO types;",
                            "CREATE INDEX types_mode_idx ON types(mode);",
                            "CREATE INDEX types_idx_idx ON types(idx);",
                            "CREATE TRIGGER tombstone_types_delete AFTER DELETE ON types WHEN (SELECT state FROM session_state WHERE id = 'applying_changeset') = 0 BEGIN INSERT OR IGNORE INTO tombstone_deletes(id, table_name, updated_at) VALUES(old.id, 'types', old.updated_at); END",
                    };
                    migrations.add(new SqlMigration(upgradeToV31));
                    break;
            }
        }

        return migrations;
    }

    /**
     * A new database gets the full schema from BaseSchema; only with sample data are the default
     * types and sample rows added after it, in that order. Both returned lists are fixed-size, so
     * callers cannot append to them.
     */
    @Override
    public List<Migration> getMigrationsForSetup(SQLiteDatabase database) {
        if(includeSampleData) {
            return Arrays.asList(new Migration[]{
                    new BaseSchema(),
                    new InsertDefaultTypes(),
                    new InsertSampleData()
            });
        } else {
            return Collections.singletonList(
                    new BaseSchema()
            );
        }
    }

    /**
     * Drops every trigger named with the _ditto_after_ pattern on the app tables; IF EXISTS lets
     * the same statements run on databases that never had these triggers or already lost them.
     */
    @Override
    public List<Migration> getPrefixMigrations() {
        return Collections.singletonList(
                new SqlMigration(new String[] {
                        // drop all ditto-related triggers
                        "DROP TRIGGER IF EXISTS categories_ditto_after_delete",
                        "DROP TRIGGER IF EXISTS categories_ditto_after_insert",
                        "DROP TRIGGER IF EXISTS categories_ditto_after_update",
                        "DROP TRIGGER IF EXISTS entries_ditto_after_delete",
                        "DROP TRIGGER IF EXISTS entries_ditto_after_insert",
                        "DROP TRIGGER IF EXISTS entries_ditto_after_update",
                        "DROP TRIGGER IF EXISTS entries_tags_ditto_after_delete",
                        "DROP TRIGGER IF EXISTS entries_tags_ditto_after_insert",
                        "DROP TRIGGER IF EXISTS entries_tags_ditto_after_update",
                        "DROP TRIGGER IF EXISTS fields_ditto_after_delete",
                        "DROP TRIGGER IF EXISTS fields_ditto_after_insert",
                        "DROP TRIGGER IF EXISTS fields_ditto_after_update",
                        "DROP TRIGGER IF EXISTS preferences_ditto_after_delete",
                        "DROP TRIGGER IF EXISTS preferences_ditto_after_insert",
                        "DROP TRIGGER IF EXISTS preferences_ditto_after_update",
                        "DROP TRIGGER IF EXISTS tags_ditto_after_delete",
                        "DROP TRIGGER IF EXISTS tags_ditto_after_insert",
                        "DROP TRIGGER IF EXISTS tags_ditto_after_update",
                        "DROP TRIGGER IF EXISTS types_ditto_after_delete",
                        "DROP TRIGGER IF EXISTS types_ditto_after_insert",
                        "DROP TRIGGER IF EXISTS types_ditto_after_update"
                })
        );
    }
}
