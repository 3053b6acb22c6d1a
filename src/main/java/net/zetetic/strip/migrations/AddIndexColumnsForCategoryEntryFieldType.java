/*
 * Adds a nullable INTEGER idx column to categories, entries and types, then creates an index on
 * each, using the same index names that BaseSchema creates.
 */
package net.zetetic.strip.migrations;

import net.sqlcipher.database.SQLiteDatabase;

public class AddIndexColumnsForCategoryEntryFieldType implements Migration {
    @Override
    public void apply(SQLiteDatabase database) {
        String ALTER_TABLE_CATEGORIES = "ALTER TABLE categories ADD COLUMN idx INTEGER;";
        String ALTER_TABLE_ENTRIES = "ALTER TABLE entries ADD COLUMN idx INTEGER;";
        String ALTER_TABLE_TYPES = "ALTER TABLE types ADD COLUMN idx INTEGER;";
        String CREATE_INDEX_CATEGORIES_IDX = "CREATE INDEX categories_idx_idx ON categories(idx);";
        String CREATE_INDEX_ENTRIES_IDX = "CREATE INDEX entries_idx_idx ON entries(idx);";
        String CREATE_INDEX_TYPES_IDX = "CREATE INDEX types_idx_idx ON types(idx);";

        // Columns come before indexes because CREATE INDEX fails on a column that does not exist
        // yet. Unlike the other migrations here, these statements run through execSQL.
        String[] schemaCommands = new String[]{
                ALTER_TABLE_CATEGORIES,
                ALTER_TABLE_ENTRIES,
                ALTER_TABLE_TYPES,
                CREATE_INDEX_CATEGORIES_IDX,
                CREATE_INDEX_ENTRIES_IDX,
                CREATE_INDEX_TYPES_IDX
        };

        for (String command : schemaCommands) {
            database.execSQL(command);
        }
    }
}
