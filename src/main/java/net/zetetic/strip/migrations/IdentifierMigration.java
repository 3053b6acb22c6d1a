/*
 * Creates the changeset_databases and identifier tables if they are absent, then records the given
 * UUID and maximum schema number as an identifier row. Creating the tables first means the insert
 * never meets a missing table. Nothing makes uuid unique, so each run adds another row rather than
 * replacing one.
 */
package net.zetetic.strip.migrations;

import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;

class IdentifierMigration implements Migration {
    private final UUID uuid;
    private final int maxSchema;

    public IdentifierMigration(UUID uuid, int maxSchema) {
        this.uuid = uuid;
        this.maxSchema = maxSchema;
    }

    @Override
    public void apply(SQLiteDatabase database) {
        database.rawExecSQL("CREATE TABLE IF NOT EXISTS changeset_databases ( id INTEGER PRIMARY KEY AUTOINCREMENT, filename TEXT, max_csn INTEGER, size INTEGER);");
        database.rawExecSQL("CREATE TABLE IF NOT EXISTS identifier ( id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL, max_schema INTEGER);");
        String insertIdentifierSQL = "INSERT into identifier(uuid, max_schema) VALUES(?, ?);";
        database.execSQL(insertIdentifierSQL, new Object[] { uuid.toString(), maxSchema });
    }
}
