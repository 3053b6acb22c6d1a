/*
 * Adds nullable TEXT timestamp columns to five tables: updated_at on categories, entries, fields,
 * types and preferences, and created_at on entries, fields and preferences.
 */
package net.zetetic.strip.migrations;

import net.sqlcipher.database.SQLiteDatabase;

public class AddAuditFields implements Migration {
    @Override
    public void apply(SQLiteDatabase database) {
        // Every statement here adds a column and none renames a table. The added columns match
        // ones that BaseSchema's CREATE TABLE statements already declare.
        String RENAME_TABLE_CATEGORIES = "ALTER TABLE categories ADD COLUMN updated_at TEXT;";
        String RENAME_TABLE_ENTRIES = "ALTER TABLE entries ADD COLUMN created_at TEXT;";
        String ALTER_TABLE_ENTRIES_UPDATED_AT = "ALTER TABLE entries ADD COLUMN updated_at TEXT;";
        String RENAME_TABLE_FIELDS = "ALTER TABLE fields ADD COLUMN created_at TEXT;";
        String ALTER_TABLE_FIELDS_UPDATED_AT = "ALTER TABLE fields ADD COLUMN updated_at TEXT;";
        String ALTER_TABLE_TYPES = "ALTER TABLE types ADD COLUMN updated_at TEXT;";
        String ALTER_TABLE_PREFERENCES_CREATED_AT = "ALTER TABLE preferences ADD COLUMN created_at TEXT;";
        String ALTER_TABLE_PREFERENCES_UPDATED_AT = "ALTER TABLE preferences ADD COLUMN updated_at TEXT;";

        String[] schemaCommands = new String[]{
                RENAME_TABLE_CATEGORIES,
                RENAME_TABLE_ENTRIES,
                ALTER_TABLE_ENTRIES_UPDATED_AT,
                RENAME_TABLE_FIELDS,
                ALTER_TABLE_FIELDS_UPDATED_AT,
                ALTER_TABLE_TYPES,
                ALTER_TABLE_PREFERENCES_CREATED_AT,
                ALTER_TABLE_PREFERENCES_UPDATED_AT
        };

        // Statements run in array order with no error handling. SQLite rejects adding a column
        // that already exists, and that exception leaves the loop, so the later columns are not
        // added.
        for (String command : schemaCommands) {
            database.rawExecSQL(command);
        }
    }
}
