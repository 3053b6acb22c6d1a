/*
 * Opens and migrates SQLCipher databases, keeping one SchemaManager per database filename in a
 * static pool. getInstance either reuses a pooled manager and refreshes its password, or loads the
 * native libraries and creates a new one. getDatabase then opens the connection lazily with the
 * cached password and prepares it. Schema work runs through the helper's onCreate and onUpgrade
 * callbacks or through migrate; each applies the prefix migrations before the selected ones, with
 * one transaction per migration. For the application database file, the application is notified
 * after migrations finish and whenever a connection is opened.
 */
package net.zetetic.strip.repositories;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.zetetic.strip.core.Supplier;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.Native;
import net.zetetic.strip.helpers.QueryHelper;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.migrations.ApplicationMigrationStore;
import net.zetetic.strip.migrations.Migration;
import net.zetetic.strip.migrations.MigrationStore;
import net.zetetic.strip.models.DatabaseStats;

import timber.log.Timber;

public class SchemaManager extends SQLiteOpenHelper {
	private static final String TAG = SchemaManager.class.getSimpleName();
	private static final String DB_NAME = "strip.db";
	/**
	 * Keyed by database filename. Because it is static, every caller in the process shares it.
	 */
	private static final Map<String, SchemaManager> connectionPool = new ConcurrentHashMap<String, SchemaManager>();

	private String cachedPassword;
	private final String databaseFilename;
	private SQLiteDatabase database;
	private final SQLiteDatabaseHook hook;
	private final MigrationStore migrationStore;

	/**
	 * The password supplier is read only once, here; later changes arrive only through
	 * setCachedPassword. The store's current schema version is the target version handed to the
	 * helper.
	 */
	public SchemaManager(MigrationStore migrations, String databaseFilename, Supplier<String> password, SQLiteDatabaseHook hook) {
		super(CodebookApplication.getInstance(), databaseFilename, null, migrations.getCurrentSchemaVersion(), hook, new LoggingDatabaseErrorHandler());
		this.cachedPassword = password.get();
		this.migrationStore = migrations;
		this.databaseFilename = databaseFilename;
		this.hook = hook;
	}

	/**
	 * Runs one migration in its own transaction. Any Throwable is logged and reported as false.
	 * Ending the transaction without marking it successful rolls that migration back.
	 */
	private boolean apply(Migration migration, SQLiteDatabase db) {
		boolean migrationApplied = false;

		try {
			db.beginTransaction();
			migration.apply(db);
			db.setTransactionSuccessful();
			migrationApplied = true;

		} catch(Throwable t) {
			Timber.e(t, "Applying migration: %s failed", migration.getClass());
			migrationApplied = false;

		} finally {
			if(db != null)  {
				db.endTransaction();
			}
		}

		return migrationApplied;
	}

	/**
	 * Stops at the first migration that fails. Earlier migrations were committed in their own
	 * transactions and stay applied. For example, if the third of five fails, the first two remain
	 * and the last three are skipped. The migrations passed in run only after every prefix
	 * migration from the store.
	 */
	private boolean apply(List<Migration> migrations, SQLiteDatabase db) {
		for(Migration migration : migrationStore.getPrefixMigrations()) {
			if(!apply(migration, db)) {
				return false;
			}
		}

		for(Migration migration : migrations) {
			if(!apply(migration, db)) {
				return false;
			}
		}

		if(db != null && DB_NAME.equals(databaseFilename)) {
			CodebookApplication.getInstance().applicationDatabaseMigrationComplete(db);
		}

		return true;
	}

	public static synchronized SchemaManager getInstance() {
		return getInstance(DB_NAME, CodebookApplication.getInstance().getCachedPassword(), new ApplicationMigrationStore(), new SQLiteDatabaseHook() {
			@Override
			public void preKey(SQLiteDatabase database) {
				database.rawExecSQL(String.format("PRAGMA cipher_license = '%s';",
						"YOUR_SQLCIPHER_LICENSE_KEY"));
			}

			@Override
			public void postKey(SQLiteDatabase database) {
			}
		});
	}

	public static synchronized void setInstance(SchemaManager instance) {
		connectionPool.put(instance.getDatabaseName(), instance);
	}

	public static synchronized void removeInstance(SchemaManager instance) {
		String filename = instance.getDatabaseName();
		if(connectionPool.containsKey(filename)) {
			connectionPool.remove(filename);
		}
	}

	private void setCachedPassword(String password) {
		this.cachedPassword = password;
	}

