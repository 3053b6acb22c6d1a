/*
 * Gives the repositories that extend it their read side: it builds select statements over the
 * subclass's table, runs them through the DataStore, and turns the returned Cursor into models
 * with a RowMapper. Subclasses choose the mapper for list queries and for single-id lookups, and
 * callers may also pass their own mapper or SQL.
 */
package net.zetetic.strip.repositories;

import android.database.Cursor;

import com.google.common.base.Optional;

import java.util.List;

import net.zetetic.strip.core.Supplier;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.models.BaseIdentity;
import net.zetetic.strip.repositories.mappers.RowMapper;

public abstract class BaseRepository<T extends BaseIdentity> extends PersistableRepository<T> {

    public BaseRepository() {
        this(new DefaultDataStore());
    }

    public BaseRepository(DataStore dataStore) {
        super(dataStore);
    }

    public List<T> find(String sql) {
        return find(sql, null);
    }

    public List<T> findAll() {
        String sql = String.format("select * from %s;", getTableName());
        return find(sql);
    }

    public List<T> findAllOrderBy(String column) {
        // column is pasted into the SQL text as given rather than bound, so it must be a column
        // name or expression.
        String sql = String.format("select * from %s order by %s", getTableName(), column);
        return find(sql);
    }

    public Optional<T> findById(String id) {
        return findById(id, getFindByIdRowMapper());
    }

    public List<T> find(String sql, Object[] bindings) {
        return find(sql, bindings,this::getFindAllRowMapper);
    }

    public List<T> findAllOrderBy(String column, Supplier<RowMapper<T>> rowMapper) {
        String sql = String.format("select * from %s order by %s", getTableName(), column);
        return find(sql, null, rowMapper);
    }

    public Optional<T> findById(String id, RowMapper<T> rowMapper) {
        String sql = String.format("select * from %s where id = ?", getTableName());
        // A null or empty id returns absent without touching the database; otherwise the result is
        // first over the mapped list.
        if(StringHelper.isNullOrEmpty(id)) return Optional.absent();
        Cursor cursor = this.dataStore.executeQuery(sql, new String[] { id });
        List<T> model = rowMapper.map(cursor);
        return first(model);
    }

    public List<T> find(String sql, Object[] bindings, Supplier<RowMapper<T>> rowMapper) {
        Cursor cursor = this.dataStore.executeQuery(sql, bindings);
        // The supplier is called on every query, so each call gets its own mapper.
        return rowMapper.get().map(cursor);
    }

    protected abstract RowMapper<T> getFindAllRowMapper();
    protected abstract RowMapper<T> getFindByIdRowMapper();
}
