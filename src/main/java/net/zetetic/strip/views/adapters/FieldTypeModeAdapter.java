/*
 * Lists field modes as rows with an icon, a name and a description. A check mark goes only on the
 * row matching the current mode. The items are the keys of a mode-to-description map.
 */
package net.zetetic.strip.views.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;
import java.util.Map;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.LayoutHelper;
import net.zetetic.strip.helpers.ViewHelper;
import net.zetetic.strip.models.FieldType;

public class FieldTypeModeAdapter extends ArrayAdapter<String> {
    private final String currentMode;
    private final Map<String, String> modeToName;

    public FieldTypeModeAdapter(Context context, Map<String, String> modeToName, String currentMode) {
        // Rows follow the map's key iteration order and are copied into a new list.
        super(context, 0, new ArrayList<>(modeToName.keySet()));
        this.modeToName = modeToName;
        this.currentMode = currentMode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutHelper.inflateRow(R.layout.mode_row_item);
        }

        convertView.setBackgroundResource(R.drawable.list_item_background);

        String mode = getItem(position);
        String modeInfo = modeToName.get(mode);

        TextView usageNameTextView = convertView.findViewById(R.id.usageName);
        AppCompatImageView usageImageView = convertView.findViewById(R.id.usageImage);
        AppCompatImageView selectedImageView = convertView.findViewById(R.id.usageSelected);

        // Rows other than the current mode get their check image cleared, so a recycled row does
        // not keep a stale check mark.
        if (mode != null && mode.equals(this.currentMode)) {
            selectedImageView.setImageResource(R.drawable.ic_check_circle_teal_24dp);
        } else {
            selectedImageView.setImageDrawable(null);
        }

        // A throwaway FieldType with only its mode set, used to reuse the type's mode-to-icon
        // mapping.
        FieldType fieldType = new FieldType();
        fieldType.mode = mode;
        usageImageView.setImageResource(fieldType.getImageResource());

        usageNameTextView.setText(mode);
        // The description is the map's value for this mode.
        ViewHelper.setText(convertView, R.id.usageDescription, modeInfo);

        return convertView;
    }
}
