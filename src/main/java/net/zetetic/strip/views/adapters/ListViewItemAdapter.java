/*
 * Hands row building to a function from the caller, which receives the adapter, position, recycled
 * view and parent, and adds one enabled flag shared by every row.
 */
package net.zetetic.strip.views.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import net.zetetic.strip.core.QuadFunction;

public class ListViewItemAdapter<T> extends ArrayAdapter<T> {
    private boolean enabled = true;
    private final QuadFunction<ListViewItemAdapter<T>, Integer, View, ViewGroup, View> viewBuilder;

    public ListViewItemAdapter(Context context, List<T> items, QuadFunction<ListViewItemAdapter<T>, Integer, View, ViewGroup, View> viewBuilder) {
        super(context, 0, items);
        this.viewBuilder = viewBuilder;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return this.enabled;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Whatever the function returns is shown as the row.
        return viewBuilder.apply(this, position, convertView, parent);
    }

    @Override
    public boolean isEnabled(int position) {
        return enabled;
    }

    public void setEnabledState(boolean enabled) {
        this.enabled = enabled;
        // Refreshing makes the list ask isEnabled again, so a toggle takes effect on visible rows
        // at once.
        notifyDataSetChanged();
    }
}