	/**
	 * Reuses the current connection while it is open. If the helper fails to open the file, it is
	 * opened directly with the same password and hook, which skips the helper's create and upgrade
	 * callbacks. If that also fails, null is returned after logging whether password material was
	 * present.
	 */
	public SQLiteDatabase getDatabase() {
		if(database == null || !database.isOpen()) {
			try {
				database = getWritableDatabase(cachedPassword);

			} catch(Exception e) {
				boolean passwordNullOrEmpty = StringHelper.isNullOrEmpty(cachedPassword);
				boolean appPasswordNullOrEmpty = StringHelper.isNullOrEmpty(CodebookApplication.getInstance().getCachedPassword());

				try {
					database = SQLiteDatabase.openOrCreateDatabase(CodebookApplication.getInstance().getDatabasePath(databaseFilename).getAbsolutePath(),
							cachedPassword, null, hook, new LoggingDatabaseErrorHandler());

				} catch(Exception e2) {
					Timber.tag(TAG).e(e2, "Unable to acquire SQLiteDatabase connection for file: %s password material present: %b application password material present: %b",
							databaseFilename, !passwordNullOrEmpty, !appPasswordNullOrEmpty);
					return null;
				}
			}

			if(!database.isOpen()) {
				throw new RuntimeException("Database is closed!");
			}

			Native.loadExtension(database);
			database.rawExecSQL("PRAGMA cipher_memory_security = OFF;");

			if(DB_NAME.equals(databaseFilename)) {
				CodebookApplication.getInstance().applicationDatabaseOpened(database);
			}
		}

		if(database == null) {
			Timber.tag(TAG).e("Database instance is null");
		}

		return database;
	}

	public DatabaseStats getDatabaseStats() {
		return getDatabaseStats("main");
	}

	public int getFIPSStatus() {
		return QueryHelper.getIntFrom(getDatabase()
										.rawQuery("PRAGMA cipher_fips_status;", null),
				0);
	}

	public boolean isAuthenticated() {
		return !StringHelper.isNullOrEmpty(cachedPassword);
	}

	/**
	 * Unlike onUpgrade, a failed migration here does not throw. The stored version is simply left
	 * unchanged.
	 */
	public void migrate(int oldVersion, SQLiteDatabase db) {
		Timber.tag(TAG).i("Upgrading database from %d", oldVersion);

		Native.loadExtension(db);
		List<Migration> migrations = migrationStore.getMigrationsAbove(db, oldVersion);

		if(apply(migrations, db)) {
			db.setVersion(migrationStore.getCurrentSchemaVersion());
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Timber.tag(TAG).i("Creating the database");

		Native.loadExtension(db);
		if(!apply(migrationStore.getMigrationsForSetup(db), db)) {
			throw new RuntimeException("Failed to apply migrations");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Timber.tag(TAG).i("Upgrading database from version %d to %d", oldVersion, newVersion);

		Native.loadExtension(db);
		List<Migration> migrations = migrationStore.getMigrationsBetweenVersions(db, oldVersion, newVersion);
		if(!apply(migrations, db)) {
			throw new RuntimeException("Failed to apply migrations");
		}
	}

	public void vacuum() {
		vacuum("main");
	}

	public void vacuumIfNecessary() {
		vacuumIfNecessary("main");
	}

	public DatabaseStats getDatabaseStats(String alias) {
		SQLiteDatabase db = getDatabase();

		int freeListCount = QueryHelper.getIntFrom(
				db.rawQuery(String.format("PRAGMA %s.freelist_count;", alias), new Object[]{}), 0);
		int pageCount = QueryHelper.getIntFrom(
				db.rawQuery(String.format("PRAGMA %s.page_count;", alias), new Object[]{}), 0);

		return new DatabaseStats(freeListCount, pageCount);
	}

	public void vacuum(String databaseAlias) {
		SQLiteDatabase db = getDatabase();
		String vacuumSql = String.format("vacuum %s;", databaseAlias);

		db.rawExecSQL(vacuumSql);
	}

	/**
	 * DatabaseStats decides from the free and total page counts whether a vacuum is needed. The
	 * vacuum runs only then, and the stats are read again for logging. Any failure is logged and
	 * swallowed, so callers never see an exception.
	 */
	public void vacuumIfNecessary(String alias) {
		try {
			Timber.tag(TAG).i("Entered vacuumIfNecessary alias:%s", alias);
			DatabaseStats stats = getDatabaseStats(alias);

			Timber.tag(TAG).d("Database stats: %d free pages, %d total pages, vacuum needed:%s",
					stats.getFreeListPages(),
					stats.getTotalPages(),
					stats.vacuumNeeded()
			);

			if(stats.vacuumNeeded()) {
				vacuum(alias);
				stats = getDatabaseStats(alias);

				Timber.tag(TAG).d("Vacuum completed for alias %s %d free pages, %d total pages, vacuum needed:%s",
						alias,
						stats.getFreeListPages(),
						stats.getTotalPages(),
						stats.vacuumNeeded()
				);
			}
		} catch(Exception ex) {
			Timber.tag(TAG).e(ex, "Failure during vacuumIfNecessary");
		}
	}

	/**
	 * A pooled manager keeps the migration store and hook it was built with; only its password is
	 * replaced by the one passed here.
	 */
	public static synchronized SchemaManager getInstance(String filename, String password, MigrationStore migrations, SQLiteDatabaseHook dbHook) {
		if(connectionPool.containsKey(filename)) {
			Timber.tag(TAG).d("Schema manager for file:'%s' exists in connection pool, returning it", filename);
			SchemaManager instance = connectionPool.get(filename);

			if(instance != null) {
				instance.setCachedPassword(password);
			}

			return instance;
		}

		Timber.tag(TAG).d("Schema manager does not exist in pool, creating it");
		SQLiteDatabase.loadLibs(CodebookApplication.getInstance());
		SchemaManager instance = new SchemaManager(migrations, filename, () -> password, dbHook);
		Timber.tag(TAG).d("Registering schema manager for file:'%s' in connection pool", filename);
		connectionPool.put(filename, instance);
		return instance;
	}
}
