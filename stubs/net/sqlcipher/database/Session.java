// A replacement for SQLCipher used here: it checks keys but does not encrypt pages.
package net.sqlcipher.database;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SQLite session functions the app calls, done in Java on one connection.
 *
 * session_start copies each named table of main into a temp snapshot table; the session runs
 * while the temp table listing them exists, so it ends with the connection and follows
 * transaction rollbacks. session_stop compares main with the snapshots by primary key, writes
 * the differences as a changeset into alias.changeset_queue under the given csn, and drops the
 * snapshots. session_diff replaces a snapshot with the same table of an attached database, so
 * the next stop records what turns that table into main's. session_apply replays an attached
 * queue on main.
 *
 * Changeset format (this replacement's own): "SCS1", then per table a block: byte 'T', the table
 * name, a column count, each column name with a primary key flag, then changes, each an op byte
 * (1 insert with the new row, 2 delete with the old row, 3 update with the old then the new
 * row, where a column an update leaves alone is undefined and a key column is only in the old
 * row), and 0 to end the block. A value is a type byte (0 null, 1 integer, 2 real, 3 text,
 * 4 blob, 5 undefined) and its data. Large changesets are split into chunks of whole changes,
 * each a changeset of its own.
 */
final class Session {
    private static final String TABLES = "_stand_in_session_tables";
    private static final String SNAPSHOT = "_stand_in_session_";
    private static final byte[] MAGIC = { 'S', 'C', 'S', '1' };
    private static final byte INSERT = 1;
    private static final byte DELETE = 2;
    private static final byte UPDATE = 3;
    private static final Object UNDEFINED = new Object();
    private static final int CHUNK_SIZE = 512 * 1024;

    private final android.database.sqlite.SQLiteDatabase db;

    Session(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Tracks the tables (all of main's when none are named). Tables already tracked keep their
     * snapshot; a table without a primary key is not tracked, as in SQLite.
     */
    long start(List<String> names) {
        db.beginTransaction();
        try {
            db.execSQL("CREATE TEMP TABLE IF NOT EXISTS " + q(TABLES) + " (name TEXT PRIMARY KEY)");
            if (names.isEmpty()) {
                names = strings("SELECT name FROM main.sqlite_master WHERE type = 'table' AND substr(name, 1, 7) <> ?", "sqlite_");
            }
            for (String name : names) {
                track(name);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return tracked().size();
    }

    /**
     * Queues the changes since start as chunks under csn and ends the session. Returns the
     * number of chunks queued: 0 when nothing changed or no session runs.
     */
    long stop(String alias, long csn) {
        if (!running()) {
            return 0;
        }
        db.beginTransaction();
        try {
            Writer writer = new Writer();
            for (String name : tracked()) {
                collect(name, writer);
            }
            List<byte[]> chunks = writer.finish();
            if (!chunks.isEmpty()) {
                db.execSQL("CREATE TABLE IF NOT EXISTS " + q(alias) + ".changeset_queue (id INTEGER PRIMARY KEY AUTOINCREMENT, occurred_at TEXT, "
                        + "changeset BLOB NOT NULL, is_inverted INTEGER NOT NULL DEFAULT 0, csn INTEGER, chunk_index INTEGER NOT NULL DEFAULT 0)");
            }
            for (int i = 0; i < chunks.size(); i++) {
                db.execSQL("INSERT INTO " + q(alias) + ".changeset_queue (occurred_at, changeset, is_inverted, csn, chunk_index) VALUES (datetime('now'), ?, 0, ?, ?)",
                        new Object[] { chunks.get(i), csn, i });
            }
            for (String name : tracked()) {
                db.execSQL("DROP TABLE temp." + q(SNAPSHOT + name));
            }
            db.execSQL("DROP TABLE temp." + q(TABLES));
            db.setTransactionSuccessful();
            return chunks.size();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Makes the session hold, for each table, the changes that turn the table of database
     * "from" into main's.
     */
    long diff(String from, List<String> names) {
        if (!running()) {
            throw new SQLiteException("session_diff: no session is running");
        }
        db.beginTransaction();
        try {
            for (String name : names) {
                track(name);
                if (!tracked().contains(name)) {
                    continue;
                }
                String columns = join(table("temp", SNAPSHOT + name).columns, "");
                db.execSQL("DELETE FROM temp." + q(SNAPSHOT + name));
                db.execSQL("INSERT INTO temp." + q(SNAPSHOT + name) + " (" + columns + ") SELECT " + columns + " FROM " + q(from) + "." + q(name));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return names.size();
    }

    /**
     * Applies every changeset queued in alias.changeset_queue on main, in csn and chunk order.
     * A change whose row is missing is left out. A change that meets another value (an insert
     * whose key exists, a delete or update whose old values differ) is left out when the
     * database has authority (0) and made when the changeset has it (1, the default). A change
     * a constraint refuses is left out. Returns the number of changes made.
     */
    long apply(String alias, int authority) {
        List<byte[]> changesets = new ArrayList<>();
        List<Boolean> inverted = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT changeset, is_inverted FROM " + q(alias) + ".changeset_queue ORDER BY csn, chunk_index, rowid", null)) {
            while (cursor.moveToNext()) {
                changesets.add(cursor.getBlob(0));
                inverted.add(!cursor.isNull(1) && cursor.getLong(1) != 0);
            }
        }
        boolean replace = authority != 0;
        long applied = 0;
        Map<String, Table> targets = new HashMap<>();
        db.beginTransaction();
        try {
            for (int i = 0; i < changesets.size(); i++) {
                applied += apply(changesets.get(i), inverted.get(i), replace, targets);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return applied;
    }

    private boolean running() {
        return DatabaseUtils.longForQuery(db, "SELECT count(*) FROM temp.sqlite_master WHERE type = 'table' AND name = ?", new String[] { TABLES }) > 0;
    }

    private List<String> tracked() {
        return running() ? strings("SELECT name FROM temp." + q(TABLES) + " ORDER BY rowid") : new ArrayList<>();
    }

    private void track(String name) {
        if (tracked().contains(name)) {
            return;
        }
        Table table = table("main", name);
        if (table == null || table.keys().isEmpty()) {
            return;
        }
        String snapshot = q(SNAPSHOT + name);
        db.execSQL("CREATE TEMP TABLE " + snapshot + " AS SELECT * FROM main." + q(name));
        db.execSQL("CREATE INDEX temp." + q(SNAPSHOT + name + "_key") + " ON " + snapshot + " (" + join(table.keys(), "") + ")");
        db.execSQL("INSERT INTO temp." + q(TABLES) + " (name) VALUES (?)", new Object[] { name });
    }

    /**
     * Writes main's changes to one table against its snapshot, over the columns both have.
     */
    private void collect(String name, Writer writer) {
        Table main = table("main", name);
        Table snapshot = table("temp", SNAPSHOT + name);
        if (main == null || snapshot == null) {
            return;
        }
        Table table = new Table(name);
        for (int i = 0; i < main.columns.size(); i++) {
            if (snapshot.columns.contains(main.columns.get(i))) {
                table.columns.add(main.columns.get(i));
                table.key.add(main.key.get(i));
            }
        }
        if (table.keys().isEmpty()) {
            return;
        }
        String s = "temp." + q(SNAPSHOT + name) + " s";
        String m = "main." + q(name) + " m";
        StringBuilder on = new StringBuilder();
        StringBuilder same = new StringBuilder();
        for (String column : table.columns) {
            StringBuilder target = table.keys().contains(column) ? on : same;
            target.append(target.length() == 0 ? "" : " AND ").append("s.").append(q(column)).append(" IS m.").append(q(column));
        }
        int n = table.columns.size();
        try (Cursor c = db.rawQuery("SELECT " + join(table.columns, "s.") + " FROM " + s + " WHERE NOT EXISTS (SELECT 1 FROM " + m + " WHERE " + on + ")", null)) {
            while (c.moveToNext()) {
                writer.add(table, DELETE, values(c, 0, n), null);
            }
        }
        try (Cursor c = db.rawQuery("SELECT " + join(table.columns, "m.") + " FROM " + m + " WHERE NOT EXISTS (SELECT 1 FROM " + s + " WHERE " + on + ")", null)) {
            while (c.moveToNext()) {
                writer.add(table, INSERT, null, values(c, 0, n));
            }
        }
        if (same.length() == 0) {
            return;
        }
        try (Cursor c = db.rawQuery("SELECT " + join(table.columns, "s.") + ", " + join(table.columns, "m.") + " FROM " + s + " JOIN " + m + " ON " + on
                + " WHERE NOT (" + same + ")", null)) {
            while (c.moveToNext()) {
                Object[] before = values(c, 0, n);
                Object[] after = values(c, n, n);
                for (int i = 0; i < n; i++) {
                    if (table.key.get(i)) {
                        after[i] = UNDEFINED;
                    } else if (equal(before[i], after[i])) {
                        before[i] = UNDEFINED;
                        after[i] = UNDEFINED;
                    }
                }
                writer.add(table, UPDATE, before, after);
            }
        }
    }

    private long apply(byte[] changeset, boolean inverted, boolean replace, Map<String, Table> targets) {
        long applied = 0;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(changeset))) {
            byte[] magic = new byte[MAGIC.length];
            in.readFully(magic);
            if (!Arrays.equals(magic, MAGIC)) {
                throw new SQLiteException("session_apply: not a changeset of this format");
            }
            while (in.available() > 0) {
                if (in.readByte() != 'T') {
                    throw new SQLiteException("session_apply: malformed changeset");
                }
                Table table = new Table(in.readUTF());
                int count = in.readShort();
                for (int i = 0; i < count; i++) {
                    table.columns.add(in.readUTF());
                    table.key.add(in.readByte() != 0);
                }
                Table target = targets.computeIfAbsent(table.name, name -> table("main", name));
                boolean usable = target != null && target.keys().equals(table.keys()) && target.columns.containsAll(table.columns);
                for (byte op = in.readByte(); op != 0; op = in.readByte()) {
                    Object[] before = op == INSERT ? null : read(in, count);
                    Object[] after = op == DELETE ? null : read(in, count);
                    if (inverted) {
                        Object[] swap = before;
                        before = after;
                        after = swap;
                        op = op == INSERT ? DELETE : op == DELETE ? INSERT : UPDATE;
                        if (op == UPDATE) {
                            for (int i = 0; i < count; i++) {
                                if (table.key.get(i)) {
                                    before[i] = after[i];
                                    after[i] = UNDEFINED;
                                }
                            }
                        }
                    }
                    if (usable && change(table, op, before, after, replace)) {
                        applied++;
                    }
                }
            }
        } catch (IOException e) {
            throw new SQLiteException("session_apply: malformed changeset");
        }
        return applied;
    }

    private boolean change(Table table, byte op, Object[] before, Object[] after, boolean replace) {
        String name = "main." + q(table.name);
        Object[] row = op == INSERT ? after : before;
        StringBuilder where = new StringBuilder();
        List<Object> keyArgs = new ArrayList<>();
        for (int i = 0; i < table.columns.size(); i++) {
            if (table.key.get(i)) {
                where.append(where.length() == 0 ? "" : " AND ").append(q(table.columns.get(i))).append(" IS ?");
                keyArgs.add(row[i]);
            }
        }
        try {
            if (op == INSERT) {
                boolean exists = count(name, where.toString(), keyArgs) > 0;
                if (exists && !replace) {
                    return false;
                }
                String marks = String.join(", ", java.util.Collections.nCopies(after.length, "?"));
                db.execSQL((exists ? "INSERT OR REPLACE INTO " : "INSERT INTO ") + name + " (" + join(table.columns, "") + ") VALUES (" + marks + ")", after);
                return true;
            }
            if (count(name, where.toString(), keyArgs) == 0) {
                return false;
            }
            // Old values of the columns the change touches (all of them for a delete) must still
            // be there, or the database holds another value.
            StringBuilder match = new StringBuilder(where);
            List<Object> matchArgs = new ArrayList<>(keyArgs);
            StringBuilder set = new StringBuilder();
            List<Object> setArgs = new ArrayList<>();
            for (int i = 0; i < table.columns.size(); i++) {
                if (table.key.get(i) || before[i] == UNDEFINED) {
                    continue;
                }
                match.append(" AND ").append(q(table.columns.get(i))).append(" IS ?");
                matchArgs.add(before[i]);
                if (op == UPDATE && after[i] != UNDEFINED) {
                    set.append(set.length() == 0 ? "" : ", ").append(q(table.columns.get(i))).append(" = ?");
                    setArgs.add(after[i]);
                }
            }
            if (count(name, match.toString(), matchArgs) == 0 && !replace) {
                return false;
            }
            if (op == DELETE) {
                db.execSQL("DELETE FROM " + name + " WHERE " + where, keyArgs.toArray());
            } else if (set.length() > 0) {
                setArgs.addAll(keyArgs);
                db.execSQL("UPDATE " + name + " SET " + set + " WHERE " + where, setArgs.toArray());
            }
            return true;
        } catch (SQLiteConstraintException e) {
            return false;
        }
    }

    private long count(String table, String where, List<Object> args) {
        try (android.database.sqlite.SQLiteStatement statement = db.compileStatement("SELECT count(*) FROM " + table + " WHERE " + where)) {
            for (int i = 0; i < args.size(); i++) {
                DatabaseUtils.bindObjectToProgram(statement, i + 1, args.get(i));
            }
            return statement.simpleQueryForLong();
        }
    }

    private Table table(String schema, String name) {
        Table table = new Table(name);
        try (Cursor cursor = db.rawQuery("SELECT name, pk FROM pragma_table_info(?, ?) ORDER BY cid", new String[] { name, schema })) {
            while (cursor.moveToNext()) {
                table.columns.add(cursor.getString(0));
                table.key.add(cursor.getInt(1) > 0);
            }
        }
        return table.columns.isEmpty() ? null : table;
    }

    private List<String> strings(String sql, String... args) {
        List<String> result = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                result.add(cursor.getString(0));
            }
        }
        return result;
    }

    private static Object[] values(Cursor cursor, int offset, int count) {
        Object[] values = new Object[count];
        for (int i = 0; i < count; i++) {
            int column = offset + i;
            switch (cursor.getType(column)) {
                case Cursor.FIELD_TYPE_NULL -> values[i] = null;
                case Cursor.FIELD_TYPE_INTEGER -> values[i] = cursor.getLong(column);
                case Cursor.FIELD_TYPE_FLOAT -> values[i] = cursor.getDouble(column);
                case Cursor.FIELD_TYPE_STRING -> values[i] = cursor.getString(column);
                default -> values[i] = cursor.getBlob(column);
            }
        }
        return values;
    }

    private static boolean equal(Object a, Object b) {
        return a instanceof byte[] && b instanceof byte[] ? Arrays.equals((byte[]) a, (byte[]) b) : java.util.Objects.equals(a, b);
    }

    private static Object[] read(DataInputStream in, int count) throws IOException {
        Object[] values = new Object[count];
        for (int i = 0; i < count; i++) {
            byte type = in.readByte();
            switch (type) {
                case 0 -> values[i] = null;
                case 1 -> values[i] = in.readLong();
                case 2 -> values[i] = in.readDouble();
                case 3, 4 -> {
                    byte[] bytes = new byte[in.readInt()];
                    in.readFully(bytes);
                    values[i] = type == 3 ? new String(bytes, StandardCharsets.UTF_8) : bytes;
                }
                case 5 -> values[i] = UNDEFINED;
                default -> throw new IOException("unknown value type " + type);
            }
        }
        return values;
    }

    static String q(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    private static String join(List<String> columns, String prefix) {
        StringBuilder builder = new StringBuilder();
        for (String column : columns) {
            builder.append(builder.length() == 0 ? "" : ", ").append(prefix).append(q(column));
        }
        return builder.toString();
    }

    private static final class Table {
        final String name;
        final List<String> columns = new ArrayList<>();
        final List<Boolean> key = new ArrayList<>();

        Table(String name) {
            this.name = name;
        }

        List<String> keys() {
            List<String> keys = new ArrayList<>();
            for (int i = 0; i < columns.size(); i++) {
                if (key.get(i)) {
                    keys.add(columns.get(i));
                }
            }
            return keys;
        }
    }

    /**
     * Builds changesets, starting a new chunk once one has grown past CHUNK_SIZE.
     */
    private static final class Writer {
        private final List<byte[]> chunks = new ArrayList<>();
        private ByteArrayOutputStream bytes;
        private DataOutputStream out;
        private Table current;

        void add(Table table, byte op, Object[] before, Object[] after) {
            try {
                if (out == null) {
                    bytes = new ByteArrayOutputStream();
                    out = new DataOutputStream(bytes);
                    out.write(MAGIC);
                    current = null;
                }
                if (current != table) {
                    if (current != null) {
                        out.writeByte(0);
                    }
                    out.writeByte('T');
                    out.writeUTF(table.name);
                    out.writeShort(table.columns.size());
                    for (int i = 0; i < table.columns.size(); i++) {
                        out.writeUTF(table.columns.get(i));
                        out.writeByte(table.key.get(i) ? 1 : 0);
                    }
                    current = table;
                }
                out.writeByte(op);
                if (before != null) {
                    write(before);
                }
                if (after != null) {
                    write(after);
                }
                if (bytes.size() >= CHUNK_SIZE) {
                    finish();
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        List<byte[]> finish() {
            if (out != null) {
                try {
                    out.writeByte(0);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                chunks.add(bytes.toByteArray());
                out = null;
            }
            return chunks;
        }

        private void write(Object[] values) throws IOException {
            for (Object value : values) {
                if (value == UNDEFINED) {
                    out.writeByte(5);
                } else if (value == null) {
                    out.writeByte(0);
                } else if (value instanceof Long) {
                    out.writeByte(1);
                    out.writeLong((Long) value);
                } else if (value instanceof Double) {
                    out.writeByte(2);
                    out.writeDouble((Double) value);
                } else {
                    byte[] data = value instanceof byte[] ? (byte[]) value : value.toString().getBytes(StandardCharsets.UTF_8);
                    out.writeByte(value instanceof byte[] ? 4 : 3);
                    out.writeInt(data.length);
                    out.write(data);
                }
            }
        }
    }
}
