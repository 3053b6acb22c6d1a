/*
 * Renders display options as rows with a title, an optional glyph and an optional disclosure
 * arrow, recycling rows through a holder kept in the view tag.
 */
package net.zetetic.strip.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.views.DisplayOption;

public class DisplayOptionsListAdapter extends ArrayAdapter<DisplayOption> {

    private final List<DisplayOption> displayOptions;

    public DisplayOptionsListAdapter(Context context, List<DisplayOption> displayOptions) {
        super(context, 0, displayOptions);
        // Kept so getView reads items from the same list the base adapter was given.
        this.displayOptions = displayOptions;
    }

    /**
     * Cached views of one option row, stored in the row tag.
     */
    static class DisplayOptionViewHolder {
        AppCompatImageView glyphView;
        TextView titleView;
        AppCompatImageView disclosureView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DisplayOptionViewHolder optionViewHolder;
        if (convertView == null) {
            LayoutInflater viewInflater = (LayoutInflater) CodebookApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating against the parent without attaching keeps the row's layout parameters.
            convertView = viewInflater.inflate(R.layout.row_display_option, parent, false);
            optionViewHolder = new DisplayOptionViewHolder();
            optionViewHolder.glyphView = convertView.findViewById(R.id.display_option_glyph);
            optionViewHolder.titleView = convertView.findViewById(R.id.display_option_title);
            optionViewHolder.disclosureView = convertView.findViewById(R.id.display_option_disclosure);
            convertView.setTag(optionViewHolder);
        } else {
            optionViewHolder = (DisplayOptionViewHolder) convertView.getTag();
        }

        // The background is set on every bind, so fresh and recycled rows look the same.
        convertView.setBackgroundResource(R.drawable.list_row_background);
        DisplayOption displayOption = displayOptions.get(position);
        optionViewHolder.titleView.setText(displayOption.getTitle());
        // Options without a glyph clear the view's image and background instead of setting an image.
        if(displayOption.supportsGlyph()) {
            optionViewHolder.glyphView.setImageResource(displayOption.getDisplayGlyph());
        } else {
            optionViewHolder.glyphView.setImageDrawable(null);
            optionViewHolder.glyphView.setBackground(null);
        }
        // Rows without a disclosure clear both image and background, so a recycled row that showed
        // the arrow does not keep it.
        if(displayOption.getDisplayDisclosure()) {
            optionViewHolder.disclosureView.setImageResource(R.drawable.ic_disclosure);
        } else {
            optionViewHolder.disclosureView.setImageDrawable(null);
            optionViewHolder.disclosureView.setBackground(null);
        }
        return convertView;
    }
}
