/*
 * Maps one cursor row to a Category, reading id, name, image, both timestamps and a long index,
 * each from a required column.
 */
package net.zetetic.strip.repositories.mappers;

import android.database.Cursor;

import net.zetetic.strip.models.Category;

public class CategoryRowMapper extends RowMapper<Category> {
    /**
     * When true, the query must also supply an entry_count column; when false, that column is not
     * read and childEntries keeps the value a new Category starts with.
     */
    private final boolean mapChildEntryCount;

    public CategoryRowMapper(boolean mapChildEntryCount){
        this.mapChildEntryCount = mapChildEntryCount;
    }

    @Override
    Category mapItem(Cursor cursor) {
        Category category = new Category();
        category.id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
        category.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        category.image = cursor.getString(cursor.getColumnIndexOrThrow("image"));
        category.createdAt = cursor.getString(cursor.getColumnIndexOrThrow("created_at"));
        category.updatedAt = cursor.getString(cursor.getColumnIndexOrThrow("updated_at"));
        category.idx = cursor.getLong(cursor.getColumnIndexOrThrow("idx"));

        if(mapChildEntryCount) {
            category.childEntries = cursor.getInt(cursor.getColumnIndexOrThrow("entry_count"));
        }

        return category;
    }
}
