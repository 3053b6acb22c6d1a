// A replacement for SQLCipher used here: it checks keys but does not encrypt pages.
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDebug;
import android.database.sqlite.SQLiteException;
import android.util.Pair;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import net.sqlcipher.DatabaseErrorHandler;

/**
 * A database connection with SQLCipher's API over android.database.sqlite. Keys are checked
 * (see KeyCheck) but pages are stored as plain SQLite. Statements SQLite does not know (the
 * sqlcipher_* and session_* functions, PRAGMA cipher_*, ATTACH ... KEY) are answered here.
 */
public class SQLiteDatabase {
    static final String VERSION = "4.0.0 stand-in";
    private static final long WINDOW_SIZE = 16L * 1024 * 1024;
    private static final Pattern QUERY = Pattern.compile("^\\s*(?:SELECT|PRAGMA|VALUES|EXPLAIN)\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern CREATE = Pattern.compile(
            "^CREATE\\s+(?:TEMP\\s+|TEMPORARY\\s+)?(TABLE|UNIQUE\\s+INDEX|INDEX|TRIGGER|VIEW)\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?",
            Pattern.CASE_INSENSITIVE);

    private final String path;
    private final boolean memory;
    /** Key material of main and of each attached database, by schema name; null for none. */
    private final Map<String, byte[]> keys = new HashMap<>();
    private final Map<String, String> cipherSettings = new HashMap<>();
    private android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(String path, byte[] key) {
        this.memory = path == null || path.isEmpty() || path.equals(":memory:");
        this.path = memory ? ":memory:" : path;
        keys.put("main", key);
    }

    /**
     * SQLCipher loads its native library here; this replacement keeps the context, under whose
     * databases directory the key checks live.
     */
    public static void loadLibs(Context context) {
        KeyCheck.setContext(context);
    }

    public static SQLiteDatabase openDatabase(String path, String password, android.database.sqlite.SQLiteDatabase.CursorFactory factory,
            int flags, SQLiteDatabaseHook hook) {
        return open(path, password, factory, flags, hook, null);
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, android.database.sqlite.SQLiteDatabase.CursorFactory factory,
            SQLiteDatabaseHook hook, DatabaseErrorHandler errorHandler) {
        return open(file.getPath(), password, factory, android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY, hook, errorHandler);
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, String password, android.database.sqlite.SQLiteDatabase.CursorFactory factory,
            SQLiteDatabaseHook hook, DatabaseErrorHandler errorHandler) {
        return open(path, password, factory, android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY, hook, errorHandler);
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, String password, android.database.sqlite.SQLiteDatabase.CursorFactory factory) {
        return open(path, password, factory, android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY, null, null);
    }

    /**
     * An existing file must match the key (or have none when none is given), else this throws
     * "file is not a database". A new or empty file records the key.
     */
    private static SQLiteDatabase open(String path, String password, android.database.sqlite.SQLiteDatabase.CursorFactory factory,
            int flags, SQLiteDatabaseHook hook, DatabaseErrorHandler errorHandler) {
        SQLiteDatabase database = new SQLiteDatabase(path, KeyCheck.material(password));
        File file = new File(database.path);
        boolean fresh = !database.memory && (!file.exists() || file.length() == 0);
        android.database.DatabaseErrorHandler bridge = errorHandler == null ? null : corrupt -> errorHandler.onCorruption(database);
        database.db = android.database.sqlite.SQLiteDatabase.openDatabase(database.path, factory,
                flags | android.database.sqlite.SQLiteDatabase.NO_LOCALIZED_COLLATORS, bridge);
        try {
            // One connection, so the session's temp tables are seen by every statement.
            database.db.disableWriteAheadLogging();
            if (hook != null) {
                hook.preKey(database);
            }
            if (!database.memory) {
                database.checkKey("main", fresh);
            }
            if (hook != null) {
                hook.postKey(database);
            }
            return database;
        } catch (RuntimeException e) {
            database.db.close();
            throw e;
        }
    }

    /**
     * Records the key of a new database in its header, or checks that of an existing one.
     */
    private void checkKey(String schema, boolean fresh) {
        byte[] key = keys.get(schema);
        if (fresh) {
            if (key != null) {
                db.execSQL(String.format(Locale.ROOT, "PRAGMA %s.application_id = %d", Session.q(schema), KeyCheck.register(key)));
            }
        } else {
            KeyCheck.verify(applicationId(schema), key);
        }
    }

    private long applicationId(String schema) {
        return DatabaseUtils.longForQuery(db, "PRAGMA " + Session.q(schema) + ".application_id", null);
    }

    public void rawExecSQL(String sql) {
        exec(sql, null);
    }

    public void execSQL(String sql) {
        exec(sql, null);
    }

    public void execSQL(String sql, Object[] args) {
        exec(sql, args);
    }

    public Cursor rawQuery(String sql, String[] args) {
        Cursor special = special(sql, args);
        return special != null ? special : query(sql, args);
    }

