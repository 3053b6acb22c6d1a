/*
 * Drives the entry editor and its sub-editors the way a user would, by clicking views and menu
 * items and calling settle() before the next view lookup. The first two tests build new entries in
 * the first category and read the saved fields back through the repositories. The third edits the
 * sample login and compares field ids from before and after. The fourth checks that the requested
 * orientation is the same after a save. The helpers find label rows by FieldType name, make a drag
 * from three touch events at the list's right edge, and show a generated QR image to the scanner's
 * camera preview.
 */
package net.zetetic.strip.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.fragments.FieldEditor;
import net.zetetic.strip.controllers.onboarding.Onboarding;
import net.zetetic.strip.helpers.DateFormatter;
import net.zetetic.strip.models.Entry;
import net.zetetic.strip.models.Field;
import net.zetetic.strip.models.FieldType;
import net.zetetic.strip.repositories.CategoryRepository;
import net.zetetic.strip.repositories.EntryRepository;
import net.zetetic.strip.repositories.FieldRepository;
import net.zetetic.strip.repositories.FieldTypeRepository;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.List;

/**
 * Entry editor (EntryEditor): a new entry named and moved to another category (EntryTitleSelector,
 * CategorySelector), given an icon and fields added by label, each value from the editor its
 * label's mode asks for (a generated password, a frequently used website, a date, a TOTP secret
 * typed or scanned from a QR code), and saved; an existing entry's Fields / Attachments tabs switched, its fields reordered by drag,
 * relabelled, removed and saved, then the entry deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryEditorTest {

    private final EntryRepository entries = new EntryRepository();
    private final FieldRepository fields = new FieldRepository();
    /**
     * Used to turn label names into type ids for the typeId checks.
     */
    private final FieldTypeRepository types = new FieldTypeRepository();

    @After
    public void close() {
        Launcher.closeAll();
    }

    @Test
    public void aNewEntryIsNamedGivenFieldsAndSaved() throws Exception {
        CategoriesActivity screen = Launcher.firstRun();
        Launcher.tap(Launcher.list(screen), 0);
        shadowOf(screen).clickMenuItem(R.id.EntryMenuAddItem);

        View header = screen.findViewById(R.id.entry_category_view);
        // Tapping the header opens the name and category view. The disclosure button there opens
        // the category list.
        header.performClick();
        screen.findViewById(R.id.entry_editor_css_disclosure_button).performClick();
        Launcher.settle();
        // Row 1 of the category selector is Notes, as the saved entry's categoryId confirms.
        Launcher.tap(screen.findViewById(R.id.category_selector_list), 1);
        ((EditText) screen.findViewById(R.id.entry_name_text_field)).setText("Bank");
        // The name is applied after the category is picked, and both are kept.
        shadowOf(screen).clickMenuItem(R.id.apply_entry_name_menu_item_id);
        Launcher.settle();
        // The header's image opens the icon grid. Item 0 gives icon_badge.png, as the saved entry
        // shows.
        screen.findViewById(R.id.entry_category_view).findViewById(R.id.image).performClick();
        ((GridView) screen.findViewById(R.id.imageGrid)).performItemClick(null, 0, 0);
        Launcher.settle();

        addField(screen, "Password");
        // view_options opens the helper for the label's mode: here the password generator, then
        // the frequently used list for Website, then the QR scanner for TOTP.
        screen.findViewById(R.id.view_options).performClick();
        Launcher.settle();
        // Read before it is selected, so that the exact text can be compared after the save.
        String generated = text(screen, R.id.suggested_password);
        shadowOf(screen).clickMenuItem(R.id.action_select_generated_password);
        Launcher.settle();
        assertEquals(generated, text(screen, R.id.label_value));
        // set_label puts the value into the entry's field list.
        shadowOf(screen).clickMenuItem(R.id.set_label);
        Launcher.settle();

        addField(screen, "Website");
        screen.findViewById(R.id.view_options).performClick();
        Launcher.settle();
        // No set_label follows: tapping row 0, the sample login's website, is enough for saved
        // field 1 to hold it.
        Launcher.tap(screen.findViewById(R.id.frequentlyUsedList), 0);

        addField(screen, "Date");
        // Nothing is typed. The value defaults to today, in the formatSimpleYearMonthDay form
        // checked after the save.
        shadowOf(screen).clickMenuItem(R.id.set_label);
        Launcher.settle();

        // A TOTP secret that is not Base32 is refused and the editor stays; one in a URI is taken.
        addField(screen, "TOTP");
        ((EditText) screen.findViewById(R.id.label_value)).setText("not base32!");
        shadowOf(screen).clickMenuItem(R.id.set_label);
        Launcher.settle();
        // Dismisses the refusal dialog. The field editor stays on top with the bad value still in
        // place.
        Launcher.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Launcher.top(screen) instanceof FieldEditor);
        ((EditText) screen.findViewById(R.id.label_value)).setText("otpauth://totp/Bank?secret=GEZDGNBVGY3TQOJQ");
        shadowOf(screen).clickMenuItem(R.id.set_label);
        Launcher.settle();

        shadowOf(screen).clickMenuItem(R.id.save_entry);
        Launcher.settle();
        Entry bank = entries.findByName("Bank").get();
        assertEquals(new CategoryRepository().findByName("Notes").get().id, bank.categoryId);
        assertEquals("icon_badge.png", bank.getImage());
        List<Field> saved = fields.findByEntryId(bank.id);
        // Four fields, in the order they were added: Password, Website, Date and TOTP.
        assertEquals(4, saved.size());
        assertEquals(generated, saved.get(0).value);
        assertEquals("https://community.example/c/support", saved.get(1).value);
        assertEquals(DateFormatter.formatSimpleYearMonthDay(new Date()), saved.get(2).value);
        assertEquals(types.findByName("Date").get().id, saved.get(2).typeId);
        assertEquals("GEZDGNBVGY3TQOJQ", saved.get(3).value);
    }

    @Test
    public void aTotpSecretIsScannedFromAQrCode() throws Exception {
        CategoriesActivity screen = Launcher.firstRun();
        Launcher.tap(Launcher.list(screen), 0);
        shadowOf(screen).clickMenuItem(R.id.EntryMenuAddItem);
        screen.findViewById(R.id.entry_category_view).performClick();
        ((EditText) screen.findViewById(R.id.entry_name_text_field)).setText("Mail");
        shadowOf(screen).clickMenuItem(R.id.apply_entry_name_menu_item_id);
        Launcher.settle();
        addField(screen, "TOTP");

        // A code without a secret is refused with its notice; an otpauth URI's secret fills the field.
        scan(screen, "https://mail.example/");
        // The dialog titled invalid_totp_title is waited for before its button is pressed.
        Onboarding.awaitDialog(screen.getString(R.string.invalid_totp_title));
        Launcher.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The refused code leaves the value empty.
        assertEquals("", text(screen, R.id.label_value));
        scan(screen, "otpauth://totp/Mail:me?secret=JBFHX9CSUMMI2IFV&issuer=Mail");
        assertEquals("JBFHX9CSUMMI2IFV", text(screen, R.id.label_value));
        shadowOf(screen).clickMenuItem(R.id.set_label);
        Launcher.settle();
        shadowOf(screen).clickMenuItem(R.id.save_entry);
        Launcher.settle();

        Field saved = fields.findByEntryId(entries.findByName("Mail").get().id).get(0);
        assertEquals("JBFHX9CSUMMI2IFV", saved.value);
        assertEquals(types.findByName("TOTP").get().id, saved.typeId);
    }

    @Test
    public void fieldsAreReorderedRelabelledAndRemovedAndTheEntryDeleted() throws Exception {
        CategoriesActivity screen = Launcher.firstRun();
        Launcher.tap(Launcher.list(screen), 0);
        Launcher.tap(Launcher.list(screen), 0);
        // This menu item on the entry display opens the editor for the login.
        shadowOf(screen).clickMenuItem(R.id.entry_display_show_edit_entry_menu_item_id);
        Launcher.settle();
        Entry login = entries.findByName("Example Login").get();
        // Ids captured now, so that positions after the edit can be traced to the fields they came
        // from.
        List<Field> before = fields.findByEntryId(login.id);
        ListView list = screen.findViewById(R.id.entry_field_list);

        TabLayout tabs = screen.findViewById(R.id.tab_layout);
        tabs.getTabAt(1).select();
        assertEquals(View.GONE, screen.findViewById(R.id.field_layout).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.attachment_layout).getVisibility());
        // On the Attachments tab the add button is shown as well.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.add_action_button).getVisibility());
        tabs.getTabAt(0).select();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.field_layout).getVisibility());

        // Fields in order: Text, Password, Website, TOTP, Note, Phone, E-mail, PIN.
        drag(list, 0, 1);
        // Row 5 is Phone. After the swap above it still sits at 5, and it takes the Number label
        // (type checked after the save).
        Launcher.contextMenu(list, 5, "Change Label");
        Dialog labels = ShadowDialog.getLatestDialog();
        ListView labelList = labels.findViewById(R.id.fieldTypeList);
        Launcher.tap(labelList, position(labelList, "Number"));
        // Row 6 (E-mail) is removed once the positive button confirms it, which leaves 7 fields.
        list.getChildAt(6).findViewById(R.id.fieldRemoveIcon).performClick();
        Launcher.settle();
        Launcher.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        shadowOf(screen).clickMenuItem(R.id.save_entry);
        Launcher.settle();

        List<Field> after = fields.findByEntryId(login.id);
        assertEquals(7, after.size());
        // 8 fields minus the removed one gives 7. The first two ids are swapped by the drag.
        assertEquals(before.get(1).id, after.get(0).id);
        assertEquals(before.get(0).id, after.get(1).id);
        assertEquals(types.findByName("Number").get().id, after.get(5).typeId);
        // The removed field is gone from storage, checked by its old id.
        assertFalse(fields.findById(before.get(6).id).isPresent());

        shadowOf(screen).clickMenuItem(R.id.entry_display_show_edit_entry_menu_item_id);
        Launcher.settle();
        // The editor's own delete button, then the confirmation.
        screen.findViewById(R.id.delete_entry).performClick();
        Launcher.settle();
        Launcher.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(entries.findById(login.id).isPresent());
    }

    @Test
    public void savingAnEntryGivesTheOrientationBack() throws Exception {
        CategoriesActivity screen = Launcher.firstRun();
        Launcher.tap(Launcher.list(screen), 0);
        Launcher.tap(Launcher.list(screen), 0);
        shadowOf(screen).clickMenuItem(R.id.entry_display_show_edit_entry_menu_item_id);
        Launcher.settle();
        // Captured while the editor is open, to compare after the save.
        int orientation = screen.getRequestedOrientation();

        shadowOf(screen).clickMenuItem(R.id.save_entry);
        Launcher.settle();

        assertEquals(orientation, screen.getRequestedOrientation());
    }

    /** Taps the add-field row, then the label. */
    private static void addField(MainActivity screen, String label) {
        // The add-field row opens the list of field types.
        screen.findViewById(R.id.entry_editor_add_label_item_text).performClick();
        Launcher.settle();
        ListView labels = screen.findViewById(R.id.fieldTypeList);
        Launcher.tap(labels, position(labels, label));
    }

    /** Opens the TOTP label's QR scanner and shows the camera a QR code of the text, back to the editor. */
    private static void scan(MainActivity screen, String text) throws Exception {
        screen.findViewById(R.id.view_options).performClick();
        Launcher.settle();
        // The preview surface is given a QR image made from the text, as if the camera had taken
        // it.
        Onboarding.startCamera((SurfaceView) screen.findViewById(R.id.cameraPreview), Onboarding.photograph(text));
        // Waits until the field editor is back on top and has its view, so the value can be read.
        Launcher.await(() -> Launcher.top(screen) instanceof FieldEditor && Launcher.top(screen).getView() != null);
    }

    private static int position(ListView labels, String name) {
        for (int i = 0; i < labels.getCount(); i++) {
            if (name.equals(((FieldType) labels.getItemAtPosition(i)).name)) {
                return i;
            }
        }
        // A missing label fails with its name, instead of a tap on a wrong row.
        throw new AssertionError("no label " + name);
    }

    /** Drags the row by its grab area (the right edge) onto another row. */
    private static void drag(ListView list, int from, int to) {
        // Four pixels in from the right edge, in the grab area. The press is 4 px below the source
        // row's top and the release 4 px above the target row's bottom. For rows at 0–100 and
        // 100–200, the drag goes from y=4 to y=196.
        float x = list.getWidth() - 4;
        float fromY = list.getChildAt(from).getTop() + 4;
        float toY = list.getChildAt(to).getBottom() - 4;
        // Down, move and up share one timestamp and form one gesture.
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, fromY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, toY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, toY, 0));
        Launcher.settle();
    }

    private static String text(MainActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
