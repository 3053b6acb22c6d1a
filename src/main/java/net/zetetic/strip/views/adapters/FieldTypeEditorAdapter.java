/*
 * Binds field types into editor rows showing an icon, id and name. No holder is cached, so views
 * are looked up again on every bind.
 */
package net.zetetic.strip.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.ViewHelper;
import net.zetetic.strip.models.FieldType;

public class FieldTypeEditorAdapter extends ArrayAdapter<FieldType> {

    private final List<FieldType> fieldTypes;

    public FieldTypeEditorAdapter(Context context, List<FieldType> fieldTypes) {
        super(context, 0, fieldTypes);
        this.fieldTypes = fieldTypes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only missing rows are inflated. Recycled rows are reused and fully rebound below.
        if (convertView == null) {
            LayoutInflater inflator = (LayoutInflater) CodebookApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflator.inflate(R.layout.field_type_list_item, parent, false);
        }
        convertView.setBackgroundResource(R.drawable.list_item_background);

        FieldType fieldType = this.fieldTypes.get(position);

        AppCompatImageView iconView = convertView.findViewById(R.id.typePicture);
        iconView.setImageResource(fieldType.getImageResource());

        // Fills the text views by id through ViewHelper.
        ViewHelper.setText(convertView, R.id.fieldTypeFieldId, fieldType.id);
        ViewHelper.setText(convertView, R.id.fieldTypeFieldName, fieldType.name);

        return convertView;
    }
}
