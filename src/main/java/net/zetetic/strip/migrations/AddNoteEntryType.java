/*
 * Adds the INTEGER columns type, is_favorite and is_template to entries, each defaulting to 0, and
 * indexes each of them.
 */
package net.zetetic.strip.migrations;

import net.sqlcipher.database.SQLiteDatabase;

public class AddNoteEntryType implements Migration {
    @Override
    public void apply(SQLiteDatabase database) {
        database.rawExecSQL("ALTER TABLE entries ADD COLUMN type INTEGER DEFAULT 0;");
        database.rawExecSQL("ALTER TABLE entries ADD COLUMN is_favorite INTEGER DEFAULT 0;");
        database.rawExecSQL("ALTER TABLE entries ADD COLUMN is_template INTEGER DEFAULT 0;");
        // The indexes are built only after all three columns exist. Each CREATE INDEX fails if its
        // index name is already taken.
        database.rawExecSQL("CREATE INDEX entries_type_idx ON entries(type);");
        database.rawExecSQL("CREATE INDEX entries_is_favorite_idx ON entries(is_favorite);");
        database.rawExecSQL("CREATE INDEX entries_is_template_idx ON entries(is_template);");
    }
}
