/*
 * Renders each Field of an entry as a row showing its type name and its displayable value. Row
 * views are reused when one is passed in, and the last row gets its own background.
 */
package net.zetetic.strip.services.autofill;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.common.base.Optional;

import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.Field;
import net.zetetic.strip.models.FieldType;

public class AutofillFieldsAdapter extends ArrayAdapter<Field> {
    public AutofillFieldsAdapter(Context context, List<Field> fields) {
        super(context, 0, fields);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when there is no view to reuse; the inflater comes from the
        // application instance rather than the adapter's context.
        if(convertView == null){
            LayoutInflater inflater = (LayoutInflater) CodebookApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.autofill_field_container, parent, false);
        }

        Field field = getItem(position);

        TextView fieldName = convertView.findViewById(R.id.field_name);
        TextView fieldValue = convertView.findViewById(R.id.field_value);

        if(field != null) {
            FieldType fieldType = field.getFieldType();
            // A field without a type shows the unassigned label instead of a type name.
            fieldName.setText(fieldType != null ? fieldType.name : getContext().getString(R.string.autofill_field_name_unassigned));

            Optional<String> value = field.getDisplayableValue();
            // An absent value shows the empty string resource, so a reused row does not keep the
            // previous row's value.
            if(value.isPresent()) {
                fieldValue.setText(value.get());
            } else {
                fieldValue.setText(R.string.empty);
            }
        }

        // the last item in the list gets a different background than the items before it
        if(position == getCount() - 1) {
            convertView.setBackgroundResource(R.drawable.list_last_item);
        } else {
            // The background is set on every call because a reused view may still carry the
            // last-item background.
            convertView.setBackgroundResource(R.drawable.list_middle_item);
        }
        return convertView;
    }
    
}
