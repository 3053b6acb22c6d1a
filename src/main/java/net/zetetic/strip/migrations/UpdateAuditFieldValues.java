/*
 * Backfills missing audit timestamps. Null updated_at values in categories and entries become the
 * current time. Null created_at values in entries are copied from the timestamp of the entry's 'I'
 * operation row in ditto_log.
 */
package net.zetetic.strip.migrations;

import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

public class UpdateAuditFieldValues implements Migration {
    @Override
    public void apply(SQLiteDatabase database) {
        String[] commands = {
                "UPDATE categories SET updated_at = DATETIME('now') WHERE updated_at IS NULL;",
                "UPDATE entries SET updated_at = DATETIME('now') WHERE updated_at IS NULL;",
        };
        for(String commandText : commands) {
            database.rawExecSQL(commandText);
        }

        // An entry with several matching log rows is updated once per row, so the last row the
        // cursor returns wins. Entries with no such log row keep a null created_at.
        String entriesWithEmptyCreatedAtSQL = "SELECT e.id, d.timestamp FROM entries e INNER JOIN ditto_log d ON d.object_guid = e.id WHERE e.created_at IS NULL AND d.operation = 'I';";
        Cursor cursor = database.rawQuery(entriesWithEmptyCreatedAtSQL, new String[] {});
        if(cursor != null) {
            while(cursor.moveToNext()) {
                String entryId = cursor.getString(0);
                String timestamp = cursor.getString(1);
                String updateEntrySQL = "UPDATE entries SET created_at = ? WHERE id = ?;";
                database.execSQL(updateEntrySQL, new Object[] { timestamp, entryId });
            }
            cursor.close();
        }
    }
}
