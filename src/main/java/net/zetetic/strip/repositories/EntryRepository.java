/*
 * Reads and writes entries rows for BaseModelRepository, joining entries_touched_at for each
 * entry's last-touched time and, in list queries, attachments for a per-entry count. Inserts and
 * updates also upsert the touched time that findRecentEntries orders by, and deletes remove an
 * entry's binaries, thumbnails, attachments and fields before the row itself. Single-row lookups
 * map rows with EntryRowMapper, while the grouped list queries use EntryAttachmentCountMapper for
 * the extra attachment_count column.
 */
package net.zetetic.strip.repositories;

import android.database.Cursor;

import com.google.common.base.Optional;

import java.util.List;

import net.zetetic.strip.models.Entry;
import net.zetetic.strip.repositories.mappers.EntryAttachmentCountMapper;
import net.zetetic.strip.repositories.mappers.EntryCountMapper;
import net.zetetic.strip.repositories.mappers.EntryRowMapper;
import net.zetetic.strip.repositories.mappers.RowMapper;

public class EntryRepository extends BaseModelRepository<Entry> {
    /**
     * LIMIT applied by findRecentEntries.
     */
    private static final int RECENT_ENTRY_AMOUNT = 20;

    /**
     * Clears the recents history of every entry in one transaction; the entries themselves stay.
     */
    public void discardRecents(){
        this.dataStore.usingTransaction(database -> {
            database.executeNonQuery("DELETE FROM entries_touched_at;");
        });
    }

    /**
     * True when at least one entries row has this category_id.
     */
    public boolean entriesExistForCategoryId(String categoryId) {
        Cursor cursor = this.dataStore.executeQuery("SELECT COUNT(*) count FROM entries WHERE category_id = ?", new String[] { categoryId });
        return new EntryCountMapper().map(cursor) > 0;
    }

    public Optional<Entry> findByName(String name) {
        // Takes the first match; with no ORDER BY, which of several same-named entries is returned
        // is not fixed.
        return this.first(
            find(
                "SELECT e.id, e.category_id, e.name, e.type, e.is_favorite, e.is_template, e.image, et.touched_at, e.created_at, e.updated_at, e.idx " +
                "FROM entries e LEFT OUTER JOIN entries_touched_at et ON et.entry_id = e.id WHERE name = ?;"
                , new Object[] { name }
            )
        );
    }

    /**
     * Reads touched_at from entries_touched_at, where updateTouchedHistory writes it.
     */
    @Override
    public Optional<Entry> findById(String id) {
        return this.first(find("SELECT e.id, e.category_id, e.name, e.type, e.is_favorite, e.is_template, e.image, et.touched_at, e.created_at, e.updated_at, e.idx " +
                "FROM entries e LEFT OUTER JOIN entries_touched_at et ON et.entry_id = e.id WHERE e.id = ?;", new Object[] { id }));
    }

    public List<Entry> findByCategoryId(String categoryId) {
        // The column name is inserted through String.format, so rows sort by e.name
        // case-insensitively. GROUP BY e.id collapses the attachment join, and COUNT(a.id) gives 0
        // for an entry without attachments because COUNT skips the NULLs from the outer join.
        return find(
                String.format(
                    "SELECT e.id, e.category_id, e.name, e.type, e.is_favorite, e.is_template, e.image, et.touched_at, e.created_at, e.updated_at, e.idx, COUNT(a.id) AS attachment_count " +
                    "FROM entries e " +
                    "LEFT OUTER JOIN entries_touched_at et ON et.entry_id = e.id " +
                    "LEFT OUTER JOIN attachments a ON e.id = a.entry_id " +
                    "WHERE category_id = ? " +
                    "GROUP BY e.id " +
                    "ORDER BY e.%s COLLATE NOCASE;",
                    "name"
                )
                , new Object[] {categoryId}, () -> new EntryAttachmentCountMapper()
        );
    }

