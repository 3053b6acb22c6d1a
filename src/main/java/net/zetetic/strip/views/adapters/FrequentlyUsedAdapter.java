/*
 * Lists recently used fields, showing each field's value in a row inflated from
 * row_frequently_used_field; a recycled row is reused, and only its background and value text are
 * reset.
 */
package net.zetetic.strip.views.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.LayoutHelper;
import net.zetetic.strip.helpers.ViewHelper;
import net.zetetic.strip.models.Field;

public class FrequentlyUsedAdapter extends ArrayAdapter<Field> {
    final List<Field> recentFields;

    public FrequentlyUsedAdapter(CodebookApplication app, List<Field> recentFields) {
        super(app, 0, recentFields);
        this.recentFields = recentFields;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        if (row == null) {
            row = LayoutHelper.inflateRow(R.layout.row_frequently_used_field);
        }

        row.setBackgroundResource(R.drawable.database_page);
        // The position indexes recentFields directly.
        ViewHelper.setText(row, R.id.frequently_used_field_value, recentFields.get(position).value);
        return row;
    }
}
