/*
 * Checks, sets and changes the password of the SQLCipher database strip.db, and caches an accepted
 * password in the application. authenticate validates the file and queues an accepted or a
 * rejected event. setPassword clears the path before authenticating. changePassword uses rekey
 * when a password is cached and export otherwise.
 */
package net.zetetic.strip.services;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.SQLCipherDatabaseConnection;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.repositories.SchemaManager;

import timber.log.Timber;

import java.util.Locale;

public class DefaultAuthenticationService implements AuthenticationService {
  private final String TAG = this.getClass().getSimpleName();

  /**
   * Re-encrypts by copying all data into a new file keyed with the new password, then swaps that
   * file in for strip.db. Any exception makes it return false and leaves the cached password as it
   * was.
   */
  private boolean export(final String password) {
    boolean success = false;

    try {
      final SQLiteDatabase database = SchemaManager.getInstance().getDatabase();
      final File existingDatabasePath =
          CodebookApplication.getInstance().getDatabasePath("strip.db");
      final File targetDatabasePath =
          CodebookApplication.getInstance()
              .getDatabasePath("strip-export.db");

      // A leftover export file is removed, so the attach creates a new empty file rather than
      // opening the old one.
      if (targetDatabasePath.exists()) {
        targetDatabasePath.delete();
      }

      final int userVersion = database.getVersion();

      database.execSQL(
          "attach database ? as encrypted key ?;",
          new Object[] {targetDatabasePath.getAbsolutePath(), password});
      database.rawExecSQL("select sqlcipher_export('encrypted');");
      database.rawExecSQL(String.format(Locale.US, "PRAGMA encrypted.user_version = %d;", userVersion));

      database.execSQL("detach database encrypted;");
      // The open database is closed before strip.db is renamed and overwritten.
      database.close();

      if (targetDatabasePath.exists()) {
        final FileService fileService = new FileService();
        final File backupDatabasePath =
            CodebookApplication.getInstance().getDatabasePath("strip-backup.db");
        // strip.db is moved aside first and put back if the copy does not succeed
        if (existingDatabasePath.renameTo(backupDatabasePath)) {
          try {
            if (fileService.copyFile(targetDatabasePath, existingDatabasePath)) {
              success = true;
            }
          } finally {
            if (success) {
              fileService.delete(backupDatabasePath);
            } else {
              // On failure the partial copy is removed and the backup is renamed back, restoring
              // the original strip.db.
              existingDatabasePath.delete();
              backupDatabasePath.renameTo(existingDatabasePath);
            }
          }
        }
      }
    } catch (Exception e) {
      Timber.tag(TAG).i(e, "Change password failed");
    }

    if (success) {
      try {
        // The password is cached only after the file swap succeeded; a failure here is logged, and
        // true is still returned.
        CodebookApplication.getInstance().setCachedPassword(password);
      } catch (Exception ex) {
        Timber.tag(TAG).i(ex, "Change password failed");
      }
    }

    return success;
  }

  /**
   * Changes the key of the open database in place, inside a transaction.
   */
  private boolean rekey(final String password) {
    final SQLiteDatabase database = SchemaManager.getInstance().getDatabase();
    boolean success = false;

    try {
      database.beginTransaction();
      database.changePassword(password);
      database.setTransactionSuccessful();
      // Reached only if changePassword did not throw, so a failed rekey keeps the old cached
      // password.
      CodebookApplication.getInstance().setCachedPassword(password);
      success = true;
    } catch (Exception e) {
      Timber.tag(TAG).i(e, "Change password failed");
    } finally {
      if (database != null) {
        database.endTransaction();
      }
    }
    return success;
  }

  @Override
  public boolean authenticate(String password) {
    final File databasePath =
        CodebookApplication.getInstance().getDatabasePath("strip.db");
    SQLCipherDatabaseConnection databaseConnection = new SQLCipherDatabaseConnection();
    boolean authenticated = databaseConnection.validate(databasePath, password);

    if (authenticated) {
      CodebookApplication.getInstance().setCachedPassword(password);
      CodebookApplication.getInstance().queueEvent("PasswordAccepted");
    } else {
      CodebookApplication.getInstance().queueEvent("PasswordRejected");
    }

    return authenticated;
  }

  @Override
  public boolean changePassword(String password) {
    boolean success = false;

    // An empty cached password selects the export path; a cached one means the open database can
    // be rekeyed directly.
    if (StringHelper.isNullOrEmpty(CodebookApplication.getInstance().getCachedPassword())) {
      success = export(password);
    } else {
      success = rekey(password);
    }

    return success;
  }

  @Override
  public boolean setPassword(String password) {
    final File databasePath =
        CodebookApplication.getInstance().getDatabasePath("strip.db");
    // If strip.db exists as a file, mkdirs fails and delete removes the file. Otherwise mkdirs
    // creates the parent folders and an empty strip.db directory, which delete removes. Either way
    // the parent exists and nothing is left at the path.
    databasePath.mkdirs();
    databasePath.delete();
    return authenticate(password);
  }
}
