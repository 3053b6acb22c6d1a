/*
 * Makes sure the attachments, thumbnails and binaries tables exist, creating any that
 * sqlite_master does not list, and reports success as a Boolean. An application-wide flag
 * short-circuits later runs. That flag is set in the finally block, so it is recorded whether the
 * checks succeed, fail or were already done.
 */
package net.zetetic.strip.migrations.adjustments;

import net.zetetic.strip.core.Func;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.repositories.DataStore;

import timber.log.Timber;

public class AttachmentsThumbnailsBinariesAdjustment implements Func<DataStore, Boolean> {

    private final String TAG = this.getClass().getSimpleName();

    @Override
    public Boolean invoke(DataStore dataStore) {
        try {

            // Once the flag is set, the method returns true without touching the database.
            if (CodebookApplication.getInstance().getAttachmentsThumbnailsBinariesSchemaChecked()) {
                return true;
            }

            // queryScalar returns a boxed value that is cast to long; a count of 0 means no schema
            // object has this name.
            long attachmentsTableCount = (long)dataStore.queryScalar("SELECT count(*) FROM sqlite_master WHERE name='attachments';");
            if (attachmentsTableCount == 0) {
                dataStore.executeNonQuery("CREATE TABLE IF NOT EXISTS attachments (id TEXT PRIMARY KEY, entry_id TEXT, name TEXT, created_at TEXT, updated_at TEXT, idx INTEGER, size INTEGER, mime_type TEXT, type INTEGER)");
            }

            long thumbnailsTableCount = (long)dataStore.queryScalar("SELECT count(*) FROM sqlite_master WHERE name='thumbnails';");
            if (thumbnailsTableCount == 0) {
                dataStore.executeNonQuery("CREATE TABLE IF NOT EXISTS thumbnails (id TEXT PRIMARY KEY, attachment_id TEXT, data BLOB);");
            }

            long binariesTableCount = (long)dataStore.queryScalar("SELECT count(*) FROM sqlite_master WHERE name='binaries';");
            if (binariesTableCount == 0) {
                dataStore.executeNonQuery("CREATE TABLE IF NOT EXISTS binaries (id TEXT PRIMARY KEY, attachment_id TEXT, data BLOB);");
            }

        } catch (Exception ex) {
            Timber.tag(TAG).e(ex, "Failure to check or create attachments, thumbnails, or binaries table");
            // A failed query or CREATE stops the remaining checks and yields false.
            return false;
        } finally {
            CodebookApplication.getInstance().setAttachmentsThumbnailsBinariesSchemaChecked();
        }

        return true;
    }
}
