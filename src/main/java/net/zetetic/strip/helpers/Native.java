/*
 * Loads the native SQLite extension libsession from the app's native library directory into an
 * open database by running load_extension through SQL. Failures are logged and swallowed, so
 * callers get no signal that loading failed.
 */
package net.zetetic.strip.helpers;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;
import net.zetetic.strip.core.Path;

import timber.log.Timber;

public class Native {

    public static final String TAG = "Native";

    public static void loadExtension(SQLiteDatabase db) {
        File extensionFile = null;

        try {
            String libPath = CodebookApplication.getInstance().getApplicationInfo().nativeLibraryDir;
            extensionFile = new File(Path.combine(libPath, "libsession"));
            String fullPath = extensionFile.getAbsolutePath();
            String query = String.format("select load_extension('%s');", fullPath);
            db.rawExecSQL(query);
        } catch (Exception e) {
            // extensionFile is still null only if the failure came before the path was built, such
            // as while reading the library directory.
            if(extensionFile != null) {
                Timber.tag(TAG).e(e, "Error loading extension:%s", extensionFile.getAbsoluteFile());
            }
            else {
                Timber.tag(TAG).e(e, "Error loading extension library");
            }
        }
    }

}
