/*
 * Checks that each choice in Settings' Preferences is stored where the app reads it, and that some
 * rows open another screen. Each test opens Settings through SettingsScreens and then the
 * Preferences row. It flips a switch or taps a row in one of the option lists. It then checks
 * LocalSettingsRepository, the fragment shown in main_content, or the intent the activity started.
 * The numeric-keypad test first changes the master password to digits, because the login options
 * are hidden while the password has letters.
 */
package net.zetetic.strip.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.fragments.LockAfterScreen;
import net.zetetic.strip.controllers.fragments.PreferencesScreen;
import net.zetetic.strip.controllers.fragments.onboarding.NotificationPermissionScreen;
import net.zetetic.strip.models.VisualPreference;
import net.zetetic.strip.models.VisualPreferenceItem;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.services.BiometryReminderService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Settings' Preferences (PreferencesScreen): each choice is stored where the app reads it, and the
 * rows that open another screen open it.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /**
     * Read back after each toggle to prove the value reached storage.
     */
    private final LocalSettingsRepository stored = new LocalSettingsRepository();

    @After
    public void close() {
        Launcher.closeAll();
    }

    @Test
    public void theLockTimerAndItsPeriodAreStoredForTheLock() throws Exception {
        // openPreferences returns the same activity, so opening Settings and then Preferences
        // chains on one line.
        SettingsActivity settings = openPreferences(SettingsScreens.open());

        // Row 0 of the locking list is the timer switch, stored under Locking/Locking with the key
        // "Use timer"; value() unwraps the stored preference to a Boolean.
        SettingsScreens.toggle(settings, R.id.lockingOptionsList, 0, R.id.preferences_checkbox);
        assertTrue(value(stored.getPreferenceBoolean("Locking", "Locking", "", "Use timer")));
        // Row 1 opens LockAfterScreen in the content frame, and row 1 of its period list is the
        // choice that stores 5.
        SettingsScreens.tapRow(settings, R.id.lockingOptionsList, 1);
        assertTrue(SettingsScreens.shown(settings) instanceof LockAfterScreen);
        SettingsScreens.tapRow(settings, R.id.lock_period_options, 1);

        assertEquals(5, (int) value(stored.getPreferenceInteger("Locking", "Locking", "", "Lock after")));
        // Choosing a period returns to Preferences without a back press.
        assertTrue(SettingsScreens.shown(settings) instanceof PreferencesScreen);
    }

    @Test
    public void theSwitchesAreStoredAndAutofillOpensTheAccessibilitySettings() throws Exception {
        SettingsActivity settings = openPreferences(SettingsScreens.open());
        // With the first-run password the login list, which holds the numeric-keypad switch, is
        // hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.loginOptionsListContainer).getVisibility());

        // toggle() flips whatever state the switch had, so true after the flip means it started
        // off.
        SettingsScreens.toggle(settings, R.id.fieldsOptionsList, 0, R.id.boolean_preference_toggle);
        assertTrue(stored.getUseMonoSpacedFont());
        SettingsScreens.toggle(settings, R.id.statisticsOptionsList, 0, R.id.boolean_preference_toggle);
        // False after one flip means statistics collection was on before the tap.
        assertFalse(stored.getAllowStatisticsCollection());

        // Turning on autofill first shows an alert, and only its positive button leads on to the
        // system's accessibility settings.
        SettingsScreens.toggle(settings, R.id.autofillOptionsList, 0, R.id.boolean_preference_toggle);
        SettingsScreens.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
    }

    @Test
    public void theNotificationAndReminderRowsOpenTheirScreens() throws Exception {
        SettingsActivity settings = openPreferences(SettingsScreens.open());

        // Row 0 of the permissions list opens NotificationPermissionScreen, whose button reads as
        // managing notifications.
        SettingsScreens.tapRow(settings, R.id.permissionsOptionsList, 0);
        assertTrue(SettingsScreens.shown(settings) instanceof NotificationPermissionScreen);
        Button manage = settings.findViewById(R.id.enable_notification_button);
        assertEquals(settings.getString(R.string.manage_notifications), manage.getText().toString());
        manage.performClick();
        Launcher.settle();
        // The click starts the system's notification settings for this app, with the package name
        // passed as the app extra.
        Intent notifications = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        assertEquals(settings.getPackageName(), notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // After that click the content frame is back on Preferences.
        assertTrue(SettingsScreens.shown(settings) instanceof PreferencesScreen);

        // Row 0 of the Touch ID list opens the reminder options; their row 1 sets the reminder
        // interval to 1.
        SettingsScreens.tapRow(settings, R.id.touchIDOptionsList, 0);
        SettingsScreens.tapRow(settings, R.id.biometry_reminder_options, 1);
        assertEquals(1, BiometryReminderService.getInstance().getInterval());
        assertTrue(SettingsScreens.shown(settings) instanceof PreferencesScreen);
    }

    @Test
    public void theNumericKeypadIsOfferedForADigitsPasswordAndDroppedWithALetter() throws Exception {
        SettingsActivity settings = SettingsScreens.open();
        // The password is changed before Preferences opens, so Preferences is built with an
        // all-digit password and shows the login list.
        changePassword(settings, Launcher.PASSWORD, "24681357");

        openPreferences(settings);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.loginOptionsListContainer).getVisibility());
        SettingsScreens.toggle(settings, R.id.loginOptionsList, 0, R.id.boolean_preference_toggle);
        assertTrue(value(stored.getPreferenceBoolean("Login", "Login", "", "use-numeric-keypad-key")));
        // Launcher.start() gives a fresh login screen, whose password field must now use the
        // number keyboard with hidden input.
        EditText password = Launcher.start().findViewById(R.id.password);
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, password.getInputType());

        // Back returns to the Settings list, where the password-change row can be tapped again.
        settings.onBackPressed();
        Launcher.settle();
        changePassword(settings, "24681357", "24681357 and a word");
        // Changing to a password with letters turns the stored keypad option off again.
        assertFalse(value(stored.getPreferenceBoolean("Login", "Login", "", "use-numeric-keypad-key")));
    }

    private static SettingsActivity openPreferences(SettingsActivity settings) {
        // The row is found by its title text, not by its position.
        SettingsScreens.tap(settings, R.id.preferenceList, R.string.preference_preferences);
        return settings;
    }

    private static void changePassword(SettingsActivity settings, String current, String next) {
        // The same field takes the current password with Next, then the new one twice with Done.
        SettingsScreens.tap(settings, R.id.preferenceList, R.string.password_change);
        SettingsScreens.enter(settings, current, EditorInfo.IME_ACTION_NEXT);
        SettingsScreens.enter(settings, next, EditorInfo.IME_ACTION_DONE);
        SettingsScreens.enter(settings, next, EditorInfo.IME_ACTION_DONE);
    }

    private static <T> T value(VisualPreferenceItem item) {
        // The cast is unchecked, so T comes from the call site: Boolean for assertTrue and
        // assertFalse, Integer for the (int) cast. A stored value of another type fails there with
        // a ClassCastException.
        return ((VisualPreference<T>) item.getValue()).Value;
    }
}
