/*
 * Binds field types into list rows showing the type's icon, id, name and mode. Views are cached
 * per row in a ViewHolder, and the background is reapplied on every bind.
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
import net.zetetic.strip.models.FieldType;

public class FieldTypeAdapter extends ArrayAdapter<FieldType> {

    private final List<FieldType> fieldTypes;

    public FieldTypeAdapter(Context context, List<FieldType> fieldTypes) {
        super(context, 0, fieldTypes);
        this.fieldTypes = fieldTypes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflator = (LayoutInflater) CodebookApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflator.inflate(R.layout.type_list_item, parent, false);
            viewHolder.iconView = convertView.findViewById(R.id.typePicture);
            viewHolder.idView = convertView.findViewById(R.id.typeId);
            viewHolder.nameView = convertView.findViewById(R.id.typeName);
            viewHolder.modeView = convertView.findViewById(R.id.typeMode);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Reapplied on every bind, for new and recycled rows alike.
        convertView.setBackgroundResource(R.drawable.list_item_background);

        FieldType fieldType = this.fieldTypes.get(position);
        // The icon comes from the type's own getImageResource.
        viewHolder.iconView.setImageResource(fieldType.getImageResource());
        viewHolder.idView.setText(fieldType.id);
        viewHolder.nameView.setText(fieldType.name);
        viewHolder.modeView.setText(fieldType.mode);
        return convertView;
    }

    /**
     * Caches the four views once per inflated row, stored as the view's tag.
     */
    static class ViewHolder {
        androidx.appcompat.widget.AppCompatImageView iconView;
        TextView idView;
        TextView nameView;
        TextView modeView;
    }
}
