/*
 * Binds an entry's fields into editable rows, each with a remove icon. A row shows the field
 * type's name and the value, masked or plain, with dates reformatted for display. Hidden text
 * views carry the type id, the field's transient id and the raw value. When the remove icon is
 * tapped, the row's transient id is read back from its view and passed to the OnFieldRemovedAware
 * listener, which does the actual removal. Field types are looked up through the repository, and a
 * missing type falls back to a blank one.
 */
package net.zetetic.strip.views.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.google.common.base.Optional;

import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.DateFormatter;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.models.Field;
import net.zetetic.strip.models.FieldType;
import net.zetetic.strip.repositories.FieldTypeRepository;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.views.listeners.OnFieldRemovedAware;

public class EntryEditorFieldsAdapter extends ArrayAdapter<Field> {

    private final List<Field> fields;

    /**
     * Receives the transient id of the row whose remove icon was tapped.
     */
    private final OnFieldRemovedAware fieldRemovedListener;

    private final LocalSettingsRepository settingsRepository;

    private final FieldTypeRepository fieldTypeRepository;

    public EntryEditorFieldsAdapter(Context context, List<Field> fields, OnFieldRemovedAware fieldRemovedListener) {
        // Convenience overload that supplies a new FieldTypeRepository.
        this(context, fields, fieldRemovedListener, new FieldTypeRepository());
    }

    public EntryEditorFieldsAdapter(Context context, List<Field> fields, OnFieldRemovedAware fieldRemovedListener, FieldTypeRepository fieldTypeRepository) {
        super(context, 0, fields);
        this.fields = fields;
        this.fieldRemovedListener = fieldRemovedListener;
        this.fieldTypeRepository = fieldTypeRepository;
        this.settingsRepository = new LocalSettingsRepository();
    }

    /**
     * Falls back to the stored string when the formatter returns null or empty.
     */
    private String getDisplayableDate(String dateString) {
        String date = DateFormatter.getSimpleDisplayableDate(dateString);
        return (!StringHelper.isNullOrEmpty(date)) ? date : dateString;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EditorViewHolder viewHolder;

        if (convertView == null) {
            LayoutInflater inflator = (LayoutInflater) CodebookApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflator.inflate(R.layout.field_editor_list_item, parent, false);
            viewHolder = new EditorViewHolder();
            viewHolder.removeButton = convertView.findViewById(R.id.fieldRemoveIcon);
            viewHolder.idView = convertView.findViewById(R.id.fieldId);
            viewHolder.transientIdView = convertView.findViewById(R.id.fieldTransientId);
            viewHolder.nameView = convertView.findViewById(R.id.fieldName);
            viewHolder.modeView = convertView.findViewById(R.id.fieldMode);
            viewHolder.valueView = convertView.findViewById(R.id.fieldValue);
            viewHolder.rawValueView = convertView.findViewById(R.id.fieldRawValue);
            viewHolder.leadingIcon = convertView.findViewById(R.id.fieldEditorLeadingIcon);
            viewHolder.trailingIcon = convertView.findViewById(R.id.fieldEditorTrailingIcon);

            // The font is chosen only at inflation, so a recycled row keeps its original font.
            Typeface typeface;
            if(this.settingsRepository.getUseMonoSpacedFont()){
                typeface = CodebookApplication.getInstance().getMonospacedFont();
            }
            else {
                typeface = Typeface.DEFAULT;
            }

            viewHolder.nameView.setTypeface(typeface);
            viewHolder.valueView.setTypeface(typeface);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (EditorViewHolder) convertView.getTag();
        }
        // Reapplied on every bind, whether the row is new or recycled.
        convertView.setBackgroundResource(R.drawable.list_item_background);

        Field field = fields.get(position);

        Optional<FieldType> optional = fieldTypeRepository.findById(field.typeId);

        // A missing type becomes a blank FieldType, so the binding below still runs.
        FieldType fieldType = optional.or(new FieldType());
        // The listener is replaced on every bind. It reads the transient id from a sibling view in
        // the icon's parent instead of capturing the position, so the remove icon and
        // fieldTransientId must share the same direct parent.
        viewHolder.removeButton.setOnClickListener(view -> {
            View swipe = (View) view.getParent();
            TextView display = swipe.findViewById(R.id.fieldTransientId);
            String fieldTransientId = display.getText().toString();
            fieldRemovedListener.removeField(fieldTransientId);
        });
        // idView holds the field's type id, not its own id.
        viewHolder.idView.setText(field.typeId);
        viewHolder.transientIdView.setText(field.transientId);
        viewHolder.nameView.setText(fieldType.name);
        viewHolder.modeView.setText(fieldType.mode);
        String value = field.value;
        if (fieldType.mode.equals("date")) {
            value = getDisplayableDate(field.value);
        }

        if (fieldType.is_masked) {
            String maskCharacter = CodebookApplication.getInstance().getString(R.string.mask_character);
            // The mask is as long as the displayed, possibly date-formatted, text. A null value
            // gives an empty mask.
            int maskLength = value == null ? 0 : value.length();
            viewHolder.valueView.setText(StringHelper.repeatCharacter(maskCharacter, maskLength));
        } else {
            viewHolder.valueView.setText(value);
        }

        // Keeps the unformatted, unmasked value beside the masked display.
        viewHolder.rawValueView.setText(field.value);

        return convertView;
    }

    /**
     * Caches the row's view lookups once per inflation and is stored as the view's tag.
     */
    static class EditorViewHolder {
        ImageView removeButton;
        TextView idView;
        TextView transientIdView;
        TextView nameView;
        TextView modeView;
        TextView valueView;
        TextView rawValueView;

        ImageView leadingIcon;
        AppCompatImageView trailingIcon;
    }
}
