/*
 * Reads and writes rows of the types table for the shared repository base class, and reads the
 * preferred list order from local settings. Lookups match by name, or by name and mode;
 * findOrCreateFieldType inserts a type only when no match exists. Deleting a type also deletes
 * every field that uses it. Listing orders types either alphabetically or by how many fields use
 * each type.
 */
package net.zetetic.strip.repositories;

import com.google.common.base.Optional;

import java.util.List;

import net.zetetic.strip.models.FieldType;
import net.zetetic.strip.models.FieldTypeSort;
import net.zetetic.strip.repositories.mappers.FieldTypeRowMapper;
import net.zetetic.strip.repositories.mappers.RowMapper;

public class FieldTypeRepository extends BaseModelRepository<FieldType> {
    private final LocalSettingsRepository settingsRepository;

    public FieldTypeRepository() {
        // With no store given, the repository uses a new DefaultDataStore.
        this(new DefaultDataStore());
    }

    public FieldTypeRepository(DataStore dataStore) {
        super(dataStore);
        this.settingsRepository = new LocalSettingsRepository();
    }

    public Optional<FieldType> findByName(String name) {
        String query = String.format("select * from types where %s = ?", "name");
        List<FieldType> types = find(query, new Object[] { name });
        // When several types share the name, only the first result from first is returned, and the
        // result is absent when none match.
        return first(types);
    }

    /**
     * A match needs both name and mode, and is_masked is used only when a new type is created; an
     * existing type is returned unchanged even if its flag differs.
     */
    public FieldType findOrCreateFieldType(String name, String mode, boolean is_masked) {
        String sql = String.format("SELECT * FROM types WHERE %s = ? AND %s = ?;", "name", "mode");
        Optional<FieldType> type = first(find(sql, new Object[] { name, mode }));
        if(type.isPresent()) {
            return type.get();
        }
        FieldType fieldType = new FieldType();
        fieldType.name = name;
        fieldType.mode = mode;
        fieldType.is_masked = is_masked;
        save(fieldType);
        return fieldType;
    }

    public List<FieldType> getAll() {
        // The sort direction is read from local settings on every call, so a changed preference
        // takes effect at once.
        FieldTypeSort sort = this.settingsRepository.getFieldTypeSortDirection();
        return getAll(sort);
    }

    @Override
    protected RowMapper<FieldType> getFindAllRowMapper() {
        return new FieldTypeRowMapper();
    }

    @Override
    protected RowMapper<FieldType> getFindByIdRowMapper() {
        return new FieldTypeRowMapper();
    }

    @Override
    protected String getTableName() {
        return "types";
    }

    @Override
    protected void onDelete(FieldType type) {
        // The fields that reference the type are deleted first, so none is left pointing at a
        // missing type.
        this.dataStore.executeNonQuery(
                "delete from fields where type_id = ?", new Object[] { type.id });
        this.dataStore.executeNonQuery(
                "delete from types where id = ?", new Object[] { type.id });
    }

    @Override
    protected void onInsert(FieldType type) {
        String query = String.format(
                "insert into types (%s, %s, %s, %s, %s, %s) values (?, ?, ?, ?, ?, ?)",
                "id",
                "mode",
                "name",
                "created_at",
                "updated_at",
                "is_masked"
        );

        this.dataStore.executeNonQuery(query, new Object[] {
                type.id,
                type.mode,
                type.name,
                type.createdAt,
                type.updatedAt,
                type.is_masked
        });
    }

    @Override
    protected void onUpdate(FieldType type) {
        // created_at is not in the set list, so an update keeps the original creation time.
        String query = String.format(
                "update types set %s = ?, %s = ?, %s = ?, %s = ? where %s = ?",
                "mode",
                "name",
                "updated_at",
                "is_masked",
                "id"
        );

        this.dataStore.executeNonQuery(query, new Object[] {
                type.mode,
                type.name,
                type.updatedAt,
                type.is_masked,
                type.id
        });
    }

    public List<FieldType> getAll(FieldTypeSort sortDirection) {
        List<FieldType> types = null;

        if(sortDirection == FieldTypeSort.Alpha) {
            String query = "select * from types order by name asc";
            types = this.find(query);
        }
        else if(sortDirection == FieldTypeSort.Frequency) {
            // The CTE counts fields per type, and the left join keeps types with no fields, which
            // are reported with cnt 0. The ordering uses the raw count, so those unused types sort
            // last; for example, counts C=5, A=3 and B=none give C, A, B.
            String query =
                "WITH type_count AS ( " +
                "SELECT type_id, count(*) AS cnt FROM fields GROUP BY type_id " +
                ") " +
                "SELECT t.*, CASE WHEN tc.cnt IS NULL THEN 0 ELSE tc.cnt END AS cnt " +
                "FROM types t " +
                "LEFT OUTER JOIN type_count tc ON t.id = tc.type_id " +
                "ORDER BY tc.cnt DESC NULLS LAST;";
            types = this.find(query);
        }
        else {
            // A null direction also reaches this branch, because it matches neither comparison.
            throw new RuntimeException("Unknown sort direction for retrieving field types");
        }
        return types;
    }
}
