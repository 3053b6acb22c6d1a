/*
 * Drives the password generator the way a user reaches it: first run, the first category's first
 * entry, its edit menu, then the options of the field at row 1. The test picks the numbers format,
 * drags the length slider to its end and ticks the look-alike option. After each step it checks
 * both the stored preference and the suggested password. It then copies the suggestion into the
 * field, saves the entry and reads the field back through the repositories.
 */
package net.zetetic.strip.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import net.zetetic.strip.R;
import net.zetetic.strip.models.Entry;
import net.zetetic.strip.models.PasswordFormatType;
import net.zetetic.strip.repositories.EntryRepository;
import net.zetetic.strip.repositories.FieldRepository;
import net.zetetic.strip.repositories.PasswordPreferenceRepository;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Password generator (GeneratePasswordScreen from a password field's editor): the format chosen
 * in the format list, the length slider and the look-alike option kept in the preferences and
 * obeyed by the suggestion, a weak suggestion warned about, and the suggestion used for the field.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordGeneratorTest {

    /**
     * Read directly, so each choice made on screen is checked where it is stored rather than only
     * as displayed.
     */
    private final PasswordPreferenceRepository preferences = new PasswordPreferenceRepository();

    /**
     * Runs after every test, so the screens one test opened are closed before the next starts.
     */
    @After
    public void close() {
        Launcher.closeAll();
    }

    @Test
    public void theSuggestionFollowsTheOptionsAndFillsTheField() throws Exception {
        CategoriesActivity screen = Launcher.firstRun();
        // The first tap opens the first category and the second its first entry, which the end of
        // the test finds again by the name Example Login.
        Launcher.tap(Launcher.list(screen), 0);
        Launcher.tap(Launcher.list(screen), 0);
        shadowOf(screen).clickMenuItem(R.id.entry_display_show_edit_entry_menu_item_id);
        Launcher.settle();
        // Row 1 is the field whose stored value is compared at the end, as index 1 of the entry's
        // fields.
        Launcher.tap(screen.findViewById(R.id.entry_field_list), 1);
        screen.findViewById(R.id.view_options).performClick();
        Launcher.settle();
        ListView options = screen.findViewById(R.id.passwordOptionsList);
        // Before any choice the format row reads Random, so the tap below is what sets the numbers
        // format.
        assertEquals("Random", text(options.getChildAt(0), R.id.password_generator_format));

        Launcher.tap(options, 0);
        // Tapping the format row shows the list of formats; its row 2 is the numbers format, as
        // the stored preference confirms.
        Launcher.tap(Launcher.list(screen), 2);
        assertEquals(PasswordFormatType.numbers, preferences.getPreferredPasswordFormatType());
        // At this point the suggestion is exactly eight digits and nothing else.
        assertTrue(suggestion(screen).matches("[0-9]{8}"));
        // An all-digit, eight-character suggestion counts as weak: the warning box is shown and
        // its message is not blank.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.passwordStrengthMessageBox).getVisibility());
        assertFalse(text(screen.findViewById(R.id.passwordStrengthMessageBox), R.id.strengthMessage).trim().isEmpty());

        options = screen.findViewById(R.id.passwordOptionsList);
        // Row 1 of the options holds the length slider.
        slideToTheEnd(options.getChildAt(1).findViewById(R.id.seekbar_preference_password_length));
        // The stored length is 28 while the label shows 32, so the stored value is 4 less than the
        // shown one (32 - 28 = 4); a change to either side must keep that gap.
        assertEquals(28, preferences.getPreferredPasswordLength());
        assertEquals("32", text(options.getChildAt(1), R.id.seek_bar_preference_length));
        // Row 2's checkbox turns on the omission of look-alike characters.
        options.getChildAt(2).findViewById(R.id.preferences_checkbox).performClick();
        Launcher.settle();
        assertTrue(preferences.getOmitIndistinguishableCharacters());
        String password = suggestion(screen);
        // With look-alikes left out, 0 and 1 no longer appear: all 32 characters come from 2 to 9.
        // The password is the failure message, so a mismatch shows it.
        assertTrue(password, password.matches("[2-9]{32}"));

        // Selecting the suggestion puts it in the field editor's value label; set_label and then
        // save_entry commit it.
        shadowOf(screen).clickMenuItem(R.id.action_select_generated_password);
        Launcher.settle();
        assertEquals(password, text(screen.findViewById(R.id.main_content), R.id.label_value));
        shadowOf(screen).clickMenuItem(R.id.set_label);
        Launcher.settle();
        shadowOf(screen).clickMenuItem(R.id.save_entry);
        Launcher.settle();
        // Read back from storage, not from the screen, so the check proves the save wrote the
        // value.
        Entry login = new EntryRepository().findByName("Example Login").get();
        assertEquals(password, new FieldRepository().findByEntryId(login.id).get(1).value);
    }

    private static String suggestion(MainActivity screen) {
        // The suggestion is read from the fragment shown in main_content.
        return text(screen.findViewById(R.id.main_content), R.id.suggested_password);
    }

    private static String text(View parent, int id) {
        // Throws a ClassCastException if the view found is not a TextView, and a
        // NullPointerException if no view has the id.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Drags the slider's thumb past its right end and lets go. */
    private static void slideToTheEnd(SeekBar bar) {
        // All three events share one timestamp; only their positions matter to the bar.
        long now = SystemClock.uptimeMillis();
        // Half the height keeps each touch inside the bar vertically.
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, y, 0));
        // Twice the width is past the right end, so the thumb stops at the maximum whatever the
        // bar's width.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, bar.getWidth() * 2, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() * 2, y, 0));
        // Settled after the release, so the length is stored before the test reads it.
        Launcher.settle();
    }
}