    /**
     * Binds each argument by its type: Long, Integer, Double, String, byte[] or null.
     */
    public Cursor rawQuery(String sql, Object[] args) {
        Cursor special = special(sql, args);
        return special != null ? special : query(sql, args);
    }

    /**
     * Like sqlite3_exec, a statement that returns rows is run to its end and the rows dropped.
     */
    private void exec(String sql, Object[] args) {
        Cursor special = special(sql, args);
        if (special != null) {
            special.close();
        } else if (QUERY.matcher(sql).find()) {
            try (Cursor cursor = query(sql, args)) {
                cursor.getCount();
            }
        } else if (args == null) {
            db.execSQL(sql);
        } else {
            db.execSQL(sql, args);
        }
    }

    /**
     * SQLCipher's cursor windows grow to hold a row; Android's are 2 MB, less than an attachment's
     * bytes (up to 10 MiB), so each cursor gets a window that holds such a row.
     */
    private Cursor query(String sql, Object[] args) {
        return db.rawQueryWithFactory((database, driver, table, program) -> {
            for (int i = 0; args != null && i < args.length; i++) {
                DatabaseUtils.bindObjectToProgram(program, i + 1, args[i]);
            }
            SQLiteCursor cursor = new SQLiteCursor(driver, table, program);
            cursor.setWindow(new CursorWindow(sql, WINDOW_SIZE));
            return cursor;
        }, sql, null, null);
    }

