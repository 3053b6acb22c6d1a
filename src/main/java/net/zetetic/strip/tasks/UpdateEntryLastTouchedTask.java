/*
 * Records on a background thread that an entry was just used, writing its touched history only
 * when touch reports a change. Failures are logged and swallowed.
 */
package net.zetetic.strip.tasks;

import android.os.AsyncTask;

import net.zetetic.strip.models.Entry;
import net.zetetic.strip.repositories.EntryRepository;

import timber.log.Timber;

public class UpdateEntryLastTouchedTask extends AsyncTask<Entry, Void, Void> {

    final String TAG = getClass().getSimpleName();
    final EntryRepository entryRepository;

    /**
     * Uses a new default repository; the other constructor lets callers supply one.
     */
    public UpdateEntryLastTouchedTask() {
        entryRepository = new EntryRepository();
    }

    public UpdateEntryLastTouchedTask(EntryRepository entryRepository) {
        this.entryRepository = entryRepository;
    }

    @Override
    protected Void doInBackground(Entry... entryArg){
        try {
            Entry entry = entryArg[0];
            // A null entry, or one that does not exist, is skipped without writing anything.
            if(entry != null && entry.exists()) {
                // The history is written only when touch returns true, so an unchanged entry
                // causes no repository write.
                boolean updated = entry.touch();
                if(updated) {
                    entryRepository.updateTouchedHistory(entry);
                }
            }
        } catch(Exception e) {
            // Logged at info level and swallowed, so a failed update never reaches the caller.
            Timber.tag(TAG).i(e, "Failed to update last touched of entry");
        }
        return null;
    }
}
