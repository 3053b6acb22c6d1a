/*
 * Manages the schema of the changeset_queue table across four numbered versions.
 * getMigrationsForSetup either builds the table in its full shape or, for an unversioned database
 * that already has the table, marks it version 1 and returns the upgrade steps. getMigrations maps
 * each version after fromVersion, up to toVersion, to its SQL steps. Migrations are only collected
 * into a list here, not run, so the private schema checks see the database as it was before any of
 * them ran. This is what lets version 4 add only what a database lacks.
 */
package net.zetetic.strip.migrations;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

public class ChangesetsOutputMigrationStore extends MigrationStore {

    private final int currentSchemaVersion = 4;
    /**
     * Creates the table with the columns of version 1 plus the two that version 2 adds, in one
     * CREATE. Setup returns it in every case except the unversioned database that already has the
     * table.
     */
    private final Migration fullSchema;

    public ChangesetsOutputMigrationStore() {
        super();
        fullSchema = new SqlMigration("CREATE TABLE IF NOT EXISTS changeset_queue ( id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                " occurred_at TEXT, " +
                " changeset BLOB NOT NULL, " +
                " is_inverted INTEGER NOT NULL DEFAULT 0, " +
                "csn INTEGER, " +
                "chunk_index INTEGER NOT NULL DEFAULT 0);");
    }

    private boolean columnExist(SQLiteDatabase database, String column) {
        final String query = "SELECT count(*) FROM pragma_table_info(?) WHERE name = ?;";

        boolean columnExist = false;
        Cursor cursor = database.rawQuery(query, new String[]{"changeset_queue", column});
        if (cursor != null && cursor.moveToFirst()) {
            columnExist = cursor.getInt(0) > 0;
            cursor.close();
        }
        return columnExist;
    }

    /**
     * True when any sqlite_master entry, of any type, is named changeset_queue.
     */
    private boolean getChangeSetQueueTableExist(SQLiteDatabase database) {

        final String query = "SELECT count(*) FROM sqlite_master WHERE name = 'changeset_queue';";
        SQLiteStatement stat = database.compileStatement(query);
        boolean changeSetQueueTableExist = stat.simpleQueryForLong() > 0;
        stat.close();

        return changeSetQueueTableExist;
    }

    /**
     * Uses the same count-and-compare approach as columnExist, but restricted to index entries in
     * sqlite_master.
     */
    private boolean indexExists(SQLiteDatabase database, String indexName) {

        final String query = "SELECT count(*) FROM sqlite_master WHERE type='index' and name=?;";

        boolean indexExists = false;
        Cursor cursor = database.rawQuery(query, new String[]{indexName});
        if (cursor != null && cursor.moveToFirst()) {
            indexExists = cursor.getInt(0) > 0;
            cursor.close();
        }
        return indexExists;
    }

    @Override
    List<Migration> getMigrations(SQLiteDatabase database, int fromVersion, int toVersion) {
        List<Migration> migrations = new ArrayList<>();

        boolean addedExtraColumns = false;
        boolean addedIndex = false;

        for (int i = fromVersion + 1; i <= toVersion; i++) {
            switch (i) {
                case 1:
                    // The version-1 table lacks csn and chunk_index, which version 2 adds.
                    if (!getChangeSetQueueTableExist(database)) {
                        migrations.add(new SqlMigration("CREATE TABLE IF NOT EXISTS changeset_queue ( id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                                " occurred_at TEXT, " +
                                " changeset BLOB NOT NULL, " +
                                " is_inverted INTEGER NOT NULL DEFAULT 0);"));
                    }
                    break;

                case 2:
                    List<String> commands2 = new ArrayList<>();
                    commands2.add("ALTER TABLE changeset_queue ADD COLUMN csn INTEGER;");
                    commands2.add("ALTER TABLE changeset_queue ADD COLUMN chunk_index INTEGER NOT NULL DEFAULT 0;");
                    // Backfills csn from id, so rows that existed before the column get distinct
                    // values in insertion order.
                    commands2.add("UPDATE changeset_queue SET csn = id;");
                    migrations.add(new SqlMigration(commands2));

                    addedExtraColumns = true;
                    break;

                case 3:
                    List<String> commands3 = new ArrayList<>();
                    commands3.add("CREATE INDEX csn_changeset_queue_idx ON changeset_queue(csn);");
                    migrations.add(new SqlMigration(commands3));
                    addedIndex = true;
                    break;

                case 4:
                    // Repairs databases that skipped versions 2 or 3
                    List<String> commands4 = new ArrayList<>();
                    if (!addedExtraColumns) {
                        boolean isNewCsnColumn;
                        if (!columnExist(database, "csn")) {
                            commands4.add("ALTER TABLE changeset_queue ADD COLUMN csn INTEGER;");
                            isNewCsnColumn = true;
                        } else {
                            isNewCsnColumn = false;
                        }

                        if (!columnExist(database, "chunk_index")) {
                            // Only a csn column added here is backfilled, so an existing csn keeps
                            // its values.
                            commands4.add("ALTER TABLE changeset_queue ADD COLUMN chunk_index INTEGER NOT NULL DEFAULT 0;");
                        }

                        // The UPDATE is queued after the ALTERs because it needs the csn column to
                        // exist when it runs.
                        if (isNewCsnColumn) {
                            commands4.add("UPDATE changeset_queue SET csn = id;");
                        }
                    }

                    if (!addedIndex) {
                        if (!indexExists(database, "csn_changeset_queue_idx")) {
                            commands4.add("CREATE INDEX csn_changeset_queue_idx ON changeset_queue(csn);");
                        }
                    }

                    // Added even when commands4 is empty, as it is when both flags are set.
                    migrations.add(new SqlMigration(commands4));

                    break;
            }
        }

        return migrations;
    }

    @Override
    public List<Migration> getMigrationsForSetup(SQLiteDatabase database) {
        boolean changeSetQueueTableExist = getChangeSetQueueTableExist(database);
        int schemaVersion = database.getVersion();

        if (changeSetQueueTableExist && schemaVersion == 0) {
            database.setVersion(1);
            return getMigrations(database, 1, currentSchemaVersion);
        }

        return Collections.singletonList(fullSchema);
    }

    @Override
    public List<Migration> getPrefixMigrations() {
        // Returns a new, empty, mutable list on every call.
        return new ArrayList<>();
    }

    @Override
    public int getCurrentSchemaVersion() {
        return currentSchemaVersion;
    }
}
