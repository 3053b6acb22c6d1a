package net.zetetic.strip.helpers;

import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;
import net.zetetic.strip.repositories.DataStore;

public class QueryHelper {
    /**
     * A null cursor yields 0. Otherwise the cursor is moved to its first row before the column is
     * read.
     */
    public static int getIntFrom(Cursor cursor, int columnIndex) {
        int result = 0;
        if (cursor != null) {
            cursor.moveToNext();
            result = cursor.getInt(columnIndex);
            cursor.close();
        }
        return result;
    }

    public static String getLastInsertRowId(DataStore dataStore) {
        Cursor c = dataStore.executeQuery("SELECT last_insert_rowid()", new String[]{});
        return getStringFrom(c, 0);
    }

    public static int getSchemaVersion(SQLiteDatabase database) {
        return QueryHelper.getIntFrom(database.rawQuery("pragma user_version", new String[0]), 0);
    }

    public static String getStringFrom(Cursor cursor, int columnIndex) {
        String result = "";
        if (cursor != null) {
            cursor.moveToNext();
            result = cursor.getString(columnIndex);
            cursor.close();
        }
        return result;
    }

    public static int getSchemaVersion(DataStore dataStore) {
        return QueryHelper.getIntFrom(dataStore.executeQuery("pragma user_version", new String[0]), 0);
    }
}
