// A replacement for SQLCipher used here: it checks keys but does not encrypt pages.
package net.sqlcipher;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Told when SQLite reports a database as corrupt.
 */
public interface DatabaseErrorHandler {
    void onCorruption(SQLiteDatabase database);
}
