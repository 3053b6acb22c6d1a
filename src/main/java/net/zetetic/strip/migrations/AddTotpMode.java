/*
 * Inserts one types row with mode totp, name TOTP, the current timestamp and is_masked 0, with its
 * id generated in SQL by ditto_guid().
 */
package net.zetetic.strip.migrations;

import net.sqlcipher.database.SQLiteDatabase;
import net.zetetic.strip.helpers.DateFormatter;

public class AddTotpMode implements Migration {
    @Override
    public void apply(SQLiteDatabase database) {
        // The insert fails unless the is_masked column and a ditto_guid SQL function both exist on
        // this connection.
        database.execSQL(String.format("INSERT INTO types (%s , %s, %s, %s, %s) VALUES (ditto_guid(), ?, ?, ?, ?)", "id", "mode", "name", "created_at", "is_masked"), new String[]{"totp", "TOTP", DateFormatter.currentTimestamp(), "0"});
    }
}