    public List<Entry> findByEntryOrField(String searchText) {
        // searchText is wrapped in % for a substring LIKE on the entry name or any field value,
        // and any % or _ it contains also acts as a wildcard. The fields join multiplies rows, so
        // COUNT(DISTINCT a.id) is needed: 3 matching fields and 2 attachments give 6 joined rows
        // but a count of 2. Favorites come first, then names upper-cased.
        return find(
                "SELECT DISTINCT e.id, e.category_id, e.name, e.type, e.is_favorite, e.is_template, e.image, et.touched_at, e.created_at, e.updated_at, e.idx, COUNT(DISTINCT a.id) AS attachment_count" +
                        " FROM entries e" +
                        " LEFT OUTER JOIN entries_touched_at et ON et.entry_id = e.id" +
                        " LEFT OUTER JOIN fields f ON e.id = f.entry_id" +
                        " LEFT OUTER JOIN attachments a ON e.id = a.entry_id" +
                        " WHERE e.name LIKE ? OR f.value LIKE ? GROUP BY e.id ORDER BY is_favorite DESC, UPPER(e.name);",
                new String[]{"%" + searchText + "%", "%" + searchText + "%"}, () -> new EntryAttachmentCountMapper()
        );
    }

    public List<Entry> findByEntryOrFieldForAutofill(String searchText) {
        // Restricted to entries of type 0; the INNER JOIN drops entries with no field rows even
        // when their name matches, and DISTINCT removes duplicates from multiple matching fields.
        return find(
                "SELECT DISTINCT e.id, e.category_id, e.name, e.type, e.is_favorite, e.is_template, e.image, et.touched_at, e.created_at, e.updated_at, e.idx" +
                        " FROM entries e" +
                        " LEFT OUTER JOIN entries_touched_at et ON et.entry_id = e.id" +
                        " INNER JOIN fields f ON e.id = f.entry_id" +
                        " WHERE e.type = ? AND (e.name like ?" +
                        " OR f.value LIKE ?) ORDER BY e.is_favorite DESC, UPPER(e.name);",
                new Object[]{0, "%" + searchText + "%", "%" + searchText + "%"}
        );
    }

    public List<Entry> findRecentEntries(){
        // Only entries with a touched_at row appear, newest first, at most RECENT_ENTRY_AMOUNT
        // (20).
        return find(
                String.format(
                    "SELECT e.id, e.category_id, e.name, e.type, e.is_favorite, e.is_template, e.image, et.touched_at, e.created_at, e.updated_at, e.idx, COUNT(a.id) AS attachment_count " +
                    "FROM entries e " +
                    "LEFT OUTER JOIN entries_touched_at et ON et.entry_id = e.id " +
                    "LEFT OUTER JOIN attachments a ON e.id = a.entry_id " +
                    "WHERE et.touched_at IS NOT NULL " +
                    "GROUP BY e.id " +
                    "ORDER BY et.touched_at DESC LIMIT %s"
                , RECENT_ENTRY_AMOUNT)
                , new Object[]{}, () -> new EntryAttachmentCountMapper()
        );
    }

    @Override
    protected String getTableName() {
        return "entries";
    }

    @Override
    protected RowMapper<Entry> getFindByIdRowMapper() {
        return new EntryRowMapper();
    }

    @Override
    protected RowMapper<Entry> getFindAllRowMapper() {
        return new EntryRowMapper();
    }

    public void saveModifications(Entry entry) {
        // Overwrites every editable column by id; the touched time lives in entries_touched_at and
        // is not written here.
        this.dataStore.executeNonQuery(
                 "UPDATE entries SET category_id = ?, name = ?, image = ?, updated_at = ?, type = ?, is_favorite = ?, is_template = ? WHERE id = ?"
                , new Object[] { entry.categoryId, entry.name, entry.getImage(), entry.updatedAt, entry.getType(), entry.is_favorite, entry.is_template, entry.id }
        );
    }

