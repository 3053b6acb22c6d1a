/*
 * Both tests start with a first run and open the fifth side-menu row as Settings. They then find
 * the Customize Labels row by its title and drive the label screens through menu items, list taps
 * and view clicks. Results are checked in the database through the repositories rather than on
 * screen, except for the alphabetical order. The helpers at the end map between visible rows and
 * adapter positions, so they assume the rows in question are laid out.
 */
package net.zetetic.strip.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import net.zetetic.strip.R;
import net.zetetic.strip.models.FieldType;
import net.zetetic.strip.models.FieldTypeSort;
import net.zetetic.strip.repositories.FieldRepository;
import net.zetetic.strip.repositories.FieldTypeRepository;
import net.zetetic.strip.repositories.LocalSettingsRepository;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Labels (Settings, Customize Labels: FieldTypeEditor, LabelEditor, FieldTypeModeScreen): the list
 * sorted by use, then by name; a label created with a mode and masking, renamed, and a used label
 * deleted after a confirmation that tells its use count.
 */
@RunWith(RobolectricTestRunner.class)
public class LabelsTest {

    /**
     * Reads labels straight from the database to confirm what the editor saved.
     */
    private final FieldTypeRepository types = new FieldTypeRepository();

    @After
    public void close() {
        Launcher.closeAll();
    }

    @Test
    public void labelsAreSortedCreatedRenamedAndDeleted() throws Exception {
        CategoriesActivity categories = Launcher.firstRun();
        SettingsActivity screen = Launcher.openMenuRow(categories, 4);
        ListView settings = screen.findViewById(R.id.preferenceList);
        Launcher.tap(settings, rowWithText(settings, R.id.display_option_title, "Customize Labels"));

        // By use at first: the labels the sample entry uses lead, the unused ones follow.
        ListView byUse = labels(screen);
        // The first row must be a label with at least one field, and the last one with none, which
        // is what ordering by use gives.
        assertTrue(used(byUse.getItemAtPosition(0)));
        assertFalse(used(byUse.getItemAtPosition(byUse.getCount() - 1)));
        ((Spinner) screen.findViewById(R.id.sortSpinner)).setSelection(0);
        Launcher.settle();
        assertEquals(FieldTypeSort.Alpha, new LocalSettingsRepository().getFieldTypeSortDirection());
        // name() reads a child index, which matches the adapter position only while the list is
        // scrolled to the top, as it is here.
        assertEquals("Date", name(screen, 0));

        shadowOf(screen).clickMenuItem(R.id.add);
        Launcher.settle();
        ((EditText) screen.findViewById(R.id.label_entry_name)).setText("Account");
        screen.findViewById(R.id.label_entry_mode).performClick();
        Launcher.settle();
        ListView modes = screen.findViewById(R.id.fieldTypeModeList);
        for (int i = 0; i < modes.getCount(); i++) {
            // The mode is found by its value rather than a fixed row, so reordering the mode list
            // doesn't break the test.
            if ("pin".equals(modes.getItemAtPosition(i))) {
                Launcher.tap(modes, i);
            }
        }
        ListView options = screen.findViewById(R.id.display_option_switches);
        // The first switch row is taken to be the masking toggle; is_masked below confirms that
        // this click reached it.
        options.getChildAt(0).findViewById(R.id.boolean_preference_toggle).performClick();
        shadowOf(screen).clickMenuItem(R.id.action_save);
        Launcher.settle();
        // get() throws if no label was saved under the name, which fails the test there.
        FieldType account = types.findByName("Account").get();
        assertEquals("pin", account.mode);
        assertTrue(account.is_masked);

        // labels(screen) is looked up again because saving returns to a freshly drawn list.
        Launcher.tap(labels(screen), rowWithText(labels(screen), R.id.fieldTypeFieldName, "Account"));
        ((EditText) screen.findViewById(R.id.label_entry_name)).setText("Account No");
        shadowOf(screen).clickMenuItem(R.id.action_save);
        Launcher.settle();
        // Looking up by the original id shows the rename updated the same label instead of adding
        // a new one.
        assertEquals("Account No", types.findById(account.id).get().name);

        // The id is taken before deletion, since a lookup by name couldn't tell a deleted label
        // from a misnamed one.
        String website = types.findByName("Website").get().id;
        Launcher.tap(labels(screen), rowWithText(labels(screen), R.id.fieldTypeFieldName, "Website"));
        screen.findViewById(R.id.label_editor_delete_button).performClick();
        Launcher.settle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The count of 1 comes from the first-run sample entry, whose one Website field is deleted
        // along with the label.
        assertEquals("Delete the label Website? It is used by 1 field, which will also be deleted.", message.getText().toString());
        Launcher.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(types.findById(website).isPresent());
    }

    @Test
    public void theMaskToggledBeforeAModeIsPickedIsSaved() throws Exception {
        CategoriesActivity categories = Launcher.firstRun();
        SettingsActivity screen = Launcher.openMenuRow(categories, 4);
        ListView settings = screen.findViewById(R.id.preferenceList);
        Launcher.tap(settings, rowWithText(settings, R.id.display_option_title, "Customize Labels"));

        shadowOf(screen).clickMenuItem(R.id.add);
        Launcher.settle();
        ((EditText) screen.findViewById(R.id.label_entry_name)).setText("Account");
        ListView options = screen.findViewById(R.id.display_option_switches);
        options.getChildAt(0).findViewById(R.id.boolean_preference_toggle).performClick();
        screen.findViewById(R.id.label_entry_mode).performClick();
        Launcher.settle();
        ListView modes = screen.findViewById(R.id.fieldTypeModeList);
        for (int i = 0; i < modes.getCount(); i++) {
            if ("pin".equals(modes.getItemAtPosition(i))) {
                Launcher.tap(modes, i);
            }
        }
        shadowOf(screen).clickMenuItem(R.id.action_save);
        Launcher.settle();

        FieldType account = types.findByName("Account").get();
        assertEquals("pin", account.mode);
        assertTrue(account.is_masked);
    }

    private static ListView labels(MainActivity screen) {
        return screen.findViewById(R.id.labelList);
    }

    private static String name(MainActivity screen, int position) {
        return ((TextView) labels(screen).getChildAt(position).findViewById(R.id.fieldTypeFieldName)).getText().toString();
    }

    private static boolean used(Object type) {
        // A label counts as used when at least one field refers to its id.
        return new FieldRepository().findCountByFieldType(((FieldType) type).id) > 0;
    }

    /**
     * Returns the adapter position of the first laid-out row whose text view with the given id
     * shows the text. Rows scrolled out of view are never examined.
     */
    private static int rowWithText(ListView list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text.equals(((TextView) list.getChildAt(i).findViewById(id)).getText().toString())) {
                // A child index is turned into an adapter position: with the first visible
                // position at 3, child 2 gives 5, and Launcher.tap subtracts the 3 again.
                return list.getFirstVisiblePosition() + i;
            }
        }
        // Fails the test when no visible row matches, instead of tapping a wrong row.
        throw new AssertionError("no row " + text);
    }
}
