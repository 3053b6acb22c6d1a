/*
 * Tests biometric unlock under Robolectric, with a BiometricPrompt shadow installed through the
 * Config annotation. Before each test a key store provider is registered and the BiometricManager
 * shadow reports a strong sensor that can authenticate. enableInPreferences leaves a prompt
 * pending from the Preferences switch, and each test then resolves that prompt with a success or a
 * failure. The tests check what LocalSettingsRepository stored after each outcome. On the unlock
 * paths, lockNow brings up the login screen and assertThePromptUnlocks confirms that a successful
 * prompt starts the main screen.
 */
package net.zetetic.strip.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import androidkeystore.AndroidKeyStoreProvider;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.VisualPreference;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.services.BiometryReminderService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Date;
import java.util.concurrent.Executor;

/**
 * Biometric unlock: turning it on in Preferences encrypts the master password with a key from the
 * Android key store once the prompt succeeds; the login screen then unlocks through the prompt. The
 * device's parts are stand-ins: the key store provider (registered here, as a device has it) and
 * the sensor, Robolectric's biometric shadows, whose prompt here hands the crypto object back as a
 * device does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BiometricUnlockTest.DevicePrompt.class)
public class BiometricUnlockTest {

    /**
     * Read directly to check the key store status and the encrypted master password, independent
     * of what the screens show.
     */
    private final LocalSettingsRepository stored = new LocalSettingsRepository();

    @Before
    public void device() {
        // Registered before any screen opens, so the app's key store requests during enabling and
        // unlocking find a provider.
        AndroidKeyStoreProvider.install();
        // The shadow is taken from the application's own BiometricManager instance, so the app
        // sees these answers when it asks that manager.
        ShadowBiometricManager sensor = Shadow.extract(CodebookApplication.getInstance().getSystemService(BiometricManager.class));
        sensor.setCanAuthenticate(true);
        sensor.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    }

    @After
    public void close() {
        Launcher.closeAll();
    }

    @Test
    public void enabledInPreferencesThenThePromptUnlocks() throws Exception {
        SettingsActivity settings = enableInPreferences();
        // Completes the prompt opened by the switch; DevicePrompt passes the original crypto
        // object back to the app's callback.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        Launcher.settle();
        // A success leaves status "ValidKeyRegistered" and a MASTER_PASS value that is not
        // "NoDataStored" and does not contain the password as plain text.
        assertEquals("ValidKeyRegistered", stored.getKeyStoreStatus());
        assertNotEquals("NoDataStored", stored.getEncryptedData("MASTER_PASS"));
        assertFalse(stored.getEncryptedData("MASTER_PASS").contains(Launcher.PASSWORD));

        // Locked, and two weeks later: a mistyped password offers the prompt.
        BiometryReminderService.getInstance().setNextReminderDate(new Date(0));
        // lockNow returns with the login screen open.
        LoginActivity login = lockNow(settings);
        Launcher.submit(login, "mistyped");
        // The alert is found by polling, and its negative button is the route to the prompt in
        // this flow.
        awaitAlert(R.string.fingerprint_authentication).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Launcher.settle();
        assertThePromptUnlocks(login);
    }

    @Test
    public void theLoginScreenStartsThePrompt() throws Exception {
        SettingsActivity settings = enableInPreferences();
        // Unlike the first test, no password is typed: the login screen already has a prompt up.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        Launcher.settle();

        assertThePromptUnlocks(lockNow(settings));
    }

    @Test
    public void enabledAfterAFailedPromptThePromptUnlocks() throws Exception {
        SettingsActivity settings = enableInPreferences();
        // A failed prompt leaves the switch off, so toggling it again starts a new prompt session,
        // which then succeeds.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        Launcher.settle();
        SettingsScreens.toggle(settings, R.id.touchIDOptionsList, 0, R.id.select_preference_section_toggle);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        Launcher.settle();

        assertThePromptUnlocks(lockNow(settings));
    }

    @Test
    public void aFailedPromptLeavesItOff() throws Exception {
        enableInPreferences();
        ShadowBiometricPrompt.failCurrentSessionOnce();
        Launcher.settle();

        // The stored TouchID preference's Value must be false after a failed prompt; the cast is
        // unchecked.
        assertFalse(((VisualPreference<Boolean>) stored.getPreferenceBoolean("TouchID", "TouchID", "", "Enable fingerprint authentication").getValue()).Value);
        // Only "ValidKeyRegistered" is ruled out, so any other status passes.
        assertNotEquals("ValidKeyRegistered", stored.getKeyStoreStatus());
    }

    /** Preferences, then the biometric switch turned on: the prompt is up. */
    private static SettingsActivity enableInPreferences() throws Exception {
        // Opens Preferences from the settings list and turns on row 0 of the biometric options
        // list; the assertion proves a prompt session is current.
        SettingsActivity settings = SettingsScreens.open();
        SettingsScreens.tap(settings, R.id.preferenceList, R.string.preference_preferences);
        SettingsScreens.toggle(settings, R.id.touchIDOptionsList, 0, R.id.select_preference_section_toggle);
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        return settings;
    }

    /** Back to the settings list, Lock now, and the app left and reopened: the login screen. */
    private static LoginActivity lockNow(SettingsActivity settings) throws Exception {
        // Back to the settings list so Lock now can be tapped.
        settings.onBackPressed();
        Launcher.settle();
        SettingsScreens.tap(settings, R.id.preferenceList, R.string.lock_now);
        // getNextStartedActivity removes the intent it returns, so this HOME intent is consumed
        // and the later call gets the login screen's intent.
        assertTrue(shadowOf(settings).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // Moving to the background and back again is what makes the app start its login screen.
        Launcher.background(settings);
        Launcher.foreground(settings);
        return Launcher.open(settings, shadowOf(settings).getNextStartedActivity());
    }

    /** The prompt up on the login screen accepts the fingerprint: the main screen opens. */
    private static void assertThePromptUnlocks(LoginActivity login) throws Exception {
        // Succeeds the prompt the login screen started; awaitStarted waits for the next activity,
        // and isAssignableFrom also accepts a subclass of MainActivity.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        Intent unlocked = Launcher.awaitStarted(login);
        assertTrue(MainActivity.class.isAssignableFrom(Class.forName(unlocked.getComponent().getClassName())));
    }

    /**
     * Up to 100 rounds, each one settling pending work and comparing the latest alert's title with
     * the string; contentEquals compares the String with the shadow's CharSequence title. If no
     * match is found, it fails with the expected title.
     */
    private static AlertDialog awaitAlert(int title) {
        for (int i = 0; i < 100; i++) {
            Launcher.settle();
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            if (alert != null && CodebookApplication.getInstance().getString(title).contentEquals(shadowOf(alert).getTitle())) {
                return alert;
            }
        }
        throw new AssertionError("no alert " + CodebookApplication.getInstance().getString(title));
    }

    /**
     * Robolectric's prompt answers a successful authentication without the crypto object it was
     * given; a device's hands the same object back, with its cipher now usable.
     */
    @Implements(BiometricPrompt.class)
    public static class DevicePrompt extends ShadowBiometricPrompt {
        @Implementation
        @Override
        protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor, BiometricPrompt.AuthenticationCallback callback) {
            // The caller's callback is wrapped so that only the success result is replaced; the
            // parent shadow still drives the session.
            super.authenticate(crypto, cancel, executor, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    // The result is built by reflection around the original crypto object with a
                    // biometric result type, because its constructor is not public.
                    callback.onAuthenticationSucceeded(ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult.class,
                            ClassParameter.from(BiometricPrompt.CryptoObject.class, crypto),
                            ClassParameter.from(int.class, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)));
                }

                // Failures and errors go to the caller's callback unchanged, so the app's failure
                // handling runs as it would without this shadow.
                @Override
                public void onAuthenticationFailed() {
                    callback.onAuthenticationFailed();
                }

                @Override
                public void onAuthenticationError(int code, CharSequence message) {
                    callback.onAuthenticationError(code, message);
                }
            });
        }
    }
}
