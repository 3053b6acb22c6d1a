/*
 * Runs a list of SQL statements against the database only when a predicate over that database
 * returns true. A missing predicate, a false result or an exception thrown by the predicate all
 * leave the database untouched. In the exception case the failure is logged rather than rethrown.
 */
package net.zetetic.strip.migrations;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.zetetic.strip.core.Func;
import net.zetetic.strip.helpers.StringHelper;
import timber.log.Timber;

public class ConditionalMigration implements Migration {
    private final static String TAG = ConditionalMigration.class.getSimpleName();

    private final Func<SQLiteDatabase, Boolean> predicate;
    private final List<String> sqlCommands;

    public ConditionalMigration(Func<SQLiteDatabase, Boolean> predicate, List<String> sqlCommands) {
        this.predicate = predicate;
        this.sqlCommands = sqlCommands;
    }

    @Override
    public void apply(SQLiteDatabase db) {
        boolean run = false;
        if(predicate != null) {
            try {
                // Unboxing the Boolean result means a null return throws here. That is caught like
                // any other failure, so the commands are skipped; null or empty command strings
                // are skipped later as well.
                run = predicate.invoke(db);
            } catch (Exception ex) {
                Timber.tag(TAG).e(ex, "Failure during predicate evaluation");
            }
        }

        if(run) {
            if(sqlCommands != null && !sqlCommands.isEmpty()) {
                for (String commandText : sqlCommands) {
                    if (!StringHelper.isNullOrEmpty(commandText))
                        db.execSQL(commandText);
                }
            }
        }
    }
}
