/*
 * Shows each string of the list in its own row, in the hostname text view of a wifi_dev_entry
 * layout.
 */
package net.zetetic.strip.views.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;

import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.LayoutHelper;
import net.zetetic.strip.helpers.ViewHelper;

public class WifiEndpointAdapter extends ArrayAdapter<String> {
    /**
     * The same list is handed to the superclass, so getCount and getItem see the same entries.
     */
    final List<String> services;

    public WifiEndpointAdapter(final Context context, final List<String> objects) {
        super(context, 0, objects);
        this.services = objects;
    }

    @Override
    public int getCount() {
        return services.size();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // A recycled row is reused as is, and only its text is rebound below.
        if(convertView == null) {
            convertView = LayoutHelper.inflateRow(R.layout.wifi_dev_entry);
        }

        ViewHelper.setText(convertView, R.id.wifi_dev_hostname, getItem(position));

        return convertView;
    }
}
