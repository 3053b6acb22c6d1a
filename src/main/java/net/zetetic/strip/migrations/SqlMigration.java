/*
 * Runs a fixed sequence of SQL statements, optionally with one callback before them and another
 * after. Null or empty statements are skipped. The callbacks are set only through the
 * four-argument constructor; the list-only constructor passes null for both.
 */
package net.zetetic.strip.migrations;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.zetetic.strip.core.Consumer;
import net.zetetic.strip.helpers.StringHelper;

public class SqlMigration implements Migration {
    private final String[] sqlCommands;
    private Consumer<SQLiteDatabase> beforeMigrationRun = null;
    private Consumer<SQLiteDatabase> afterMigrationRun = null;

    public SqlMigration(String sql) {
        this(new String[] { sql });
    }

    public SqlMigration(String[] sql) {
        sqlCommands = sql;
    }

    public SqlMigration(List<String> commands) {
        this(commands, null, null);
    }

    public SqlMigration(
            List<String> commands,
            Consumer<SQLiteDatabase> beforeRun,
            Consumer<SQLiteDatabase> afterRun) {
        beforeMigrationRun = beforeRun;
        afterMigrationRun = afterRun;
        // The list is copied into a new array, so later changes to the caller's list don't alter
        // the statements that run.
        sqlCommands = new String[commands.size()];
        System.arraycopy(commands.toArray(), 0, sqlCommands, 0, commands.size());
    }

    @Override
    public void apply(SQLiteDatabase db) {
        // The after callback runs only once every statement has executed; an exception from a
        // statement skips it.
        if(beforeMigrationRun != null) beforeMigrationRun.accept(db);

        for (String commandText : sqlCommands) {
            if (!StringHelper.isNullOrEmpty(commandText))
                db.execSQL(commandText);
        }

        if(afterMigrationRun != null) afterMigrationRun.accept(db);
    }
}
