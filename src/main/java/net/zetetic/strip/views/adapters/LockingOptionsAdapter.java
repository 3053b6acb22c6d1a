/*
 * Builds the locking section of the preferences screen from VisualPreferenceItem entries and picks
 * a row layout by the preference's TitleKey. A "Use timer" item becomes a switch row whose changes
 * go to PreferencesScreen.preferenceSelected. A "Lock after" item becomes a plain row showing the
 * current lock time text. The switch row writes its section and title keys into its own text
 * views, so its click listeners read them back from the row's parent view group instead of
 * capturing the item.
 */
package net.zetetic.strip.views.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.fragments.PreferencesScreen;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.LayoutHelper;
import net.zetetic.strip.helpers.ViewHelper;
import net.zetetic.strip.models.VisualPreference;
import net.zetetic.strip.models.VisualPreferenceItem;

public class LockingOptionsAdapter extends ArrayAdapter<VisualPreferenceItem> {
    private final List<VisualPreferenceItem> visualPreferenceItems;
    private final PreferencesScreen preferencesScreen;

    public LockingOptionsAdapter(Context c, List<VisualPreferenceItem> visualPreferenceItems, PreferencesScreen preferencesScreen) {
        super(c, 0, visualPreferenceItems);
        this.visualPreferenceItems = visualPreferenceItems;
        this.preferencesScreen = preferencesScreen;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        View row = convertView;
        VisualPreferenceItem item = this.getItem(position);
        VisualPreference vp = (VisualPreference) item.getValue();

        // Both recognised keys inflate a fresh row, so a recycled view is kept only for other
        // keys.
        if (vp.TitleKey.equals("Use timer")) {
            VisualPreference preference = (VisualPreference) item.getValue();
            row = LayoutHelper.inflateRow(parent.getContext(), R.layout.row_checklist);
            ViewHelper.setText(row, R.id.preference_text, preference.Section);
            ViewHelper.setText(row, R.id.preference_title, preference.Title);
            ViewHelper.setText(row, R.id.preference_section_key, preference.SectionKey);
            ViewHelper.setText(row, R.id.preference_title_key, preference.TitleKey);

            TextView titleView = ((TextView) row.findViewById(R.id.preference_title));
            titleView.setOnClickListener(view -> {
                ViewGroup vg = (ViewGroup) view.getParent();
                TextView preferenceSectionKeyView = vg.findViewById(R.id.preference_section_key);
                TextView preferenceTitleKeyView = vg.findViewById(R.id.preference_title_key);
                SwitchCompat sw = vg.findViewById(R.id.preferences_checkbox);
                // setChecked also fires the switch's change listener set below, so a title tap
                // reports the selection from both listeners and runs configureInterface; only a
                // tap that turns the switch on queues the auto-lock event.
                sw.setChecked(!sw.isChecked());
                preferencesScreen.preferenceSelected(preferenceSectionKeyView.getText().toString(), preferenceTitleKeyView.getText().toString(), sw.isChecked());

                if (sw.isChecked()) {
                    CodebookApplication.getInstance().queueEvent("LoginSettingsAutoLockEnabled");
                }
            });

            SwitchCompat switchCompat = ((SwitchCompat) row.findViewById(R.id.preferences_checkbox));
            // The stored value must be a Boolean here. It is applied before the listener is
            // attached, so setting the initial state reports nothing back to the screen.
            switchCompat.setChecked((Boolean) preference.Value);
            switchCompat.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
                ViewGroup vg = (ViewGroup) buttonView.getParent();
                TextView preferenceSectionKeyView = vg.findViewById(R.id.preference_section_key);
                TextView preferenceTitleKeyView = vg.findViewById(R.id.preference_title_key);
                preferencesScreen.preferenceSelected(preferenceSectionKeyView.getText().toString(), preferenceTitleKeyView.getText().toString(), isChecked);
                preferencesScreen.configureInterface();
            });
        } else if (vp.TitleKey.equals("Lock after")) {
            VisualPreference preference = (VisualPreference) item.getValue();
            row = LayoutHelper.inflateRow(R.layout.row_list);
            ViewHelper.setText(row, R.id.primaryLabel, preference.Section);
            ViewHelper.setText(row, R.id.secondaryLabel, preference.Title);
            // For this key the value must be a String, shown as is in the lockTime label.
            ViewHelper.setText(row, R.id.lockTime, (String) preference.Value);
        }

        row.setBackgroundResource(R.drawable.database_page);
        return row;
    }
}
