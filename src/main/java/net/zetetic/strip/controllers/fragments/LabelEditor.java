/*
 * Edits or creates a field label (a FieldType) and lets the user delete it. configureInterface
 * loads the label by the "fieldTypeId" argument, or starts a blank one, and binds its name, mode
 * and masking switch. Choosing a mode pushes FieldTypeModeScreen, whose "fieldTypeModeSelected"
 * event writes back into selectedMode. Edits stay in the in-memory fieldType until saveLabel
 * writes it, or until removeFieldRequest deletes it after confirmation. Either change sets
 * didUpdateModel, and onDestroy then notifies the application once; onResume and onPause bracket
 * the screen with begin and end data-model editing calls.
 */
package net.zetetic.strip.controllers.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.common.base.Optional;

import java.util.ArrayList;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.ArgumentsRunnable;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.FilterEvents;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.models.FieldType;
import net.zetetic.strip.models.VisualPreference;
import net.zetetic.strip.models.VisualPreferenceItem;
import net.zetetic.strip.repositories.FieldRepository;
import net.zetetic.strip.repositories.FieldTypeRepository;
import net.zetetic.strip.services.EventService;
import net.zetetic.strip.views.AlertDialogFragment;
import net.zetetic.strip.views.DisclosureButton;
import net.zetetic.strip.views.TouchListView;
import net.zetetic.strip.views.adapters.BooleanPreferencesAdapter;
import net.zetetic.strip.views.listeners.PreferenceSelectedAware;
import net.zetetic.strip.views.listeners.RemoveFieldListener;

public class LabelEditor extends ZeteticFragment implements RemoveFieldListener {

    private static final int DISPLAY_OPTION_LIST_ITEM_ROW_HEIGHT = 40;

    MaterialButton deleteButton;
    FieldType fieldType;
    EditText labelName;
    /**
     * Holds the text typed before leaving for the mode screen. It is reapplied over the stored
     * name when the interface is configured again, so typing is not lost.
     */
    String labelNameValue;
    /**
     * Holds the mode chosen on FieldTypeModeScreen, delivered by event. When set, it overrides
     * fieldType.mode on the next configureInterface.
     */
    String selectedMode;
    DisclosureButton modeTypeButton;
    String fieldTypeId;

    /**
     * True once a save or delete reached the repository; onDestroy reads it.
     */
    boolean didUpdateModel = false;

