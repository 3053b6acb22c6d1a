package net.zetetic.strip.helpers;

import android.database.Cursor;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.zetetic.strip.repositories.LoggingDatabaseErrorHandler;
import net.zetetic.strip.views.listeners.DatabaseConnectionListener;

import timber.log.Timber;

public class SQLCipherDatabaseConnection implements DatabaseConnection {
 private final String TAG = this.getClass().getSimpleName();
 private DatabaseConnectionListener listener;
 public SQLCipherDatabaseConnection() {
  super();
 }

 /**
  * Reading sqlite_master forces the key to be checked against the file, so a wrong password or an
  * unreadable format surfaces here as an exception and yields false. The connection is closed on
  * both paths.
  */
 private boolean canOpenDatabaseConnection(File databaseFile, String password, SQLiteDatabaseHook databaseHook) {
  boolean canOpenConnection = false;
  SQLiteDatabase connection = null;
  try {
   connection = SQLiteDatabase.openOrCreateDatabase(databaseFile, password, null, databaseHook, new LoggingDatabaseErrorHandler());
   Cursor cursor = connection.rawQuery("select count(*) from sqlite_master", new String[0]);
   cursor.close();
   connection.close();
   canOpenConnection = true;
  } catch (Exception ex) {
   Timber.tag(TAG).i(ex);
   if (connection != null && connection.isOpen()) {
    connection.close();
   }
  }

  return canOpenConnection;
 }

 /**
  * Does nothing when the instance was made with the no-argument constructor.
  */
 private void notify(DatabaseConnectionError error) {
  if(listener != null) {
   listener.errorOccurred(error);
  }
 }

 private boolean validateAndPossiblyMigrateDatabaseFormat(File databaseFile, String password) {
  // If we can open the database connection without a legacy migration, the password is valid and we have no need to migrate
  SQLiteDatabaseHook migrationNotNeededDbHook = new SQLiteDatabaseHook() {
   @Override
   public void preKey(SQLiteDatabase sqLiteDatabase) {
    // preKey runs before the key is applied to the connection.
    sqLiteDatabase.rawExecSQL(String.format("PRAGMA cipher_license = '%s';", "OmNpZDp6JRFqaYadDyMoBMOdr2NbRgBtCyA6kVcgFRryDJUkurf0NBJbqT7eJfR9tMsogrPhFkTnOp6vRolvMBV4U3T7SiPmDZBpNOWvKsPjJbD3RmYpEtT6AhUcUSFoKcGwJjA7CTIqQN=="));
   }

   @Override
   public void postKey(SQLiteDatabase sqLiteDatabase) {
   }
  };

  if (!canOpenDatabaseConnection(databaseFile, password, migrationNotNeededDbHook)) {
   // Since this is set from inside a hook, we need an array
   // so the value can be read back by the calling method.
   final boolean[] migrationNeeded = {false};
   SQLiteDatabaseHook migrationNeededDbHook = new SQLiteDatabaseHook() {
    @Override
    public void preKey(SQLiteDatabase sqLiteDatabase) {
     sqLiteDatabase.rawExecSQL(String.format("PRAGMA cipher_license = '%s';", "OmNpZDp6JRFqaYadDyMoBMOdr2NbRgBtCyA6kVcgFRryDJUkurf0NBJbqT7eJfR9tMsogrPhFkTnOp6vRolvMBV4U3T7SiPmDZBpNOWvKsPjJbD3RmYpEtT6AhUcUSFoKcGwJjA7CTIqQN=="));
    }

    @Override
    public void postKey(SQLiteDatabase sqLiteDatabase) {
     Cursor cursor = sqLiteDatabase.rawQuery("PRAGMA cipher_migrate;", new String[0]);
     // A result of 0 from cipher_migrate counts as success
     int cursorResponse = QueryHelper.getIntFrom(cursor, 0);
     // Stays false if the open throws before postKey runs or if the migration returns a nonzero
     // value.
     migrationNeeded[0] = (cursorResponse == 0);
    }
   };
   // If the migration attempt does not succeed, the password is treated as invalid
   canOpenDatabaseConnection(databaseFile, password, migrationNeededDbHook);
   // The boolean from the second open is ignored; only the flag set inside postKey decides the
   // result.
   return migrationNeeded[0];
  }

  return true;
 }

 @Override
 public boolean validate(File databaseFile, String password) {
  // The native SQLCipher libraries must be loaded before any SQLiteDatabase call in this class.
  SQLiteDatabase.loadLibs(CodebookApplication.getInstance());

  boolean validuser = validateAndPossiblyMigrateDatabaseFormat(databaseFile, password);
  if(!validuser) {
   notify(DatabaseConnectionError.InvalidPassword);
  }
  return validuser;
 }


 public SQLCipherDatabaseConnection(DatabaseConnectionListener listener) {
  this();
  this.listener = listener;
 }
}
