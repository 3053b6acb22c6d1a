/*
 * Lists every field type, ordered by name or by usage frequency according to a local setting, and
 * lets the user open one in LabelEditor or add a new one. configureInterface builds the list and
 * the sort spinner. Picking a different sort saves the setting and calls configureInterface again,
 * which reads it back. A sync that applies changes also rebuilds the screen, but only while the
 * fragment is between onResume and onPause.
 */
package net.zetetic.strip.controllers.fragments;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.FieldType;
import net.zetetic.strip.models.FieldTypeSort;
import net.zetetic.strip.repositories.FieldTypeRepository;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.services.sync.codebookcloud.events.SyncAppliedChangesEvent;
import net.zetetic.strip.views.TouchListView;
import net.zetetic.strip.views.adapters.FieldTypeEditorAdapter;

import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class FieldTypeEditor extends ZeteticFragment {
    /**
     * Spinner labels: index 0 sorts by name and index 1 by frequency, matching the position passed
     * to onItemSelected.
     */
    private final String[] sortOptions;
    private final int ROW_HEIGHT = 40;
    private final FieldTypeRepository fieldTypeRepository;
    private final LocalSettingsRepository settingsRepository;
    /**
     * Sort used for the list now shown; each spinner pick is compared with it so a pick that
     * changes nothing does not rebuild.
     */
    private FieldTypeSort sortDirection;

    final String sortByName;
    final String sortByFrequency;

    /**
     * Labels come from the application instance rather than the fragment, so they can be resolved
     * while the fragment is constructed.
     */
    public FieldTypeEditor() {
        sortByName = CodebookApplication.getInstance().getString(R.string.label_sort_name);
        sortByFrequency = CodebookApplication.getInstance().getString(R.string.label_sort_frequency);
        sortOptions = new String[] { sortByName, sortByFrequency };
        this.fieldTypeRepository = new FieldTypeRepository();
        this.settingsRepository = new LocalSettingsRepository();
    }

    private void displayAddFieldTypeEditor() {
        // Pushes LabelEditor with no arguments; used by the add menu item.
        pushFragment(new LabelEditor());
    }

    /**
     * Opens LabelEditor for an existing field type, passing its id as fieldTypeId and its name as
     * labelName.
     */
    private void displayFieldTypeEditorFor(String fieldTypeId, String fieldTypeValue) {
        Fragment fragment = new LabelEditor();
        Bundle arguments = new Bundle();

        arguments.putString("fieldTypeId", fieldTypeId);
        arguments.putString("labelName", fieldTypeValue);

        fragment.setArguments(arguments);

        pushFragment(fragment);
    }

    @Override
    public void configureInterface() {
        setTitle(R.string.customize_labels);

        this.sortDirection = settingsRepository.getFieldTypeSortDirection();
        List<FieldType> allFieldTypes = this.fieldTypeRepository.getAll(this.sortDirection);

        TouchListView labelList = findViewById(R.id.labelList);
        labelList.setAdapter(new FieldTypeEditorAdapter(CodebookApplication.getInstance(), allFieldTypes));
        labelList.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            // Id and name are read back from the row's views, which FieldTypeEditorAdapter fills.
            TextView fieldTypeId = view.findViewById(R.id.fieldTypeFieldId);
            TextView fieldTypeLabel = view.findViewById(R.id.fieldTypeFieldName);
            displayFieldTypeEditorFor(fieldTypeId.getText().toString(), fieldTypeLabel.getText().toString());
        });

        labelList.setListViewHeight();

        Spinner sortSpinner = findViewById(R.id.sortSpinner);

        // The sort control is wired only when the layout contains the spinner.
        if(sortSpinner != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(CodebookApplication.getInstance(), R.layout.spinner_item, sortOptions);
            sortSpinner.setAdapter(adapter);
            // For example, a stored Frequency setting selects the frequency label at position 1.
            sortSpinner.setSelection(adapter.getPosition(this.sortDirection == FieldTypeSort.Alpha ? sortByName : sortByFrequency));
            sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String sort = sortOptions[position];
                    FieldTypeSort newSortDirection = sortByName.equals(sort) ? FieldTypeSort.Alpha : FieldTypeSort.Frequency;
                    // Only a real change saves and rebuilds. A selection equal to the current
                    // sort, which the spinner may report right after configureInterface sets it,
                    // does nothing, so there is no endless rebuild.
                    if(newSortDirection != sortDirection) {
                        sortDirection = newSortDirection;
                        settingsRepository.setFieldTypeSortDirection(sortDirection);
                        configureInterface();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.field_type_editor, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        queueEvent("CustomizeLabelsAccessed");
        return inflater.inflate(R.layout.field_type_editor, container,false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.add) {
            this.displayAddFieldTypeEditor();
            return true;
        }else {
            return false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering on pause pairs with registering on resume, so sync events rebuild the
        // screen only while it is showing.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncAppliedChanges(SyncAppliedChangesEvent event) {
        Timber.tag(this.TAG).d("Received SyncAppliedChanges, reloading FieldTypeEditor (Customize Labels)");
        configureInterface();
    }
}
