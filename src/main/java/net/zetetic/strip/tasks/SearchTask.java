/*
 * Searches entries for a query string on a background thread through a fresh EntryRepository and
 * sends the matching list to the SearchResultAware listener on the UI thread.
 */
package net.zetetic.strip.tasks;

import android.os.AsyncTask;

import java.util.List;

import net.zetetic.strip.models.Entry;
import net.zetetic.strip.repositories.EntryRepository;
import net.zetetic.strip.views.listeners.SearchResultAware;

public class SearchTask extends AsyncTask<String, Void, List<Entry>> {

    final EntryRepository entryRepository;
    private final SearchResultAware searchResultAware;

    public SearchTask(SearchResultAware searchResultAware) {
        this.searchResultAware = searchResultAware;
        entryRepository = new EntryRepository();
    }

    @Override
    protected List<Entry> doInBackground(String... queryArg) {
        // Only the first argument is used as the query; execute must be given at least one string.
        String query = queryArg[0];
        return entryRepository.findByEntryOrField(query);
    }

    @Override
    protected void onPostExecute(List<Entry> entries) {
        // The list from findByEntryOrField is passed to the listener on the main thread.
        this.searchResultAware.searchFound(entries);
    }
}
