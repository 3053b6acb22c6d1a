/*
 * Calls the database's ditto_detach function on seven tables, then ditto_attach on the same seven
 * tables in the same order.
 */
package net.zetetic.strip.migrations;

import net.sqlcipher.database.SQLiteDatabase;

public class SyncTablesWithDitto implements Migration {

    @Override
    public void apply(SQLiteDatabase db) {
        // Every detach finishes before any attach starts. Each SELECT is run only for the effect
        // of its function call.
        db.rawExecSQL("SELECT ditto_detach('categories');");
        db.rawExecSQL("SELECT ditto_detach('entries');");
        db.rawExecSQL("SELECT ditto_detach('fields');");
        db.rawExecSQL("SELECT ditto_detach('types');");
        db.rawExecSQL("SELECT ditto_detach('preferences');");
        db.rawExecSQL("SELECT ditto_detach('tags');");
        db.rawExecSQL("SELECT ditto_detach('entries_tags');");
        db.rawExecSQL("SELECT ditto_attach('categories');");
        db.rawExecSQL("SELECT ditto_attach('entries');");
        db.rawExecSQL("SELECT ditto_attach('fields');");
        db.rawExecSQL("SELECT ditto_attach('types');");
        db.rawExecSQL("SELECT ditto_attach('preferences');");
        db.rawExecSQL("SELECT ditto_attach('tags');");
        db.rawExecSQL("SELECT ditto_attach('entries_tags');");
    }
}
