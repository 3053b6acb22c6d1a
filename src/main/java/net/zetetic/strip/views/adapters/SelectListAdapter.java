/*
 * Renders SelectItem rows in row_select views with a title, a subtitle and a check mark that is
 * shown only for items whose Selected flag is set.
 */
package net.zetetic.strip.views.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.LayoutHelper;
import net.zetetic.strip.helpers.ViewHelper;
import net.zetetic.strip.models.SelectItem;

public class SelectListAdapter extends ArrayAdapter<SelectItem> {

    public SelectListAdapter(Context context, List<SelectItem> selectItems) {
        super(context, 0, selectItems);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = LayoutHelper.inflateRow(R.layout.row_select);
        }

        // Items come from the list handed to the ArrayAdapter constructor.
        SelectItem item = getItem(position);

        ViewHelper.setText(convertView, R.id.select_item_title, item.Title);
        ViewHelper.setText(convertView, R.id.select_item_subtitle, item.Subtitle);

        AppCompatImageView selectIcon = convertView.findViewById(R.id.select_item_selector);

        // The unselected branch clears both image and background, so a recycled row that showed a
        // check mark does not keep it for an unselected item.
        if(item.Selected)
        {
            selectIcon.setImageResource(R.drawable.circle_check_mark);
        }
        else
        {
            selectIcon.setImageDrawable(null);
            selectIcon.setBackground(null);
        }
        return convertView;
    }
}
