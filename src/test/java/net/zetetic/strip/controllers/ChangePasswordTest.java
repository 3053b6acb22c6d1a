/*
 * Exercises the three-step password editor through SettingsScreens.enter, where each call types a
 * value and fires an IME action: NEXT submits the current password, DONE submits the new one and
 * then its confirmation. The first test checks the success message and the return to the settings
 * display. It then logs in fresh to show that only the new password opens the app. The second test
 * walks each refusal and checks that the field's text watchers and the cached password are left as
 * they were. The third test checks that the categories screen asks for a change when
 * PasswordChangeRequired is set.
 */
package net.zetetic.strip.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.fragments.ChangePasswordEditor;
import net.zetetic.strip.controllers.fragments.SettingsDisplay;
import net.zetetic.strip.helpers.CodebookApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Settings' Change Password (ChangePasswordEditor): the current password, the new one, its
 * confirmation; and the same editor pushed by the categories screen when login says a change is
 * required.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {

    /**
     * Differs from Launcher.PASSWORD, so logging in with each shows which one the database
     * accepts.
     */
    private static final String NEW_PASSWORD = "purple otter umbrella 42";

    @After
    public void close() {
        Launcher.closeAll();
    }

    @Test
    public void afterTheChangeOnlyTheNewPasswordUnlocks() throws Exception {
        SettingsActivity settings = SettingsScreens.open();
        SettingsScreens.tap(settings, R.id.preferenceList, R.string.password_change);

        SettingsScreens.enter(settings, Launcher.PASSWORD, EditorInfo.IME_ACTION_NEXT);
        SettingsScreens.enter(settings, NEW_PASSWORD, EditorInfo.IME_ACTION_DONE);
        SettingsScreens.enter(settings, NEW_PASSWORD, EditorInfo.IME_ACTION_DONE);

        // The success text is formatted with the app name.
        assertEquals(settings.getString(R.string.password_change_success_message, settings.getString(R.string.app_name)),
                ((TextView) SettingsScreens.alert().findViewById(android.R.id.message)).getText().toString());
        assertTrue(SettingsScreens.shown(settings) instanceof SettingsDisplay);
        // Each logIn starts from a fresh launch; null means refused and non-null means unlocked.
        Launcher.closeAll();
        assertNull(Launcher.logIn(Launcher.start(), Launcher.PASSWORD));
        assertNotNull(Launcher.logIn(Launcher.start(), NEW_PASSWORD));
    }

    @Test
    public void aWrongCurrentPasswordOrConfirmationIsRefusedAndAWeakOneWarned() throws Exception {
        SettingsActivity settings = SettingsScreens.open();
        SettingsScreens.tap(settings, R.id.preferenceList, R.string.password_change);
        TextView title = settings.findViewById(R.id.change_password_title);
        TextView error = settings.findViewById(R.id.changePasswordError);

        // A wrong current password shows the error and keeps the editor on its first step.
        SettingsScreens.enter(settings, "not the password", EditorInfo.IME_ACTION_NEXT);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(settings.getString(R.string.enter_current_password_title), title.getText().toString());

        SettingsScreens.enter(settings, Launcher.PASSWORD, EditorInfo.IME_ACTION_NEXT);
        assertEquals(settings.getString(R.string.enter_new_password_title), title.getText().toString());
        EditText field = settings.findViewById(R.id.editText_changePassword);
        // Counts the field's watchers before the refusals; the count must be the same after the
        // confirmation step sends the editor back.
        int watchers = shadowOf(field).getWatchers().size();
        // Typing without submitting is enough to show the weak-password warning for "abc".
        field.setText("abc");
        assertEquals(View.VISIBLE, settings.findViewById(R.id.warning_message_container).getVisibility());
        assertTrue(((TextView) settings.findViewById(R.id.warning_message)).getText().length() > 0);

        SettingsScreens.enter(settings, NEW_PASSWORD, EditorInfo.IME_ACTION_DONE);
        assertEquals(settings.getString(R.string.confirm_new_password_title), title.getText().toString());
        // A mismatched confirmation shows the failure text and returns to the new-password step.
        SettingsScreens.enter(settings, "something else", EditorInfo.IME_ACTION_DONE);
        assertEquals(settings.getString(R.string.change_password_failed_title), error.getText().toString());
        assertEquals(settings.getString(R.string.enter_new_password_title), title.getText().toString());
        assertEquals(watchers, shadowOf(field).getWatchers().size());
        // After the refusals, the cached password is still the original.
        assertEquals(Launcher.PASSWORD, CodebookApplication.getInstance().getCachedPassword());
    }

    @Test
    public void aRequiredChangeIsAskedForAndClearedOnceDone() throws Exception {
        CategoriesActivity categories = Launcher.firstRun();

        // What login starts when it holds no password afterwards.
        CategoriesActivity required = Launcher.open(categories, new Intent(categories, CategoriesActivity.class).putExtra("PasswordChangeRequired", true));
        // The editor is pushed after the screen starts, so the test waits for its field.
        Launcher.awaitView(required, R.id.editText_changePassword);
        assertTrue(((ChangePasswordEditor) SettingsScreens.shown(required)).notifyRequiredPasswordChange);
        // A notice titled current_password_failed_title is up first and is dismissed before
        // typing.
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(required.getString(R.string.current_password_failed_title), shadowOf(notice).getTitle().toString());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        SettingsScreens.enter(required, Launcher.PASSWORD, EditorInfo.IME_ACTION_NEXT);
        SettingsScreens.enter(required, NEW_PASSWORD, EditorInfo.IME_ACTION_DONE);
        SettingsScreens.enter(required, NEW_PASSWORD, EditorInfo.IME_ACTION_DONE);

        // Once the change is done, the flag is removed from the activity's intent and the cache
        // holds the new password.
        assertFalse(required.getIntent().hasExtra("PasswordChangeRequired"));
        assertEquals(NEW_PASSWORD, CodebookApplication.getInstance().getCachedPassword());
    }
}
