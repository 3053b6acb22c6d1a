/*
 * Collects database statistics for display: row counts of the main tables, memory and on-disk
 * size, SQLCipher version and schema version. These are gathered only when SchemaManager has a
 * database; otherwise a default DatabaseInfo comes back.
 */
package net.zetetic.strip.repositories;

import android.database.Cursor;

import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.FileHelper;
import net.zetetic.strip.helpers.QueryHelper;
import net.zetetic.strip.models.DatabaseInfo;
import net.zetetic.strip.repositories.mappers.SingleIntRowMapper;
import net.zetetic.strip.repositories.mappers.SingleStringRowMapper;

public class DatabaseInfoRepository {

    private static final int SQLITE_STATUS_MEMORY_USED = 0;

    private final DataStore datastore;

    public DatabaseInfoRepository() {
        this.datastore = new DefaultDataStore();
    }

    private String getDatabaseInMemorySize() {
        return FileHelper.getFileLengthAsString(
                SchemaManager.getInstance().getDatabase().status(SQLITE_STATUS_MEMORY_USED, false));
    }

    private int getInt(String query) {
        Cursor cursor = datastore.executeQuery(query);
        // A null cursor gives 0; otherwise the first mapped value is taken, which relies on the
        // query yielding at least one row, as count(*) does.
        return cursor != null ?
                    new SingleIntRowMapper().map(cursor).get(0) :
                    0;
    }

    private String getString(String query) {
        Cursor cursor = datastore.executeQuery(query);
        // A null cursor gives an empty string; otherwise the value in the first mapped row is
        // returned.
        return cursor != null ?
                new SingleStringRowMapper().map(cursor).get(0) :
                "";
    }

    public String getDatabaseDiskSize() {
        // Measures the strip.db file directly rather than querying, so it can be called even when
        // no database is open.
        return FileHelper.getFileLengthAsString(
                CodebookApplication.getInstance()
                .getDatabasePath("strip.db")
                .length());
    }

    public DatabaseInfo getDatabaseInfo() {
        DatabaseInfo info = new DatabaseInfo();

        if(SchemaManager.getInstance().getDatabase() != null) {
            info.Categories = getInt("select count(*) from categories");
            info.Entries = getInt("select count(*) from entries");
            info.Fields = getInt("select count(*) from fields");
            info.Attachments = getInt("select count(*) from attachments");
            info.InMemory = getDatabaseInMemorySize();
            info.OnDisk = getDatabaseDiskSize();
            info.SQLCipherVersion = getString("PRAGMA cipher_version;");
            info.UserVersion = QueryHelper.getSchemaVersion(datastore);
        }

        return info;
    }
}
