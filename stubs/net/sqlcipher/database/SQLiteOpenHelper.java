// A replacement for SQLCipher used here: it checks keys but does not encrypt pages.
package net.sqlcipher.database;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import java.io.File;

import net.sqlcipher.DatabaseErrorHandler;

/**
 * Opens one keyed database file and brings its schema to the given version, in one transaction,
 * through onCreate (from version 0) or onUpgrade.
 */
public abstract class SQLiteOpenHelper {
    private final Context context;
    private final String name;
    private final android.database.sqlite.SQLiteDatabase.CursorFactory factory;
    private final int version;
    private final SQLiteDatabaseHook hook;
    private final DatabaseErrorHandler errorHandler;
    private SQLiteDatabase database;
    private boolean opening;

    /**
     * A name without a path is a file in the application's databases directory; null is an
     * in-memory database.
     */
    public SQLiteOpenHelper(Context context, String name, android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version,
            SQLiteDatabaseHook hook, DatabaseErrorHandler errorHandler) {
        if (version < 1) {
            throw new IllegalArgumentException("Version must be >= 1, was " + version);
        }
        this.context = context;
        this.name = name;
        this.factory = factory;
        this.version = version;
        this.hook = hook;
        this.errorHandler = errorHandler;
    }

    public String getDatabaseName() {
        return name;
    }

    /**
     * Returns the open database, or opens it with the password. A wrong password throws
     * "file is not a database"; a failing onCreate or onUpgrade throws and leaves the version.
     */
    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        if (database != null && database.isOpen()) {
            return database;
        }
        if (opening) {
            throw new IllegalStateException("getWritableDatabase called recursively");
        }
        SQLiteDatabase.loadLibs(context);
        opening = true;
        SQLiteDatabase opened = null;
        try {
            String path = ":memory:";
            if (name != null) {
                File file = context.getDatabasePath(name);
                File parent = file.getParentFile();
                if (parent != null && !parent.isDirectory()) {
                    parent.mkdirs();
                }
                path = file.getPath();
            }
            opened = SQLiteDatabase.openOrCreateDatabase(path, password, factory, hook, errorHandler);
            int current = opened.getVersion();
            if (current != version) {
                if (current > version) {
                    throw new SQLiteException(String.format("Can't downgrade database from version %d to %d: %s", current, version, path));
                }
                opened.beginTransaction();
                try {
                    if (current == 0) {
                        onCreate(opened);
                    } else {
                        onUpgrade(opened, current, version);
                    }
                    opened.setVersion(version);
                    opened.setTransactionSuccessful();
                } finally {
                    opened.endTransaction();
                }
            }
            database = opened;
            return opened;
        } finally {
            opening = false;
            if (opened != null && opened != database) {
                opened.close();
            }
        }
    }

    public synchronized void close() {
        if (database != null && database.isOpen()) {
            database.close();
        }
        database = null;
    }

    public abstract void onCreate(SQLiteDatabase database);

    public abstract void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion);
}
