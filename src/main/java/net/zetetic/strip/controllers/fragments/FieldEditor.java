/*
 * Edits one value for a field of a given field type and hands the result back through the event
 * service. configureInterface reads the label name, current value, field type id, transient id and
 * pop depth from the arguments, looks up the field type and picks an input style by its mode:
 * password and pin get a generator, url and phone a matching keyboard, date a calendar, totp a QR
 * scanner, and other modes plain text with frequently used values. endEditing turns the input into
 * the value to store, fires fieldLabelSelected with it and pops popDepth fragments. Values from
 * the generator, scanner or saved state wait in selectedValue until configureInterface puts them
 * into the text field.
 */
package net.zetetic.strip.controllers.fragments;

import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.TypefaceSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;


import com.google.common.base.Optional;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.zetetic.strip.controllers.MainActivity;
import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.DateFormatter;
import net.zetetic.strip.helpers.FilterEvents;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.models.Field;
import net.zetetic.strip.models.FieldType;
import net.zetetic.strip.models.Totp;
import net.zetetic.strip.repositories.FieldRepository;
import net.zetetic.strip.repositories.FieldTypeRepository;
import net.zetetic.strip.services.EventService;
import net.zetetic.strip.services.FilteredAction;
import net.zetetic.strip.views.AlertDialogFragment;
import net.zetetic.strip.views.CustomFontSpan;
import net.zetetic.strip.views.DisclosureButton;
import net.zetetic.strip.views.TouchListView;
import net.zetetic.strip.views.adapters.FrequentlyUsedAdapter;

@SuppressWarnings({"ConstantConditions", "ResultOfMethodCallIgnored"})
public class FieldEditor extends ZeteticFragment {
    // Bundle key under which onSaveInstanceState stores the typed text.
    private final String ENTRY_VALUE = "entry-value";
    private String labelName;
    private String labelValue;
    private EditText labelValueField;
    private CalendarView calendarView;
    private DisclosureButton viewOptionsButton;
    private LinearLayout disclosureButtonContainer;
    // Shared by the date editor, which moves it as days are picked, and by endEditing, which
    // formats it as the value to send.
    final Calendar calendar = Calendar.getInstance();
    private String transientId;
    private String fieldTypeId;
    private FieldTypeRepository fieldTypeRepository;
    private TextView dateDisplay;
    private LinearLayout dateDisplayContainer;
    private FieldType fieldType;
    // Value from the generator, the QR scanner or saved state; configureInterface shows it in the
    // field in preference to the argument value.
    private String selectedValue;
    // Number of fragments endEditing pops once the value is sent, read from the popDepth argument.
    private int popDepth;
    private LinearLayout frequentlyUsedContainer;
    TouchListView frequentlyUsedList;
    FieldRepository fieldRepository;

    private int initialOrientation;


    // Returns true when the value is empty, which the date editor treats as today, or when
    // labelValue parses as a date; any exception, from parsing or from setting the calendar, gives
    // false.
    private boolean canDisplayDate(String maybeDate) {
        Date resourceDate;
        boolean displayable = false;

        try {
            if(StringHelper.isNullOrEmpty(maybeDate)) {
                resourceDate = new Date();
            } else {
                resourceDate = DateFormatter.parseSimpleYearMonthDay(labelValue);
            }

            Calendar.getInstance().setTime(resourceDate);
            displayable = true;
        } catch (Exception ignored) {

        }

        return displayable;
    }

