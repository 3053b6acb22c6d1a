/*
 * Reacts to SQLCipher database corruption by only logging the database's path through Timber,
 * tagged with this class's simple name.
 */
package net.zetetic.strip.repositories;

import net.sqlcipher.DatabaseErrorHandler;
import net.sqlcipher.database.SQLiteDatabase;

import timber.log.Timber;

public class LoggingDatabaseErrorHandler implements DatabaseErrorHandler
{
	private final String TAG = getClass().getSimpleName();

	@Override
	public void onCorruption(SQLiteDatabase db)
	{
		Timber.tag(TAG).e("Database corruption identified at path:%s", db.getPath());
	}
}
