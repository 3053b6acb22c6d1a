/*
 * Keeps one row per changeset remote in changeset_remotes, addressed by uuid for updates, deletes
 * and lookups. The row id comes from SQLite's rowid after insert, and this repository reports that
 * it is not session-tracked.
 */
package net.zetetic.strip.repositories;

import com.google.common.base.Optional;

import net.zetetic.strip.models.ChangesetRemote;
import net.zetetic.strip.repositories.mappers.ChangesetRowMapper;
import net.zetetic.strip.repositories.mappers.RowMapper;

public class ChangesetRemotesRepository extends BaseModelRepository<ChangesetRemote> {

    public ChangesetRemotesRepository() {
        super();
    }

    public ChangesetRemotesRepository(DataStore dataStore) {
        // The implicit super() first runs the no-argument parent constructor, which creates a
        // DefaultDataStore; this assignment then replaces it with the given store.
        this.dataStore = dataStore;
    }

    @Override
    protected void onDelete(ChangesetRemote model) {
        String deleteSql = String.format("DELETE FROM %s WHERE uuid = ?;", getTableName());
        dataStore.executeNonQuery(deleteSql, new Object[] {
                model.uuid });
    }

    @Override
    protected void onInsert(ChangesetRemote model) {
        String sql = String.format(
                "INSERT INTO %s(name, identifier, uuid, local_csn, remote_csn) VALUES(?, ?, ?, ?, ?);",
                getTableName());
        // The id is read back only when the insert affected a row, and it replaces any id set on
        // the model before onInsert, such as the one save generates. last_insert_rowid is per
        // connection, so it must follow this insert on the same store.
        if(dataStore.executeNonQuery(sql, new Object[] {
                model.name,
                model.identifier,
                model.uuid,
                model.local_csn,
                model.remote_csn }) > 0) {
            // the id is the rowid of the inserted record
            model.id = Long.toString((Long) dataStore.queryScalar("select last_insert_rowid();"));
        }
    }

    @Override
    protected void onUpdate(ChangesetRemote model) {
        String sql = String.format(
                "UPDATE %s SET " +
                "name = ?, " +
                "identifier = ?, " +
                "local_csn = ?, " +
                "remote_csn = ? WHERE uuid = ?;",
                getTableName());
        dataStore.executeNonQuery(sql, new Object[] {
                model.name,
                model.identifier,
                model.local_csn,
                model.remote_csn,
                model.uuid });
    }

    @Override
    protected RowMapper<ChangesetRemote> getFindAllRowMapper() {
        return new ChangesetRowMapper();
    }

    @Override
    protected RowMapper<ChangesetRemote> getFindByIdRowMapper() {
        return null;
    }

    @Override
    public boolean supportsSessionTracking() {
        return false;
    }

    @Override
    protected String getTableName() {
        return "changeset_remotes";
    }

    public void deleteAll() {
        String sql = String.format("DELETE FROM %s;", getTableName());
        // No WHERE clause, so every remote row is removed.
        this.dataStore.executeNonQuery(sql);
    }

    public Optional<ChangesetRemote> findByUUID(String uuid) {
        String sql = "SELECT * FROM changeset_remotes WHERE uuid = ?;";
        // Uses the find-all mapper through find; returns absent when no row has this uuid.
        return first(find(sql, new Object[] { uuid }));
    }
}
