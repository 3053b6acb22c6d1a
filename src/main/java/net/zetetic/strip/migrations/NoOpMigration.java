/*
 * A migration whose apply does nothing, leaving the database unchanged.
 */
package net.zetetic.strip.migrations;

import net.sqlcipher.database.SQLiteDatabase;

public class NoOpMigration implements Migration {
    @Override
    public void apply(SQLiteDatabase database) { }
}