    // Sets up plain text entry with a hint that names the label. When the field type has
    // frequently used values, they are listed under the field and the options button opens the
    // full selector; with none, the list is hidden and the button stays as configureInterface left
    // it.
    private void configureInterfaceForDefaultFieldEntry(final EditText entryField, int popDepth, String fieldTypeId, String transientId) {
        entryField.setHint(String.format(CodebookApplication.getInstance().getString(R.string.enter_text_value_for_label), getArgument("labelName")));
        List<Field> frequentlyUsed = fieldRepository.findFrequentlyUsed(fieldTypeId);
        if (frequentlyUsed != null && frequentlyUsed.size() > 0) {
            frequentlyUsedContainer.setVisibility(View.VISIBLE);
            frequentlyUsedList.setAdapter(new FrequentlyUsedAdapter(CodebookApplication.getInstance(), frequentlyUsed));
            frequentlyUsedList.setListViewHeight();
            // Tapping a value copies it into the field and saves at once through endEditing, so no
            // menu tap is needed.
            frequentlyUsedList.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
                TextView label = view.findViewById(R.id.frequently_used_field_value);
                entryField.setText(label.getText().toString());
                endEditing();
            });
            // FrequentlyUsedSelector answers as this editor does and pops this editor with itself.
            disclosureButtonContainer.setVisibility(View.VISIBLE);
            viewOptionsButton.setText(getString(R.string.heading_frequently_used));
            viewOptionsButton.setOnClickListener(v -> {
                Bundle arguments = new Bundle();
                arguments.putString("fieldTypeId", fieldTypeId);
                arguments.putString("transientId", transientId);
                // For example, an editor opened with popDepth 1 gives the selector 2, so the
                // selector can pop itself and this editor.
                arguments.putInt("popDepth", popDepth + 1);
                FrequentlyUsedSelector selector = new FrequentlyUsedSelector();
                selector.setArguments(arguments);
                pushFragment(selector);
            });
        } else {
            frequentlyUsedContainer.setVisibility(View.GONE);
        }
    }

    // Turns the options button into a QR code scanner for TOTP secrets, labelled with text and an
    // icon glyph.
    private void configureInterfaceForTOTPEntry() {
        disclosureButtonContainer.setVisibility(View.VISIBLE);

        String viewOptionsLabel = getText(R.string.view_options).toString();
        String formattedLabel = String.format("%s  %s", viewOptionsLabel, getText(R.string.fontawesome_qrcode).toString());

        SpannableString optionLabel = new SpannableString(formattedLabel);
        // The spans split at the end of the label text: characters before it get the custom font
        // at the large size, and the two spaces and the glyph after it get sans-serif.
        optionLabel.setSpan(new CustomFontSpan(CodebookApplication.getInstance().getFontAwesomeTypeFace(), getResources().getDimension(R.dimen.fontSizeLarge)), 0, viewOptionsLabel.length(), 33);
        optionLabel.setSpan(new TypefaceSpan("sans-serif"), viewOptionsLabel.length(), formattedLabel.length(), 33);

        labelValueField.setHint(R.string.totp_hint);
        viewOptionsButton.setText(optionLabel);
        viewOptionsButton.setOnClickListener(v -> {
            CaptureQRCodeScreen screen = CaptureQRCodeScreen.newInstance(scannedValue -> {
                // A scanned code is kept only if the secret parsed from it validates; the field is
                // not set here, so the value waits in selectedValue.
                if(labelValueField != null) {
                    String totpSecret = Totp.parseSecret(scannedValue);
                    if(Totp.validateSecret(totpSecret)) {
                        selectedValue = totpSecret;
                    } else {
                        notifyInvalidTOTPSecret();
                    }
                }
            });

            FieldEditor.this.pushFragment(screen);
        });
    }

    // Shows the calendar starting at labelValue, or at today when it is empty, and writes each
    // picked day into the field as a display string.
    private void displayDateEditor() {
        labelValueField.setGravity(Gravity.CENTER);
        calendarView.setVisibility(View.VISIBLE);
        Date resourceDate;

        if(StringHelper.isNullOrEmpty(labelValue)) {
            resourceDate = new Date();
        } else {
            resourceDate = DateFormatter.parseSimpleYearMonthDay(labelValue);
        }

        // This is the shared calendar that endEditing reads, so the day picked here is the one
        // that gets saved.
        calendar.setTime(resourceDate);
        calendarView.setDate(calendar.getTimeInMillis());

        calendarView.setOnDateChangeListener((CalendarView view, int year, int month, int dayOfMonth) -> {
            // CalendarView and Calendar both count months from zero, so month passes straight
            // through.
            calendar.set(year, month, dayOfMonth);
            String preview = DateFormatter.getSimpleDisplayableDate(calendar.getTime());
            labelValueField.setText(preview);
        });

        labelValueField.setText(DateFormatter.getSimpleDisplayableDate(resourceDate));
    }

    private void displayInvalidDateFormatMessage() {
        getActivity().showDialog(MainActivity.DIALOG_INVALID_DATE_FORMAT);
    }

    // Adds a generate button for the password and pin modes. A created password reaches
    // selectedValue either through the passwordCreated event, filtered to GeneratePasswordScreen,
    // or through the callback given to the screen.
    private void displayRandomFieldGenerator() {
        disclosureButtonContainer.setVisibility(View.VISIBLE);
        String generateOptionLabel = CodebookApplication.getInstance().getString(R.string.generate);
        viewOptionsButton.setText(generateOptionLabel);

        final FilteredAction passwordCreatedAction = FilterEvents.from(GeneratePasswordScreen.class).thenInvoke(args -> {
            selectedValue = (String)args[0];
        });

        EventService.getInstance().registerForEvent("passwordCreated", passwordCreatedAction);

        viewOptionsButton.setOnClickListener(v -> {
            CodebookApplication.getInstance().dismissKeyboard(labelValueField.getWindowToken());

            GeneratePasswordScreen screen = new GeneratePasswordScreen(value -> {
                selectedValue = value;
            });
            FieldEditor.this.pushFragment(screen);
        });
    }

    // Reads the value according to the mode. Date mode is recognised by a visible calendar,
    // because configureInterface hides it and only displayDateEditor shows it. Returns true, with
    // nothing sent or popped, when a TOTP secret fails validation; returns false after sending the
    // value and popping popDepth fragments.
    private boolean endEditing() {
        EditText inputLabel = findViewById(R.id.label_value);

        if(calendarView.getVisibility() == View.VISIBLE) {
            labelValue = DateFormatter.formatSimpleYearMonthDay(calendar.getTime());
        } else if(fieldType.mode.toLowerCase().equals("totp")) {
            // The TOTP value saved is the secret parsed from the text, not the text exactly as
            // typed.
            labelValue = Totp.parseSecret(inputLabel.getText().toString());
            if(!Totp.validateSecret(labelValue)) {
                notifyInvalidTOTPSecret();
                return true;
            }
        } else {
            labelValue = inputLabel.getText().toString();
        }

        CodebookApplication.getInstance().dismissKeyboard(inputLabel.getWindowToken());
        // Event arguments are, in order, transientId, fieldTypeId and the new value.
        EventService.getInstance().fireEvent(this, "fieldLabelSelected", transientId, fieldTypeId, labelValue);
        popFragmentTimes(this.popDepth);
        return false;
    }

    private void notifyInvalidTOTPSecret() {
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(this, builder -> {
            builder.setTitle(getText(R.string.invalid_totp_title));
            builder.setMessage(getText(R.string.invalid_totp_content));
            builder.setIcon(R.drawable.ic_codebook_logo);
            builder.setPositiveButton(R.string.ok, null);
        });

        dialog.show();
    }

    private void useNumericKeyboard() {
        int inputType= labelValueField.getInputType();
        // Combining with OR keeps the flags already on the field and adds the number class.
        inputType = inputType | InputType.TYPE_CLASS_NUMBER;
        labelValueField.setInputType(inputType);
    }

    private void useWebKeyboard() {
        int inputType= labelValueField.getInputType();
        // Adds the text class and the URI variation bits to whatever input type the field already
        // has.
        inputType = inputType | (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        labelValueField.setInputType(inputType);
    }

    @Override
    public void configureInterface() {
        // These fields are all set before any mode helper runs, and the helpers depend on them.
        this.fieldRepository = new FieldRepository();
        this.fieldTypeRepository = new FieldTypeRepository();
        this.labelName = getArgument("labelName");
        this.labelValue = getArgument("fieldTypeValue");
        this.viewOptionsButton = findViewById(R.id.view_options);
        this.labelValueField = findViewById(R.id.label_value);
        this.calendarView = findViewById(R.id.date_editor);
        this.popDepth = getArgumentInteger("popDepth");
        this.fieldTypeId = getArgument("fieldTypeId");
        this.transientId = getArgument("transientId");
        this.disclosureButtonContainer = findViewById(R.id.view_options_container);
        this.frequentlyUsedContainer = findViewById(R.id.frequently_used_container);
        this.frequentlyUsedList = findViewById(R.id.frequently_used_list);

        Optional<FieldType> fieldType = this.fieldTypeRepository.findById(this.fieldTypeId);

        if(!fieldType.isPresent()) {
            // Without a field type the screen cannot continue, since every branch below reads
            // fieldType.mode.
            throw new RuntimeException("Unable to locate field type");
        }

        this.fieldType = fieldType.get();

        // Hidden by default, so endEditing treats the value as a date only after displayDateEditor
        // has shown the calendar.
        calendarView.setVisibility(View.INVISIBLE);

        // Order of preference: selectedValue first, then the argument value only when the field is
        // empty, so text already in the field survives a rerun.
        if(!StringHelper.isNullOrEmpty(selectedValue)) {
            labelValueField.setText(selectedValue);
        } else if(StringHelper.isNullOrEmpty(labelValueField.getText().toString())) {
            labelValueField.setText(labelValue);
        }

        labelValueField.setGravity(Gravity.START);

        // Hidden here; the password, pin, totp and frequently used paths show it again when they
        // need it.
        disclosureButtonContainer.setVisibility(View.GONE);

        String mode = this.fieldType.mode.toLowerCase();

        if(mode.equals("password")) {
            displayRandomFieldGenerator();
            CodebookApplication.getInstance().setKeyboardFocus(labelValueField);
            labelValueField.setHint(R.string.enter_password);
            // Replaces the whole input type with visible password text and no suggestions.
            labelValueField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else if(mode.equals("url")) {
            useWebKeyboard();
            configureInterfaceForDefaultFieldEntry(labelValueField, this.popDepth, this.fieldTypeId, this.transientId);
            CodebookApplication.getInstance().setKeyboardFocus(labelValueField);
        } else if (mode.equals("phone")) {
            useNumericKeyboard();
            CodebookApplication.getInstance().setKeyboardFocus(labelValueField);
            configureInterfaceForDefaultFieldEntry(labelValueField, this.popDepth, this.fieldTypeId, this.transientId);
        } else if (mode.equals("pin")) {
            useNumericKeyboard();
            displayRandomFieldGenerator();
            CodebookApplication.getInstance().setKeyboardFocus(labelValueField);
        } else if (mode.equals("date")) {
            // An empty value opens the calendar on today; a value that cannot be parsed falls back
            // to plain text entry and shows the invalid date dialog.
            if(canDisplayDate(labelValue)) {
                displayDateEditor();
            } else {
                configureInterfaceForDefaultFieldEntry(labelValueField, this.popDepth, this.fieldTypeId, this.transientId);
                CodebookApplication.getInstance().setKeyboardFocus(labelValueField);
                displayInvalidDateFormatMessage();
            }
        } else if (mode.equals("totp")) {
            configureInterfaceForTOTPEntry();
            CodebookApplication.getInstance().setKeyboardFocus(labelValueField);
        } else {
            configureInterfaceForDefaultFieldEntry(labelValueField, this.popDepth, this.fieldTypeId, this.transientId);
            CodebookApplication.getInstance().setKeyboardFocus(labelValueField);
        }

        setTitle(this.labelName);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.field_editor, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.field_editor, container,false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Returns true when the value was sent and the screen popped, and false when TOTP
        // validation kept the editor open.
        if (itemId == R.id.set_label) {
            return !this.endEditing();

        }  else {
            return false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        EditText inputLabel = findViewById(R.id.label_value);
        // Also copies the text into selectedValue, so a later configureInterface restores it in
        // preference to the argument value.
        if(inputLabel != null)
            outState.putString(ENTRY_VALUE, this.selectedValue = inputLabel.getText().toString());
        super.onSaveInstanceState(outState);
    }
}