    public SQLiteStatement compileStatement(String sql) {
        return new SQLiteStatement(db.compileStatement(sql));
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public boolean isOpen() {
        return db != null && db.isOpen();
    }

    public void close() {
        db.close();
    }

    public String getPath() {
        return path;
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    /**
     * Main and the attached databases, as name and file; the temp database is left out.
     */
    public List<Pair<String, String>> getAttachedDbs() {
        List<Pair<String, String>> databases = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("PRAGMA database_list", null)) {
            while (cursor.moveToNext()) {
                if (!"temp".equals(cursor.getString(1))) {
                    databases.add(new Pair<>(cursor.getString(1), cursor.getString(2)));
                }
            }
        }
        return databases;
    }

    /**
     * sqlite3_status for SQLITE_STATUS_MEMORY_USED (0), PAGECACHE_OVERFLOW (2) and MALLOC_SIZE
     * (5), as Android reads them. Android offers no reset, so the flag is not honoured.
     */
    public int status(int operation, boolean reset) {
        SQLiteDebug.PagerStats stats = SQLiteDebug.getDatabaseInfo();
        switch (operation) {
            case 0:
                return stats.memoryUsed;
            case 2:
                return stats.pageCacheOverflow;
            case 5:
                return stats.largestMemAlloc;
            default:
                throw new IllegalArgumentException("status operation not available: " + operation);
        }
    }

    /**
     * Rekeys main: a new key check and id, written into the header with the current
     * transaction, if any.
     */
    public void changePassword(String password) {
        byte[] key = KeyCheck.material(password);
        if (!memory) {
            db.execSQL(String.format(Locale.ROOT, "PRAGMA main.application_id = %d", key == null ? 0 : KeyCheck.register(key)));
        }
        keys.put("main", key);
    }

    /**
     * Runs a statement this replacement answers itself, or returns null for SQLite to run it.
     */
    private Cursor special(String sql, Object[] bindArgs) {
        SpecialStatement statement = SpecialStatement.parse(sql, bindArgs);
        if (statement == null) {
            return null;
        }
        List<Object> args = statement.args;
        switch (statement.kind) {
            case ATTACH:
                attach(text(args.get(0)), text(args.get(1)), statement.keyed ? KeyCheck.material(args.get(2)) : keys.get("main"));
                return new MatrixCursor(new String[0]);
            case PRAGMA:
                return pragma(statement.schema == null ? "main" : statement.schema, statement.name, args.isEmpty() ? null : args.get(0));
            default:
                return function(statement.name, args);
        }
    }

    private Cursor function(String name, List<Object> args) {
        Session session = new Session(db);
        List<String> names = new ArrayList<>();
        for (Object arg : args) {
            names.add(text(arg));
        }
        switch (name) {
            case "load_extension": {
                // The session functions are built in here, so only that extension is accepted.
                if (args.isEmpty() || !new File(text(args.get(0))).getName().startsWith("libsession")) {
                    throw new SQLiteException("not authorized");
                }
                return row(name, null);
            }
            case "sqlcipher_export":
                export(names.get(0), names.size() > 1 ? names.get(1) : "main");
                return row(name, null);
            case "sqlcipher_vle_pbkdf2": {
                String mac = switch (text(args.get(2)).toUpperCase(Locale.ROOT)) {
                    case "PBKDF2_HMAC_SHA512" -> "HmacSHA512";
                    case "PBKDF2_HMAC_SHA256" -> "HmacSHA256";
                    case "PBKDF2_HMAC_SHA1" -> "HmacSHA1";
                    default -> throw new SQLiteException("sqlcipher_vle_pbkdf2: unknown algorithm");
                };
                return row(name, KeyCheck.pbkdf2(mac, bytes(args.get(0)), bytes(args.get(1)), (int) number(args.get(3)), (int) number(args.get(4))));
            }
            case "session_start":
                return row(name, session.start(names));
            case "session_stop":
                return row(name, session.stop(names.get(0), number(args.get(1))));
            case "session_diff":
                return row(name, session.diff(names.get(0), names.subList(1, names.size())));
            case "session_apply":
                return row(name, session.apply(names.get(0), args.size() > 1 ? (int) number(args.get(1)) : 1));
            default:
                throw new SQLiteException("no such function: " + name);
        }
    }

    private Cursor pragma(String schema, String name, Object value) {
        switch (name) {
            case "cipher_version":
                return row(name, VERSION);
            case "cipher_fips_status":
                // Not a FIPS-validated module.
                return row(name, 0L);
            case "cipher_migrate":
                // There is no older format to migrate from; 0 is success.
                return row(name, 0L);
            case "cipher_integrity_check": {
                // Pages carry no HMAC; what can be checked is that the database still carries
                // the key it was opened with. Only problems are reported, as rows.
                MatrixCursor cursor = new MatrixCursor(new String[] { name });
                if (!(memory && schema.equals("main")) && keys.containsKey(schema)) {
                    try {
                        KeyCheck.verify(applicationId(schema), keys.get(schema));
                    } catch (SQLiteException e) {
                        cursor.addRow(new Object[] { String.format("%s: the key check does not match the key in use", schema) });
                    }
                }
                return cursor;
            }
            default:
                // cipher_license, cipher_memory_security, cipher_compatibility and the like are
                // accepted and kept; read back, they give the value set.
                if (value != null) {
                    cipherSettings.put(schema + "." + name, text(value));
                    return new MatrixCursor(new String[] { name });
                }
                String current = cipherSettings.get(schema + "." + name);
                return current == null ? new MatrixCursor(new String[] { name }) : row(name, current);
        }
    }

    /**
     * Attaches the file, then checks its key (the KEY given, else main's), or records it for a
     * new file. A wrong key detaches it again and throws "file is not a database".
     */
    private void attach(String file, String alias, byte[] key) {
        boolean attachedMemory = file.isEmpty() || file.equals(":memory:");
        boolean fresh = !attachedMemory && (!new File(file).exists() || new File(file).length() == 0);
        db.execSQL("ATTACH DATABASE ? AS ?", new Object[] { file, alias });
        keys.put(alias, key);
        if (attachedMemory) {
            return;
        }
        try {
            checkKey(alias, fresh);
        } catch (RuntimeException e) {
            keys.remove(alias);
            db.execSQL("DETACH DATABASE " + Session.q(alias));
            throw e;
        }
    }

    /**
     * Copies the schema and data of source into the attached target: tables, their rows and
     * sqlite_sequence, then indexes, triggers and views. user_version is not copied.
     */
    private void export(String target, String source) {
        List<String[]> objects = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT type, name, sql FROM " + Session.q(source) + ".sqlite_master "
                + "WHERE sql IS NOT NULL AND substr(name, 1, 7) <> ? ORDER BY type <> 'table', rowid", new String[] { "sqlite_" })) {
            while (cursor.moveToNext()) {
                objects.add(new String[] { cursor.getString(0), cursor.getString(1), cursor.getString(2) });
            }
        }
        String to = Session.q(target) + ".";
        String from = Session.q(source) + ".";
        db.beginTransaction();
        try {
            for (String[] object : objects) {
                if (object[0].equals("table")) {
                    db.execSQL(CREATE.matcher(object[2]).replaceFirst("CREATE $1 " + java.util.regex.Matcher.quoteReplacement(to)));
                    db.execSQL("INSERT INTO " + to + Session.q(object[1]) + " SELECT * FROM " + from + Session.q(object[1]));
                }
            }
            if (DatabaseUtils.longForQuery(db, "SELECT count(*) FROM " + from + "sqlite_master WHERE name = 'sqlite_sequence'", null) > 0) {
                db.execSQL("DELETE FROM " + to + "sqlite_sequence");
                db.execSQL("INSERT INTO " + to + "sqlite_sequence SELECT * FROM " + from + "sqlite_sequence");
            }
            for (String[] object : objects) {
                if (!object[0].equals("table")) {
                    db.execSQL(CREATE.matcher(object[2]).replaceFirst("CREATE $1 " + java.util.regex.Matcher.quoteReplacement(to)));
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static MatrixCursor row(String column, Object value) {
        MatrixCursor cursor = new MatrixCursor(new String[] { column });
        cursor.addRow(new Object[] { value });
        return cursor;
    }

    private static String text(Object value) {
        return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : String.valueOf(value);
    }

    private static byte[] bytes(Object value) {
        return value == null ? new byte[0] : value instanceof byte[] ? (byte[]) value : value.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static long number(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(text(value).trim());
    }
}
