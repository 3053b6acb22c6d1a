/*
 * Reads and writes rows of the fields table for the shared repository base class, which drives the
 * onInsert, onUpdate and onDelete hooks and the default row mappers supplied here. The finders
 * return an entry's fields in display order, optionally joined with their types, and report how
 * often a type or a value is used. Every query is parameterised, and each argument array must list
 * its values in the same order as the placeholders.
 */
package net.zetetic.strip.repositories;

import java.util.List;

import net.zetetic.strip.models.Field;
import net.zetetic.strip.repositories.mappers.FieldAndFieldTypeRowMapper;
import net.zetetic.strip.repositories.mappers.FieldRowMapper;
import net.zetetic.strip.repositories.mappers.RowMapper;

public class FieldRepository extends BaseModelRepository<Field> {
    /**
     * The cast sorts idx numerically, so idx 2 comes before 10 even when idx is stored as text;
     * created_at breaks ties between equal positions.
     */
    public List<Field> findByEntryId(String entryId) {
        String query = String.format(
                "select * from fields where %s = ? order by cast(%s as integer), %s ASC;",
                "entry_id",
                "idx",
                "created_at"
        );
        return this.find(query, new Object[] { entryId });
    }

    /**
     * The left outer join keeps a field whose type_id matches no row in types, with the type
     * columns left null.
     */
    public List<Field> findByEntryIdIncludingFieldType(String entryId) {
        String query = String.format(
                "select f.*, " +
                "ft.* " +
                "from fields as f " +
                "left outer join types as ft on f.type_id = ft.id " +
                "where f.entry_id = ? " +
                "order by cast(f.%s as integer), " +
                "f.%s ASC;",
                "idx",
                "created_at"
        );
        // The supplied factory swaps the plain field mapper for one that also reads the joined
        // type columns.
        return this.find(query, new Object[] { entryId }, () -> new FieldAndFieldTypeRowMapper());
    }

    public long findCountByFieldType(String fieldTypeId) {
        String sql = String.format(
                "SELECT COUNT(*) FROM fields f WHERE f.%s = ?;",
                "type_id"
        );
        // Returns the number of fields that use the type, which is 0 when none reference it.
        return queryScalarLong(sql, new Object[] { fieldTypeId });
    }

    /**
     * Grouping by value gives one row per distinct value, ranked by how often it occurs, with ties
     * broken alphabetically and capped at 8; for example, values used 5, 5 and 2 times come back
     * as the two tied values alphabetically, then the third.
     */
    public List<Field> findFrequentlyUsed(String fieldTypeId) {
        String query =
                "SELECT f.* FROM fields f " +
                "WHERE f.type_id = ? " +
                "GROUP BY f.value " +
                "ORDER BY COUNT(f.value) DESC, f.value ASC " +
                "LIMIT 8;";
        return this.find(query, new Object[] { fieldTypeId });
    }

    @Override
    protected RowMapper<Field> getFindAllRowMapper() {
        return new FieldRowMapper();
    }

    @Override
    protected RowMapper<Field> getFindByIdRowMapper() {
        return new FieldRowMapper();
    }

    @Override
    protected String getTableName() {
        return "fields";
    }

    @Override
    protected void onDelete(Field field) {
        this.dataStore.executeNonQuery(
                "delete from fields where id = ?;", new Object[] { field.id });
    }

    @Override
    protected void onInsert(Field field) {
        final String query = String.format(
                "insert into fields (%s, %s, %s, %s, %s, %s, %s) values(?, ?, ?, ?, ?, ?, ?);",
                "id",
                "entry_id",
                "idx",
                "type_id",
                "value",
                "created_at",
                "updated_at"
        );

        this.dataStore.executeNonQuery(query, new Object[] {
                field.id,
                field.entryId,
                field.idx,
                field.typeId,
                field.value,
                field.createdAt,
                field.updatedAt
        });
    }

    @Override
    protected void onUpdate(Field field) {
        String query = String.format(
                "update fields set %s = ?, %s = ?, %s = ?, %s = ?, %s = ?, %s = ? where %s = ?;",
                "entry_id",
                "idx",
                "type_id",
                "value",
                "created_at",
                "updated_at",
                "id"
        );

        // The id is last because it binds the final placeholder in the where clause.
        this.dataStore.executeNonQuery(query, new Object[] {
                field.entryId,
                field.idx,
                field.typeId,
                field.value,
                field.createdAt,
                field.updatedAt,
                field.id
        });
    }
}
