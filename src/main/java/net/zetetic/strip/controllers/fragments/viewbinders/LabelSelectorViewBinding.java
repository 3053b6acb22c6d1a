/*
 * Shows field types in a touch list inside a supplied view and hands the id, name and mode text of
 * a tapped row to the labelSelected callback. Each configureInterface call reads the stored sort
 * order, loads the field types in that order and installs fresh adapters and listeners. Picking a
 * different sort in the spinner saves it to local settings and calls configureInterface again.
 * While registered on the default EventBus through observeSyncAppliedChanges, a sync event reloads
 * the list the same way, so register and unregister calls must alternate.
 */
package net.zetetic.strip.controllers.fragments.viewbinders;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.fragments.FragmentNavigator;
import net.zetetic.strip.controllers.fragments.LabelEditor;
import net.zetetic.strip.core.Action;
import net.zetetic.strip.core.generic.TripleConsumer;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.FieldType;
import net.zetetic.strip.models.FieldTypeSort;
import net.zetetic.strip.repositories.FieldTypeRepository;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.services.sync.codebookcloud.events.SyncAppliedChangesEvent;
import net.zetetic.strip.views.TouchListView;
import net.zetetic.strip.views.adapters.FieldTypeAdapter;

import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * Binds the label list and sort spinner in a view, and reports a picked label to labelSelected as
 * its field type id, name and mode.
 */
public class LabelSelectorViewBinding {

    private final TripleConsumer<String, String, String> labelSelected;
    private final View view;
    private final Action dismiss;
    private final FragmentActivity activity;
    private final FieldTypeRepository fieldTypeRepository;
    private final LocalSettingsRepository settingsRepository;
    /**
     * The spinner turns a picked label back into a sort by comparing it with sortByName, so any
     * other label means Frequency.
     */
    final String sortByName =  CodebookApplication.getInstance().getString(R.string.sortByAlpha);
    final String sortByFrequency =  CodebookApplication.getInstance().getString(R.string.sortByFrequency);
    private final String[] sortOptions = new String[] { sortByName, sortByFrequency };
    /**
     * Holds the sort last loaded or picked; onItemSelected compares against it to decide whether a
     * rebuild is needed.
     */
    private FieldTypeSort sortDirection;
    private final String TAG = this.getClass().getSimpleName();

    public LabelSelectorViewBinding(FragmentActivity activity,
                                    View view,
                                    TripleConsumer<String, String, String> labelSelected,
                                    Action dismiss) {
        super();
        this.activity = activity;
        this.dismiss = dismiss;
        this.view = view;
        this.labelSelected = labelSelected;
        this.fieldTypeRepository = new FieldTypeRepository();
        this.settingsRepository = new LocalSettingsRepository();
    }

    private void pushFragment(Fragment fragment){
        FragmentNavigator.getInstance().pushFragment(this.activity.getSupportFragmentManager(), fragment);
    }

    /**
     * Runs at setup, after a sort change and after each sync event, so it must tolerate replacing
     * the adapters and listeners it set before.
     */
    public void configureInterface() {
        TouchListView list = this.view.findViewById(R.id.fieldTypeList);
        // Read from settings on every call, so a stored change takes effect on the next rebuild.
        this.sortDirection = this.settingsRepository.getFieldTypeSortDirection();

        List<FieldType> fieldTypes = this.fieldTypeRepository.getAll(sortDirection);
        FieldTypeAdapter adapter = new FieldTypeAdapter(CodebookApplication.getInstance(), fieldTypes);
        list.setAdapter(adapter);
        list.setListViewHeight();
        list.setOnItemClickListener((parent, item, position, id) -> {
            // The values come from the tapped row's text views, not from the fieldTypes list, so
            // the row layout must fill typeName, typeId and typeMode.
            TextView name = item.findViewById(R.id.typeName);
            TextView typeId = item.findViewById(R.id.typeId);
            TextView mode = item.findViewById(R.id.typeMode);
            String fieldNameText = name.getText().toString();
            String modeString = mode.getText().toString();
            String idString = typeId.getText().toString();
            // With no callback, taps are ignored.
            if(this.labelSelected != null) {
                this.labelSelected.accept(idString, fieldNameText, modeString);
            }
        });

        Spinner sortSpinner = view.findViewById(R.id.labelSortSpinner);
        // Layouts without the spinner still get the list, sorted by the stored setting.
        if(sortSpinner != null){
            ArrayAdapter<String> sortAdapter = new ArrayAdapter<String>(CodebookApplication.getInstance(), R.layout.spinner_sort_option, sortOptions);
            sortSpinner.setAdapter(sortAdapter);
            // For example, a stored Frequency sort finds sortByFrequency at position 1, so the
            // spinner opens on it.
            int selection = sortAdapter.getPosition(sortDirection == FieldTypeSort.Alpha ? sortByName : sortByFrequency);
            sortSpinner.setSelection(selection);
            sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String selection = sortOptions[position];
                    FieldTypeSort newDirection;
                    if (sortByName.equals(selection)){
                        newDirection = FieldTypeSort.Alpha;
                    }
                    else {
                        newDirection = FieldTypeSort.Frequency;
                    }

                    // Only a real change saves and rebuilds; the selection event that setSelection
                    // can raise for the current sort maps to the same direction and stops here, so
                    // rebuilding never loops.
                    if(newDirection != sortDirection) {
                        sortDirection = newDirection;
                        settingsRepository.setFieldTypeSortDirection(sortDirection);
                        configureInterface();
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            });
        }
    }

    public void displayLabelEditor(){
        pushFragment(new LabelEditor());
    }

    /**
     * Pass true to start reloading on sync events and false to stop.
     */
    public void observeSyncAppliedChanges(boolean value){
        if(value){
            EventBus.getDefault().register(this);
        }
        else{
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Delivered on the main thread because configureInterface touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncAppliedChanges(SyncAppliedChangesEvent event){
        Timber.tag(TAG).d("Received SyncAppliedChanges, reloading LabelSelectorViewBinding");
        configureInterface();
    }
}
