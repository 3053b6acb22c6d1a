/*
 * Stores categories and, on delete, removes everything that hangs off them: entries with their
 * fields and attachments, and the attachments' binaries and thumbnails. Listing all categories
 * adds a per-category entry count and sorts by name ignoring case, while lookups by id or name use
 * a plain select. Updates leave created_at untouched.
 */
package net.zetetic.strip.repositories;

import android.database.Cursor;

import com.google.common.base.Optional;

import java.util.List;

import net.zetetic.strip.models.Category;
import net.zetetic.strip.repositories.mappers.CategoryRowMapper;
import net.zetetic.strip.repositories.mappers.RowMapper;

import timber.log.Timber;

public class CategoryRepository extends BaseModelRepository<Category> {

    public CategoryRepository() {
        this(new DefaultDataStore());
    }

    public CategoryRepository(DataStore dataStore) {
        super(dataStore);
    }

    @Override
    public List<Category> findAll() {
        // entry_count is computed by a correlated subquery per category; UPPER makes the sort
        // ignore case for ASCII letters, so "apple" comes before "Bank".
        String sql = "SELECT c.*, (SELECT count(id) FROM entries WHERE category_id = c.id) AS entry_count " +
                "FROM categories c ORDER BY UPPER(c.name);";
        return find(sql);
    }

    @Override
    protected RowMapper<Category> getFindAllRowMapper() {
        // The true flag goes with findAll's query, the only one here that selects entry_count;
        // getFindByIdRowMapper and findByName pass false for a plain select *.
        return new CategoryRowMapper(true);
    }

    @Override
    protected RowMapper<Category> getFindByIdRowMapper() {
        return new CategoryRowMapper(false);
    }

    @Override
    protected String getTableName() {
        return "categories";
    }

    @Override
    protected void onDelete(Category category) {
        Timber.tag(TAG).i("Deleting binaries associated with category id:%s", category.id);
        // The order matters: binaries and thumbnails are found through attachments joined to
        // entries, and attachments and fields are found through entries. Each delete must
        // therefore run before the rows its subquery reads are removed, or those children would be
        // left behind. Each returned count is kept for the summary log.
        long binaries = dataStore.executeNonQuery("delete from binaries where attachment_id in " +
                "(select a.id from attachments a inner join entries e on a.entry_id = e.id where e.category_id = ?);", new Object[] { category.id });

        Timber.tag(TAG).i("Deleting thumbnails associated with category id:%s", category.id);
        long thumbnails = dataStore.executeNonQuery("delete from thumbnails where attachment_id in " +
                "(select a.id from attachments a inner join entries e on a.entry_id = e.id where e.category_id = ?);", new Object[] { category.id });

        Timber.tag(TAG).i("Deleting attachments associated with category id:%s", category.id);
        long attachments = dataStore.executeNonQuery(
                "delete from attachments where entry_id in (select e.id from entries e where category_id = ?);",
                new Object[] { category.id });

        Timber.tag(TAG).i("Deleting fields associated with category id:%s", category.id);
        long fields = dataStore.executeNonQuery(
                "delete from fields where entry_id in (select id from entries where category_id = ?)",
                new String[] { category.id});

        Timber.tag(TAG).i("Deleting entries associated with category id:%s", category.id);
        long entries = dataStore.executeNonQuery(
                "delete from entries where category_id = ?",
                new String[] { category.id});

        Timber.tag(TAG).i("Deleting category with category id:%s", category.id);
        long categories = dataStore.executeNonQuery(
                "delete from categories where id = ?",
                new String[] { category.id});

        Timber.tag(TAG).i(
                "Deleted %d category, %d entries, %d fields, %d attachments, %d thumbnails, %d binaries",
                categories, entries, fields, attachments, thumbnails, binaries);
    }

    @Override
    protected void onInsert(Category category) {
        this.dataStore.executeNonQuery(
                "insert into categories (id, name, image, created_at, updated_at) values (?, ?, ?, ?, ?)",
                new Object[]{category.id, category.name, category.image, category.createdAt, category.updatedAt});
    }

    @Override
    protected void onUpdate(Category category) {
        // created_at is not in the SET list, so it keeps its insert value.
        this.dataStore.executeNonQuery(
                "update categories set name = ?, image = ?, updated_at = ? where id = ?",
                new Object[] { category.name, category.image, category.updatedAt, category.id });
    }

    public Optional<Category> findByName(String name) {
        // Exact name match; if several categories share the name, only the first mapped row is
        // returned.
        String sql = "select * from categories where name = ?";
        Cursor cursor = this.dataStore.executeQuery(sql, new String[] { name });
        CategoryRowMapper mapper = new CategoryRowMapper(false);
        List<Category> categories = mapper.map(cursor);
        return first(categories);
    }
}