    final FieldTypeRepository fieldTypeRepository = new FieldTypeRepository();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.label_editor, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset on creation so a fresh instance only reports changes it made itself.
        this.didUpdateModel = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.label_editor, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        if(item.getItemId() == R.id.action_save) {
            saveLabel();
            result = true;
        }

        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        final EditText labelName = (EditText) findViewById(R.id.label_entry_name);
        CodebookApplication.getInstance().setKeyboardFocus(labelName);
    }

    @Override
    public void onPause() {
        super.onPause();

        CodebookApplication.getInstance().endDataModelEditing();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with endDataModelEditing in onPause, so each resume is balanced by a pause.
        CodebookApplication.getInstance().beginDataModelEditing();
    }

    @Override
    public void configureInterface() {

        setTitle(R.string.label_editor_screen_title);

        EventService eventService = EventService.getInstance();

        // Only events sent from FieldTypeModeScreen are accepted, and the first argument is taken
        // as the mode string.
        eventService.registerForEvent("fieldTypeModeSelected", FilterEvents.from(FieldTypeModeScreen.class).thenInvoke(new ArgumentsRunnable() {
            @Override
            public void invoke(Object... arguments) {
                selectedMode = (String) arguments[0];
            }
        }));

        labelName = (EditText) findViewById(R.id.label_entry_name);
        modeTypeButton = (DisclosureButton) findViewById(R.id.label_entry_mode);

        fieldTypeId = getArgument("fieldTypeId");
        // Loaded only when no label is held yet, so a repeat call keeps unsaved edits such as the
        // mask switch instead of reloading. An unknown or missing id yields a blank FieldType.
        if(fieldType == null) {
            fieldType = fieldTypeRepository.findById(fieldTypeId).or(new FieldType());
        }

        deleteButton = (MaterialButton) findViewById(R.id.label_editor_delete_button);
        // A missing or empty id means a new label, which has nothing to delete.
        if(StringHelper.isNullOrEmpty(fieldTypeId)) {
            deleteButton.setVisibility(View.GONE);
        } else {
            deleteButton.setOnClickListener(v -> this.removeFieldRequest(this.fieldType));
        }

        if(!StringHelper.isNullOrEmpty(selectedMode)) {
            this.fieldType.mode = selectedMode;
        }

        if(fieldType != null) {
            labelName.setText(fieldType.name);
            modeTypeButton.setText(fieldType.getModeDescription());
        } else {
            modeTypeButton.setText(fieldType.getModeDescription());
        }

        if(!StringHelper.isNullOrEmpty(labelNameValue)) {
            labelName.setText(labelNameValue);
        }

        modeTypeButton.setImage(fieldType.getImageResource());

        TouchListView optionListView = (TouchListView) findViewById(R.id.display_option_switches);

        ArrayList<VisualPreferenceItem> prefs = new ArrayList<VisualPreferenceItem>();
        // Adds a single masking switch. Its callback writes straight into fieldType.is_masked,
        // which reaches storage only when the label is saved.
        prefs.add(new VisualPreferenceItem(new VisualPreference<Boolean>("", "", VisualPreference.Titles.IsMasked, "Is Masked", this.fieldType.is_masked)));
        BooleanPreferencesAdapter displayOptionSwitchesItemAdapter = new BooleanPreferencesAdapter(CodebookApplication.getInstance(), prefs, new PreferenceSelectedAware() {
            @Override
            public void preferenceSelected(String Section, String Name, boolean Value) {
                fieldType.is_masked = Value;
            }
        });
        optionListView.setAdapter(displayOptionSwitchesItemAdapter);
        optionListView.setListViewHeight();

        modeTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The typed name is captured before pushing the mode screen, since until saved it
                // lives only in the view.
                labelNameValue = labelName.getText().toString();
                CodebookApplication.getInstance().dismissKeyboard(labelName.getWindowToken());

                Bundle b = new Bundle();
                b.putString("selectedMode", fieldType.mode);
                Fragment screen = new FieldTypeModeScreen();
                screen.setArguments(b);
                pushFragment(screen);
            }
        });
    }

    private void saveLabel() {
        EditText labelName = (EditText) findViewById(R.id.label_entry_name);

        fieldType.name = labelName.getText().toString();
        // exists() is checked before saving, so a new label is reported as CreateLabel and an
        // existing one as EditLabel.
        queueEvent(fieldType.exists() ? "EditLabel" : "CreateLabel");

        boolean update = true;

        // For an existing label, the stored copy is compared with the edited one. If isEqual finds
        // no difference, nothing is written and didUpdateModel stays false; a new label is always
        // saved.
        if(fieldType.exists()) {
            Optional<FieldType> existing = fieldTypeRepository.findById(fieldTypeId);
            if(existing.isPresent()) {
                update = !existing.get().isEqual(fieldType);
            }
        }

        if(update) {
            fieldTypeRepository.save(fieldType);
            didUpdateModel = true;
        }

        CodebookApplication.getInstance().dismissKeyboard(labelName.getWindowToken());
        popFragment();
    }

    @Override
    public void removeFieldRequest(final FieldType fieldType) {
        AlertDialogFragment.newInstance(this, alertDialogBuilder -> {
            alertDialogBuilder.setTitle(R.string.dialog_delete_title);
            alertDialogBuilder.setIcon(R.drawable.ic_action_about);

            FieldRepository repository = new FieldRepository();
            // The number of fields using this label picks the wording: 0 uses the plain
            // confirmation with the name, 1 the singular text, and, for example, 4 the plural text
            // with the name and 4.
            long fieldCount = repository.findCountByFieldType(fieldType.id);
            String message = fieldCount == 0 ? String.format(getString(R.string.dialog_delete_labelfield_confirmation), fieldType.name) :
                    fieldCount == 1 ? String.format(getString(R.string.dialog_delete_labelfield_confirmation_with_field_one), fieldType.name, fieldCount) :
                    String.format(getString(R.string.dialog_delete_labelfield_confirmation_with_field_many), fieldType.name, fieldCount);

            alertDialogBuilder.setMessage(message);
            // The confirm button reads the delete word followed by the label name. Only this path
            // deletes, queues DeleteLabel and closes the editor; cancel leaves everything
            // unchanged.
            alertDialogBuilder.setPositiveButton(String.format("%s %s", getString(R.string.generic_delete), fieldType.name), (dialog, which) -> {
                CodebookApplication.getInstance().dismissKeyboard(labelName);
                fieldTypeRepository.delete(fieldType);
                queueEvent("DeleteLabel");
                didUpdateModel = true;
                popFragment();
            });
            alertDialogBuilder.setNegativeButton(R.string.generic_cancel, null);
        }).show();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The application hears of the change once, when the editor is destroyed, and only if a
        // save or delete happened.
        if(didUpdateModel) {
            CodebookApplication.getInstance().dataModelUpdated();
        }
    }
}
