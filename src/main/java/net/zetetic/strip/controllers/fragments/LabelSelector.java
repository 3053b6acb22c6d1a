/*
 * Lists labels through LabelSelectorViewBinding and opens the matching editor for a chosen one.
 * The binder is made in onCreateView, does the list work and calls back with a label's id, name
 * and mode. configureInterface and the add action both delegate to it, so they rely on
 * onCreateView having run first. Sync observation is switched on in onResume and off in onPause.
 */
package net.zetetic.strip.controllers.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.fragments.viewbinders.LabelSelectorViewBinding;

public class LabelSelector extends ZeteticFragment {

    LabelSelectorViewBinding viewBinder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.label_selector, container, false);
        this.viewBinder = new LabelSelectorViewBinding(getActivity(), view, (fieldTypeId, labelName, fieldMode) -> {
            displayLabelEntryEditor(fieldTypeId, labelName, fieldMode);
        }, null);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.label_selector, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        if(item.getItemId() == R.id.action_add) {
            viewBinder.displayLabelEditor();
            result = true;
        }

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the call in onPause, so sync-applied changes are observed only while the
        // screen is in the foreground.
        viewBinder.observeSyncAppliedChanges(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        viewBinder.observeSyncAppliedChanges(false);
    }

    @Override
    public void configureInterface() {
        setTitle(R.string.label_selector_screen_title);
        viewBinder.configureInterface();
    }

    private void displayLabelEntryEditor(String fieldTypeId, String labelName, String fieldMode) {
        Bundle b = new Bundle();
        Fragment labelEntryEditor;

        // Labels in "note" mode open NotesEditor in its "edit" state; every other mode opens
        // FieldEditor. Both receive the label id, name and a popDepth of 2.
        if(fieldMode.equals("note")) {
            labelEntryEditor = new NotesEditor();
            b.putString("initialState", "edit");
        } else {
            labelEntryEditor = new FieldEditor();
        }

        b.putString("fieldTypeId", fieldTypeId);
        b.putString("labelName", labelName);
        b.putInt("popDepth", 2);

        labelEntryEditor.setArguments(b);

        pushFragment(labelEntryEditor);
    }
}
