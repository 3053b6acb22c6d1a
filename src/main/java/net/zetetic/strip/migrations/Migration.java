/*
 * A single schema or data step, carried out by calling apply with the open database.
 */
package net.zetetic.strip.migrations;

import net.sqlcipher.database.SQLiteDatabase;

public interface Migration {
    void apply(SQLiteDatabase database);
}
