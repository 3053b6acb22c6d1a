/*
 * Adds an is_masked INTEGER column to types, and SQLite fills existing rows with the default 0.
 */
package net.zetetic.strip.migrations;

import net.sqlcipher.database.SQLiteDatabase;

public class AddMaskingToFieldType implements Migration {
    @Override
    public void apply(SQLiteDatabase database) {
            database.rawExecSQL("ALTER TABLE types ADD COLUMN is_masked INTEGER DEFAULT 0;");
    }
}
