/*
 * Filters a list of Entry objects by name for an ArrayAdapter. On the first run it snapshots the
 * full list. Each later run builds a new list from that snapshot, which is the whole list when the
 * constraint is empty. The result is handed to the adapter through SetableArrayAdapter.setValues,
 * and the adapter is then notified.
 */
package net.zetetic.strip.views.adapters;

import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.models.Entry;

class EntryFilter extends android.widget.Filter {
    private final ArrayAdapter adapter;
    List entries;
    /**
     * Filled on first use and not refreshed by this class afterwards, so every filter runs against
     * the list as it was at that moment.
     */
    List cachedEntries;
    private final Object lock = new Object();

    public EntryFilter(ArrayAdapter adapter, List cacheableValues) {
        super();
        this.adapter = adapter;
        entries = cacheableValues;
    }

    @Override
    protected FilterResults performFiltering(CharSequence prefix) {
        FilterResults filterResults = new FilterResults();

        // cache a copy of the unfiltered entries on first use
        if (cachedEntries == null) {
            synchronized (lock) {
                cachedEntries = new ArrayList(entries);
            }
        }

        // A null or empty prefix returns a copy of every cached entry.
        if (StringHelper.isNullOrEmpty(prefix)) {
            synchronized (lock) {
                List items = new ArrayList(cachedEntries);
                filterResults.values = items;
                filterResults.count = items.size();
            }
        } else {

            List filtered = new ArrayList();
            for (Object entryObject : cachedEntries) {
                Entry entry = (Entry) entryObject;
                // Case-insensitive substring match, not a prefix match: "bank" matches "My Bank
                // Card".
                if (entry.name.toLowerCase().contains(prefix.toString().toLowerCase())) {
                    filtered.add(entry);
                }
            }
            filterResults.count = filtered.size();
            filterResults.values = filtered;
        }
        return filterResults;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void publishResults(CharSequence constraint, FilterResults results) {
        this.entries = (List) results.values;
        // The adapter must implement SetableArrayAdapter, or this cast throws.
        SetableArrayAdapter filtered = (SetableArrayAdapter) this.adapter;
        filtered.setValues(this.entries);

        // With zero matches the adapter is invalidated rather than just marked as changed.
        if (results.count > 0) {
            this.adapter.notifyDataSetChanged();
        } else {
            this.adapter.notifyDataSetInvalidated();
        }
    }
}
