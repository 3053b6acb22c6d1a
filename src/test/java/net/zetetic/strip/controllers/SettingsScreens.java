package net.zetetic.strip.controllers;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import net.zetetic.strip.R;

import org.robolectric.shadows.ShadowDialog;

/**
 * The settings screen as a user reaches it: the first run, then the side menu's Settings row; a
 * row of one of its lists tapped by its title; the screen shown in the content frame.
 */
final class SettingsScreens {

    private static final int SETTINGS_ROW = 4;

    private SettingsScreens() {
    }

    /** First run, then the side menu's Settings row. */
    static SettingsActivity open() throws Exception {
        return open(Launcher.firstRun());
    }

    static SettingsActivity open(MainActivity from) throws Exception {
        ListView menu = from.findViewById(R.id.menu_frame).findViewById(android.R.id.list);
        menu.performItemClick(menu.getAdapter().getView(SETTINGS_ROW, null, menu), SETTINGS_ROW, SETTINGS_ROW);
        SettingsActivity settings = Launcher.open(from, shadowOf(from).getNextStartedActivity());
        Launcher.awaitView(settings, R.id.preferenceList);
        return settings;
    }

    /** Taps the row of the list whose title reads as the string resource. */
    static void tap(MainActivity activity, int listId, int titleId) {
        tap((ListView) activity.findViewById(listId), activity.getString(titleId));
    }

    static void tap(ListView list, String title) {
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            View view = list.getAdapter().getView(row, null, list);
            TextView text = view.findViewById(R.id.display_option_title);
            if (text != null && title.contentEquals(text.getText())) {
                list.performItemClick(view, row, row);
                Launcher.settle();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Taps the row at the position of the list. */
    static void tapRow(MainActivity activity, int listId, int row) {
        ListView list = activity.findViewById(listId);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Launcher.settle();
    }

    /** Flips the switch of the row at the position of the list. */
    static void toggle(MainActivity activity, int listId, int row, int switchId) {
        ListView list = activity.findViewById(listId);
        CompoundButton toggle = list.getAdapter().getView(row, null, list).findViewById(switchId);
        toggle.setChecked(!toggle.isChecked());
        Launcher.settle();
    }

    /** Types into ChangePasswordEditor's field and presses the keyboard's action key. */
    static void enter(MainActivity activity, String text, int action) {
        EditText field = activity.findViewById(R.id.editText_changePassword);
        field.setText(text);
        field.onEditorAction(action);
        Launcher.settle();
    }

    /** The alert the app showed last (the app's AlertDialogFragment builds AppCompat alerts). */
    static AlertDialog alert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the last alert. */
    static void press(int button) {
        alert().getButton(button).performClick();
        Launcher.settle();
    }

    /** The screen on top of the content frame. */
    static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }
}
