/*
 * Keeps a full item list and a filtered view of it, and serves the list widget only from the
 * filtered view. getFilter builds one ItemFilter on first use, holding the full list and the
 * predicate. When a filter run finishes, publishResults rewrites filteredItems and notifies the
 * list, so getCount and getItem follow the latest constraint. The filtered view starts as a copy
 * of all objects, so every item shows before any filtering.
 */
package net.zetetic.strip.views.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

public class FilterableAdapter<T> extends ArrayAdapter<T> implements Filterable {
    private final List<T> items;
    /**
     * Positions passed to getItem index into this list, not into the list handed to the
     * superclass.
     */
    private final List<T> filteredItems;
    private final FilterPredicate<T> filterPredicate;
    private final Context context;
    private ItemFilter itemFilter;

    public FilterableAdapter(Context context, int resource, int textViewResourceId, List<T> objects, FilterPredicate<T> filterPredicate) {
        super(context, resource, textViewResourceId, objects);
        this.context = context;
        this.items = objects;
        this.filteredItems = new ArrayList<>(objects);
        this.filterPredicate = filterPredicate;
    }

    @Override
    public int getCount() {
        return filteredItems.size();
    }

    @Override
    public Filter getFilter() {
        if (itemFilter == null) {
            // Created once and reused, so its matches list lives across runs; it refers to the
            // same items list, so later changes to that list are seen by the next run.
            itemFilter = new ItemFilter(this.context, this.items, this.filterPredicate);
        }
        return itemFilter;
    }

    @Override
    public T getItem(int position) {
        return filteredItems.get(position);
    }

    private class ItemFilter extends Filter {
        private final List<T> matches;
        private final List<T> items;
        private final FilterPredicate<T> filterPredicate;
        private final Context context;

        public ItemFilter(final Context context, final List<T> items, final FilterPredicate<T> filterPredicate) {
            this.context = context;
            this.items = items;
            this.filterPredicate = filterPredicate;
            this.matches = new ArrayList<>();
        }

        @Override
        protected FilterResults performFiltering(CharSequence filter) {
            // The same matches list is reused on every run and a copy of it is handed out as
            // results.values, so it must be emptied first.
            matches.clear();
            FilterResults results = new FilterResults();

            if (filter != null && filter.length() != 0) {
                // The constraint is lowercased and trimmed before it reaches the predicate, so
                // input " Bank " arrives as "bank"; a null or empty constraint skips the predicate
                // and matches every item.
                String f = filter.toString().toLowerCase().trim();
                for (T item : items) {
                    if (filterPredicate.filter(item, f)) {
                        matches.add(item);
                    }
                }
            } else {
                matches.addAll(items);
            }

            results.values = new ArrayList<>(matches);
            results.count = matches.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Clearing and refilling keeps the same list object that getCount and getItem read.
            filteredItems.clear();
            filteredItems.addAll(((List<T>) results.values));
            notifyDataSetChanged();
        }
    }
}
