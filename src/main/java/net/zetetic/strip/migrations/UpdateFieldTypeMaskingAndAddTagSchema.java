/*
 * Resets type masking so only password and pin are masked. It then creates the tags and
 * entries_tags tables with their indexes and passes both tables to ditto_attach.
 */
package net.zetetic.strip.migrations;

import net.sqlcipher.database.SQLiteDatabase;

public class UpdateFieldTypeMaskingAndAddTagSchema implements Migration {

    @Override
    public void apply(SQLiteDatabase db) {
        // A row whose mode is NULL matches neither UPDATE and keeps its is_masked value. The
        // tables use IF NOT EXISTS but the indexes do not, so those indexes are expected to be
        // absent.
        String[] commands = {
                "UPDATE types set is_masked = 0 WHERE mode <> 'password' and mode <> 'pin';",
                "UPDATE types set is_masked = 1 WHERE mode = 'password' or mode = 'pin';",
                "CREATE TABLE IF NOT EXISTS tags (id TEXT PRIMARY KEY, name TEXT, color TEXT);",
                "CREATE TABLE IF NOT EXISTS entries_tags (id TEXT PRIMARY KEY, entry_id TEXT, tag_id TEXT);",
                "CREATE INDEX tags_id_idx ON tags(id);",
                "CREATE INDEX entries_tags_idx ON entries_tags(entry_id, tag_id);",
                "CREATE INDEX entries_tags_tag_id_idx ON entries_tags(tag_id);",
                "CREATE INDEX entries_tags_entry_id_idx ON entries_tags(entry_id);",
                "SELECT ditto_attach('tags');",
                "SELECT ditto_attach('entries_tags');",
        };

        for(String command : commands) {
            db.rawExecSQL(command);
        }
    }
}
