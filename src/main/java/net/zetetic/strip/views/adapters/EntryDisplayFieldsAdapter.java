/*
 * Binds an entry's fields into read-only rows. Each row shows the field type's name and the value,
 * masked or plain, with dates reformatted for display. Hidden text views in each row carry the
 * field id and the raw value, which the mask toggle reads back later. For TOTP fields, a code is
 * generated from the stored value and a progress wheel is drawn, and the first such bind starts a
 * one-second timer task given the view handler. updateDynamicView rebinds the recorded TOTP rows
 * in place. localMaskStateForField, shared by getView and toggleMaskedFieldDisplay, keeps a row
 * revealed or hidden across those rebinds.
 */
package net.zetetic.strip.views.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.DateFormatter;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.models.Field;
import net.zetetic.strip.models.FieldType;
import net.zetetic.strip.models.Totp;
import net.zetetic.strip.models.TotpClock;
import net.zetetic.strip.repositories.FieldTypeRepository;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.tasks.TotpTimerTask;
import net.zetetic.strip.views.ProgressWheel;

public class EntryDisplayFieldsAdapter extends ArrayAdapter<Field> {
    private final FieldTypeRepository fieldTypeRepository;

    private final LocalSettingsRepository settingsRepository;

    private final List<Field> fields;

    /**
     * Keyed by field id. Holds the mask state last shown for every TOTP row and every row the user
     * toggled, so a per-second rebind keeps a revealed code revealed instead of falling back to
     * the type's default.
     */
    private final Map<String, Boolean> localMaskStateForField = new HashMap<>();

    private Timer timer;

    private TimerTask timerTask;

    /**
     * Adapter positions of TOTP rows, each recorded once. Only the handler constructor creates
     * this list.
     */
    private List<Integer> monitoredFields;

    private Handler viewHandler;

    /**
     * Set when the timer starts and never cleared, so monitorForUpdates starts at most one timer
     * for the adapter's lifetime.
     */
    private boolean monitoring;

    /**
     * The parent from the latest getView call. updateDynamicView finds the live row views through
     * it and does nothing while it is still null.
     */
    private ViewGroup parentView;

    /**
     * Threshold on the clock's step fraction that turns the wheel and code orange. A percent of
     * 0.9 exceeds it, while 0.875 itself and 0.8 do not.
     */
    private static final float defaultTotpHighlightPercent = .875f;

    public EntryDisplayFieldsAdapter(Context context, List<Field> fields, FieldTypeRepository fieldTypeRepository) {
        super(context, 0, fields);
        this.fields = fields;
        this.fieldTypeRepository = fieldTypeRepository;
        this.settingsRepository = new LocalSettingsRepository();
    }

    /**
     * Only this constructor stores the handler and creates monitoredFields, and the TOTP branch of
     * getView needs both.
     */
    public EntryDisplayFieldsAdapter(Context context, List<Field> fields, Handler viewHandler) {
        this(context, fields, new FieldTypeRepository());
        this.viewHandler = viewHandler;
        this.monitoredFields = new ArrayList<>();

    }

    /**
     * Falls back to the stored string when the formatter returns null or empty, so a date it
     * cannot handle is shown exactly as stored.
     */
    private String getDisplayableDate(String dateString) {
        String date = DateFormatter.getSimpleDisplayableDate(dateString);
        return (!StringHelper.isNullOrEmpty(date)) ? date : dateString;
    }

    private void monitorForUpdates() {
        if(!monitoring) {
            timerTask = new TotpTimerTask(this.viewHandler);
            timer = new Timer();
            // Running the task once on the calling thread gives an immediate refresh instead of
            // waiting for the one-second initial delay. After that it repeats every 1000 ms on the
            // Timer's own background thread.
            timerTask.run();
            timer.scheduleAtFixedRate(timerTask, 1000, 1000);
            monitoring = true;
        }
    }

