// A replacement for SQLCipher used here: it checks keys but does not encrypt pages.
package net.sqlcipher.database;

/**
 * Runs on each open: preKey before the key is checked, postKey after it was accepted.
 */
public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
