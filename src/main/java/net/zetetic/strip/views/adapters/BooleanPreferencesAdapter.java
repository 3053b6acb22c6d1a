/*
 * Shows one switch row per boolean preference and reports each toggle to a listener, optionally
 * asking a confirmation callback first. Each row stores the preference's section and title keys in
 * text views beside the visible labels. The change handler reads those keys back from the row, not
 * from the list. When the confirmation callback rejects a change, the switch is flipped back
 * without running the handler again.
 */
package net.zetetic.strip.views.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.core.generic.Action;
import net.zetetic.strip.core.generic.QuadFunction;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.LayoutHelper;
import net.zetetic.strip.models.VisualPreference;
import net.zetetic.strip.models.VisualPreferenceItem;
import net.zetetic.strip.views.listeners.PreferenceSelectedAware;

public class BooleanPreferencesAdapter extends ArrayAdapter<VisualPreferenceItem> {

    /**
     * Caches one row's views in the row tag so recycled rows skip the lookups.
     */
    static class ViewHolder {
        TextView sectionText;
        TextView titleText;
        SwitchCompat toggle;

        TextView sectionKeyText;
        TextView titleKeyText;

    }

    private final List<VisualPreferenceItem> preferences;
    private final PreferenceSelectedAware preferenceChangeListener;
    /**
     * Given the section key, the title key and the switch's current state, it answers through the
     * Action; when null, every change is reported at once.
     */
    private final QuadFunction<String, String, Boolean, Action<Boolean>> confirmChange;

    public BooleanPreferencesAdapter(CodebookApplication context, List<VisualPreferenceItem> preferences, PreferenceSelectedAware preferenceChangeListener) {
        this(context, preferences, preferenceChangeListener, null);
    }

    public BooleanPreferencesAdapter(CodebookApplication context, List<VisualPreferenceItem> preferences, PreferenceSelectedAware preferenceChangeListener, QuadFunction<String, String, Boolean, Action<Boolean>> confirmChange) {
        super(context, 0, preferences);
        this.preferences = preferences;
        this.preferenceChangeListener = preferenceChangeListener;
        this.confirmChange = confirmChange;
    }

    /**
     * The keys are found by searching the switch's parent, so the switch and both key views must
     * share the same direct parent.
     */
    private void checkboxChangeListener(ViewHolder viewHolder, CompoundButton compoundButton, boolean checked) {
        ViewGroup parent = (ViewGroup)compoundButton.getParent();
        TextView sectionTextView = parent.findViewById(R.id.boolean_preference_section_key);
        TextView titleKeyView = parent.findViewById(R.id.boolean_preference_title_key);
        final String section = sectionTextView.getText().toString();
        final String titleKey = titleKeyView.getText().toString();
        final boolean oldState = viewHolder.toggle.isChecked();
        final boolean newState = checked;

        if(this.confirmChange!=null) {
            this.confirmChange.invoke(section, titleKey, oldState,
                    (confirmedChange) ->{
                        if(confirmedChange) {
                            preferenceChangeListener.preferenceSelected(section, titleKey, newState);
                        } else {
                            // The listener is removed before setChecked so reverting the switch
                            // does not call this method again and ask for another confirmation. It
                            // is then restored with the same holder.
                            viewHolder.toggle.setOnCheckedChangeListener(null);
                            viewHolder.toggle.setChecked(!oldState);
                            viewHolder.toggle.setOnCheckedChangeListener(((compoundButton1, checked1) -> checkboxChangeListener(viewHolder, compoundButton1, checked1)));
                        }
                    });
        }
        else {
            // Without a confirmation callback the new checked state goes straight to the listener.
            preferenceChangeListener.preferenceSelected(section, titleKey, checked);
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        if(view==null) {
            view = LayoutHelper.inflateRow(parent.getContext(), R.layout.row_boolean_preference);
            viewHolder = new ViewHolder();
            viewHolder.sectionText = view.findViewById(R.id.boolean_preference_section);
            viewHolder.titleText = view.findViewById(R.id.boolean_preference_title);
            viewHolder.toggle = view.findViewById(R.id.boolean_preference_toggle);

            viewHolder.sectionKeyText = view.findViewById(R.id.boolean_preference_section_key);
            viewHolder.titleKeyText = view.findViewById(R.id.boolean_preference_title_key);
            view.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) view.getTag();
        }

        view.setBackgroundResource(R.drawable.list_row_background);
        // The item's value is cast to VisualPreference, and its Value to Boolean below, so an item
        // of another kind throws ClassCastException.
        VisualPreference preference = (VisualPreference)this.preferences.get(position).getValue();
        viewHolder.sectionText.setText(preference.Section);
        viewHolder.titleText.setText(preference.Title);

        viewHolder.sectionKeyText.setText(preference.SectionKey);
        viewHolder.titleKeyText.setText(preference.TitleKey);

        // Tapping the title flips the switch in the same row, which fires the switch's change
        // listener just as a direct tap would.
        viewHolder.titleText.setOnClickListener((view1) -> {
            ViewGroup rowGroup = (ViewGroup) view1.getParent();
            SwitchCompat toggle = rowGroup.findViewById(R.id.boolean_preference_toggle);
            toggle.setChecked(!toggle.isChecked());
        });
        viewHolder.toggle.setTextAppearance(CodebookApplication.getInstance(), R.style.PreferenceSwitchText);
        // The listener is cleared before the stored value is bound, so filling a recycled row does
        // not report a change; it is attached again right after.
        viewHolder.toggle.setOnCheckedChangeListener(null);
        viewHolder.toggle.setChecked((Boolean)preference.Value);
        viewHolder.toggle.setOnCheckedChangeListener((button, checked) -> checkboxChangeListener(viewHolder, button, checked ));
        return view;
    }
}