    /**
     * Cancels the refresh. It is started only once per adapter, so later binds of this adapter's
     * TOTP rows do not start it again.
     */
    public void stopMonitoring() {
        if(timer != null) {
            timer.cancel();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Remembered so that updateDynamicView can look up child rows later.
        parentView = parent;
        boolean darkMode = CodebookApplication.getInstance().isDarkMode();
        DisplayViewHolder viewHolder;
        View item;
        if (convertView == null) {
            LayoutInflater inflator = (LayoutInflater) CodebookApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            item = inflator.inflate(R.layout.field_display_list_item, parent, false);
            viewHolder = new DisplayViewHolder();
            viewHolder.nameView = item.findViewById(R.id.fieldDisplayName);
            viewHolder.valueView = item.findViewById(R.id.fieldDisplayValue);
            viewHolder.noteIcon = item.findViewById(R.id.noteIcon);
            viewHolder.modeView = item.findViewById(R.id.fieldDisplayMode);
            viewHolder.idView = item.findViewById(R.id.fieldDisplayTypeId);
            viewHolder.fieldIdView = item.findViewById(R.id.fieldDisplayFieldId);
            viewHolder.rawValueView = item.findViewById(R.id.fieldDisplayRawValue);
            viewHolder.maskedView = item.findViewById(R.id.fieldDisplayMasked);
            viewHolder.progressWheel = item.findViewById(R.id.totpProgressWheel);


            // The font is chosen only when a row is inflated, so a recycled row keeps the font it
            // was created with even if the setting changes in between.
            Typeface typeface;
            if(this.settingsRepository.getUseMonoSpacedFont()){
                typeface = CodebookApplication.getInstance().getMonospacedFont();
            }
            else {
                typeface = Typeface.DEFAULT;
            }

            viewHolder.nameView.setTypeface(typeface);
            viewHolder.valueView.setTypeface(typeface);

            item.setTag(viewHolder);
        } else {
            viewHolder = (DisplayViewHolder) convertView.getTag();
            item = convertView;
        }
        item.setBackgroundResource(R.drawable.list_item_background);

        Field field = fields.get(position);
        Optional<FieldType> optional = fieldTypeRepository.findById(field.typeId);
        // A type id with no match falls back to a blank FieldType, so the binding below still
        // runs.
        FieldType fieldType = optional.or(new FieldType());


        // The color is reset on every bind because the TOTP branch may have turned this recycled
        // view orange.
        int textColorResource = (darkMode ? R.color.mdtp_white : R.color.strip_black);
        viewHolder.valueView.setTextColor(CodebookApplication.getInstance().getResources().getColor(textColorResource));

        // Hidden by default, because only the TOTP branch below shows the wheel.
        viewHolder.progressWheel.setVisibility(View.GONE);
        viewHolder.nameView.setText(fieldType.name);
        viewHolder.modeView.setText(fieldType.mode);
        viewHolder.idView.setText(fieldType.id);
        // The field id is the key that toggleMaskedFieldDisplay reads back from the view.
        viewHolder.fieldIdView.setText(field.id);
        viewHolder.maskedView.setText(String.valueOf(fieldType.is_masked));

        String value = field.value;
        if (fieldType.mode.equals("date")) {
            value = getDisplayableDate(field.value);
        }

        if (fieldType.is_masked) {
            String maskCharacter = CodebookApplication.getInstance().getString(R.string.mask_character);
            // The mask is as long as the displayed text, so a date is masked at its formatted
            // length. A null value gives an empty mask.
            int maskLength = value == null ? 0 : value.length();
            viewHolder.valueView.setText(StringHelper.repeatCharacter(maskCharacter, maskLength));
        } else {
            viewHolder.valueView.setText(value);
        }

        // Holds the unformatted value that a toggle reveals. For TOTP rows it is replaced below by
        // the generated code, so revealing shows the code rather than the stored value.
        viewHolder.rawValueView.setText(field.value);

        if (fieldType.mode.equals("note")) {
            viewHolder.noteIcon.setImageResource(R.drawable.ic_note_24dp);
            viewHolder.noteIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.noteIcon.setVisibility(View.GONE);
        }

        if (fieldType.mode.equals("totp")) {

            TotpClock clock = new TotpClock();
            float percent = clock.getPercentUntilStep();
            viewHolder.progressWheel.setVisibility(View.VISIBLE);

            // Maps the step fraction onto degrees: 0.5 gives 180 and 0.25 gives 90.
            int progress = (int) ((float) 360 * percent) ;

            int totpDisplayColorResource;
            // when below .125 time remaining, change the color of the progress wheel to draw attention
            if(percent > defaultTotpHighlightPercent) {
                totpDisplayColorResource = R.color.strip_orange;

            } else {
                totpDisplayColorResource = (darkMode ? R.color.totp_code_dark_mode : R.color.codebook_teal);
            }

            viewHolder.progressWheel.setBarColor(CodebookApplication.getInstance().getResources().getColor(totpDisplayColorResource));
            viewHolder.progressWheel.setProgress(progress);

            // Uses the same clock instance as the wheel, so the code and the progress refer to the
            // same moment.
            Totp totp = new Totp(field.value, clock);
            Optional<String> code = totp.generate();
            if(code.isPresent()) {
                viewHolder.rawValueView.setText(code.get());
            }

            // Starts from the type's default, is overridden by any state already recorded for this
            // field, and is written back afterwards so the next one-second rebind repeats it.
            Boolean isMasked = fieldType.is_masked;
            String key = field.id;

            if(localMaskStateForField.containsKey(key)) {
                isMasked = localMaskStateForField.get(key);
            }

            if(Boolean.TRUE.equals(isMasked)) {
                String maskCharacter = CodebookApplication.getInstance().getString(R.string.mask_character);

                // The mask matches the code's length, so a six-character code shows six mask
                // characters. With no code, or a null value, the mask is empty.
                int maskLength = 0;
                if(value != null && code.isPresent()) {
                    maskLength = code.get().length();
                }
                viewHolder.valueView.setText(StringHelper.repeatCharacter(maskCharacter, maskLength));
            } else if(code.isPresent()) {
                viewHolder.valueView.setText(code.get());
            }

            localMaskStateForField.put(key, isMasked);

            // The code turns orange past the same threshold as the wheel; otherwise it uses the
            // normal text color.
            int codeColor = (percent > defaultTotpHighlightPercent) ? R.color.strip_orange : textColorResource;
            viewHolder.valueView.setTextColor(CodebookApplication.getInstance().getResources().getColor(codeColor));

            // Rows are recorded by position, not field id. Only the first TOTP bind actually
            // starts the timer.
            if (!this.monitoredFields.contains(position)) {
                this.monitoredFields.add(position);
            }
            this.monitorForUpdates();
        }
        return item;
    }

    /**
     * Builds a string of mask characters as long as the current text and compares the two. Empty
     * text counts as masked, and so does any value made up only of mask characters.
     */
    public boolean isFieldMasked(View view) {
        TextView valueView = view.findViewById(R.id.fieldDisplayValue);
        String value = valueView.getText().toString();
        int maskLength = value.isEmpty() ? 0 : value.length();
        String mask = StringHelper.repeatCharacter(CodebookApplication.getInstance().getString(R.string.mask_character), maskLength);
        return mask.equals(value);
    }

    /**
     * Takes the current state from the map, or infers it from the shown text if the field was
     * never recorded. A masked row gets the raw view's text, which is the generated code for TOTP
     * rows. An unmasked row gets a mask as long as its current text.
     */
    public void toggleMaskedFieldDisplay(View view){
        TextView fieldIdView = view.findViewById(R.id.fieldDisplayFieldId);
        String fieldId = fieldIdView.getText().toString();
        Boolean displayMask;

        if(localMaskStateForField.containsKey(fieldId)) {
            displayMask = localMaskStateForField.get(fieldId);
        }
        else {
            displayMask = isFieldMasked(view);
        }
        TextView valueView = view.findViewById(R.id.fieldDisplayValue);
        if (Boolean.TRUE.equals(displayMask)) {
            TextView rawValueView = view.findViewById(R.id.fieldDisplayRawValue);
            valueView.setText(rawValueView.getText());
        } else {
            String mask = StringHelper.repeatCharacter(CodebookApplication.getInstance().getString(R.string.mask_character), valueView.length());
            valueView.setText(mask);
        }

        // This flips the state: true is stored as false, and false is stored as true.
        Boolean toggledState = Boolean.FALSE.equals(displayMask);
        localMaskStateForField.put(fieldId, toggledState);

    }

    /**
     * Each recorded position is used directly as a child index of the parent. getView then rebinds
     * that child in place, and it is invalidated to redraw. An index with no child returns null
     * and is skipped.
     */
    public void updateDynamicView() {
        if (this.parentView == null) return;
        for(int fieldIndex : this.monitoredFields) {
            View view = this.parentView.getChildAt(fieldIndex);
            if (view != null) {
                View edited = this.getView(fieldIndex, view, this.parentView);
                edited.invalidate();
            }
        }
    }

    /**
     * Caches the view lookups once per inflated row and is stored as the row's tag.
     */
    static class DisplayViewHolder {
        TextView nameView;
        TextView modeView;
        TextView idView;
        TextView fieldIdView;
        TextView valueView;
        TextView rawValueView;
        TextView maskedView;

        AppCompatImageView noteIcon;

        ProgressWheel progressWheel;
    }
}
