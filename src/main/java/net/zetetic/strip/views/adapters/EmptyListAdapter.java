/*
 * Shows a single row with a fixed message, for a list that has nothing else to display.
 */
package net.zetetic.strip.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.ViewHelper;

public class EmptyListAdapter extends ArrayAdapter<String> {
    private final String message;

    public EmptyListAdapter(Context context, String message) {
        // One placeholder element gives the base adapter a count of one, so exactly one row is
        // drawn; getView never reads the element.
        super(context, 0, new String[] {""});
        this.message = message;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if(view==null) {
            LayoutInflater inflater = (LayoutInflater)CodebookApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.empty_list_item, parent, false);
        }
        final View emptyView = view.findViewById(android.R.id.empty);
        // Visibility is set on every bind, so the message shows whatever visibility the inflated
        // layout gave the view.
        emptyView.setVisibility(View.VISIBLE);
        ViewHelper.setText(emptyView, R.id.empty_list_message, this.message);
        return view;
    }
}