    public List<Entry> getFavorites() {
        // Favorites only, sorted by name ignoring case, with the same attachment count as the
        // other list queries.
        return find(String.format(
                "SELECT e.id, e.category_id, e.name, e.type, e.is_favorite, e.is_template, e.image, et.touched_at, e.created_at, e.updated_at, e.idx, COUNT(a.id) AS attachment_count" +
                " FROM entries e" +
                " LEFT OUTER JOIN entries_touched_at et ON et.entry_id = e.id" +
                " LEFT OUTER JOIN attachments a ON e.id = a.entry_id" +
                " WHERE e.%s = 1 GROUP BY e.id ORDER BY e.%s COLLATE NOCASE;",
                "is_favorite", "name"), new Object[]{}, () -> new EntryAttachmentCountMapper() );
    }

    public List<Entry> getNonFavorites() {
        // Non-favorites only; there is no ORDER BY, so row order is not fixed.
        return find(String.format(
                "SELECT e.id, e.category_id, e.name, e.type, e.is_favorite, e.is_template, e.image, et.touched_at, e.created_at, e.updated_at, e.idx, COUNT(a.id) AS attachment_count" +
                " FROM entries e" +
                " LEFT OUTER JOIN entries_touched_at et ON et.entry_id = e.id" +
                " LEFT OUTER JOIN attachments a ON e.id = a.entry_id" +
                " WHERE e.%s = 0 GROUP BY e.id;",
                "is_favorite"), new Object[]{}, () -> new EntryAttachmentCountMapper() );
    }

    public void updateTouchedHistory(Entry entry) {
        // Upsert keyed on entry_id, so each entry keeps at most one history row; touchedAt is
        // bound twice, once for the insert and once for the conflict update. ON CONFLICT
        // (entry_id) needs a unique key on entry_id, or SQLite rejects the statement.
        String updateEntriesTouchedHistoryTable = "INSERT INTO entries_touched_at(entry_id, touched_at) VALUES (?,?) ON CONFLICT (entry_id) DO UPDATE SET touched_at = ?";
        this.dataStore.executeNonQuery(
                 updateEntriesTouchedHistoryTable,
                 new Object[] { entry.id, entry.touchedAt, entry.touchedAt }
        );
    }

    @Override
    protected void onDelete(Entry model) {
        // delete attachment binaries
        this.dataStore.executeNonQuery("DELETE FROM binaries WHERE attachment_id in (SELECT id FROM attachments WHERE entry_id = ?)", new Object[] { model.id });
        // delete thumbnails
        this.dataStore.executeNonQuery("DELETE FROM thumbnails WHERE attachment_id IN (SELECT id FROM attachments WHERE entry_id = ?)", new Object[] { model.id });
        // delete attachments
        this.dataStore.executeNonQuery("DELETE FROM attachments WHERE entry_id = ?;", new Object[] { model.id });
        // delete all fields
        this.dataStore.executeNonQuery("DELETE FROM fields WHERE entry_id = ?", new Object[] { model.id });
        // delete the entry
        this.dataStore.executeNonQuery("DELETE FROM entries WHERE id = ?", new Object[] { model.id });
    }

    @Override
    protected void onInsert(Entry model) {
        // a newly inserted entry counts as touched at its creation time
        model.touchedAt = model.createdAt;
        String insertEntryInEntriesTableSql =
                "INSERT INTO entries(" +
                        "id, " +
                        "category_id, " +
                        "name, " +
                        "image, " +
                        "created_at, " +
                        "updated_at, " +
                        "type, " +
                        "is_favorite, " +
                        "is_template" +
                        ") " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

        this.dataStore.executeNonQuery(
                 insertEntryInEntriesTableSql
                , new Object[] { model.id, model.categoryId, model.name, model.getImage(), model.createdAt, model.updatedAt, model.getType(), model.is_favorite, model.is_template }
        );
        // Runs after the entries insert so the history row refers to an entry that now exists.
        updateTouchedHistory(model);
    }

    @Override
    protected void onUpdate(Entry model) {
        // an updated entry counts as touched at its update time
        model.touchedAt = model.updatedAt;
        saveModifications(model);
        // Runs after saveModifications, with touchedAt already set to updatedAt above, so recents
        // reflect this edit.
        updateTouchedHistory( model);
    }
}
