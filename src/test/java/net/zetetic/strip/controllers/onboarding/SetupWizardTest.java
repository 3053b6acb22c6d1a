/*
 * Runs the first-run setup wizard in Robolectric along each of its four entry buttons: set up
 * later, create a cloud account, import a sync key from scanned QR codes, and sign in to an
 * existing account. Three of the paths set a master password, after which the database file
 * exists. The import path instead takes the password the codes were encoded under. Every path ends
 * by starting the categories activity with the wizard's setupInProgress flag cleared. A cloud test
 * server shared by the class backs the account paths. The tests check stored settings, the sync
 * key, the cloud client's sign-in, and that the chosen password unlocks the next start.
 */
package net.zetetic.strip.controllers.onboarding;

import static net.zetetic.strip.controllers.onboarding.Onboarding.await;
import static net.zetetic.strip.controllers.onboarding.Onboarding.awaitVisible;
import static net.zetetic.strip.controllers.onboarding.Onboarding.tap;
import static net.zetetic.strip.controllers.onboarding.Onboarding.text;
import static net.zetetic.strip.controllers.onboarding.Onboarding.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;

import androidx.appcompat.widget.SwitchCompat;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.CategoriesActivity;
import net.zetetic.strip.controllers.Launcher;
import net.zetetic.strip.controllers.LoginActivity;
import net.zetetic.strip.controllers.SetupWizardActivity;
import net.zetetic.strip.controllers.SyncActivity;
import net.zetetic.strip.controllers.fragments.onboarding.AccountReadyScreen;
import net.zetetic.strip.controllers.fragments.onboarding.CloudCreateAccountScreen;
import net.zetetic.strip.controllers.fragments.onboarding.CloudSignInScreen;
import net.zetetic.strip.controllers.fragments.onboarding.CloudWelcomeScreen;
import net.zetetic.strip.controllers.fragments.onboarding.MasterPasswordScreen;
import net.zetetic.strip.controllers.fragments.onboarding.ScanQRCodeForSyncKeyScreen;
import net.zetetic.strip.controllers.fragments.onboarding.SetupStatisticsScreen;
import net.zetetic.strip.controllers.fragments.onboarding.SubscriptionPurchaseScreen;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.Category;
import net.zetetic.strip.models.SyncKey;
import net.zetetic.strip.repositories.CategoryRepository;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.services.SetupWizardService;
import net.zetetic.strip.services.sync.SyncKeyEncodingRequest;
import net.zetetic.strip.services.sync.SyncKeyURLEncoder;
import net.zetetic.strip.services.sync.codebookcloud.CloudTesting;
import net.zetetic.strip.services.sync.codebookcloud.models.CreateAccountRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The setup wizard, offered on the launcher's first-run screen, before any database exists.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest {

    private final CodebookApplication application = CodebookApplication.getInstance();
    /**
     * A fresh wizard instance for each test, checked for setupInProgress while the wizard runs and
     * after it finishes.
     */
    private SetupWizardService wizard;

    /**
     * One cloud server for all the tests in the class, backing the create-account and sign-in
     * paths.
     */
    @ClassRule
    public static final CloudTesting.Server cloud = new CloudTesting.Server();

    /** The wizard's state lives as long as the process: each test is a process of its own. */
    @Before
    public void newProcess() {
        // Clearing the singleton makes getInstance build new wizard state, as a new process would.
        ReflectionHelpers.setStaticField(SetupWizardService.class, "instance", null);
        wizard = SetupWizardService.getInstance();
    }

    @After
    public void close() {
        Launcher.closeAll();
    }

    @Test
    public void setUpLaterSetsTheMasterPasswordAndTheStatisticsChoiceThenOpensTheCategories() throws Exception {
        SetupWizardActivity activity = startWizard();
        // This path makes no cloud account and imports no key.
        tap(activity, R.id.cloudWelcomeSetupLaterButton);

        await(activity, MasterPasswordScreen.class);
        setMasterPassword(activity);
        // The database file exists as soon as the master password is set, before the statistics
        // choice.
        assertTrue(application.getCodebookApplicationDatabasePath().exists());
        ((SwitchCompat) activity.findViewById(R.id.setup_stats_switch)).setChecked(false);
        tap(activity, R.id.continue_setup_button);

        Intent main = Launcher.awaitStarted(activity);
        assertEquals(CategoriesActivity.class.getName(), main.getComponent().getClassName());
        assertFalse(wizard.setupInProgress);
        // The statistics switch turned off above is what was stored.
        assertFalse(new LocalSettingsRepository().getAllowStatisticsCollection());
        // With no account and no import, no sync key exists.
        assertNull(application.getSyncKey());
        CategoriesActivity categories = Launcher.open(activity, main);
        // The cloud pitch, the first launch prompt, appears on the categories screen.
        Launcher.awaitView(categories, R.id.pitchRemindMeLaterButton);
    }

    @Test
    public void createAccountGoesOnUnpaidToTheMasterPasswordWhichMakesTheSyncKeyThenAccountReady() throws Exception {
        SetupWizardActivity activity = startWizard();
        tap(activity, R.id.cloudWelcomeCreateAccountButton);
        await(activity, CloudCreateAccountScreen.class);
        type(activity, R.id.editTextEmail, "ada@example.org");
        type(activity, R.id.editTextFirstName, "Ada");
        type(activity, R.id.editTextLastName, "Lovelace");
        type(activity, R.id.editTextPassword, "cloud pass phrase");
        ((SwitchCompat) activity.findViewById(R.id.switchAgreeTOS)).setChecked(true);
        tap(activity, R.id.buttonCreate);
        // Billing cannot be had here: the purchase screen shows its error and is put off.
        await(activity, SubscriptionPurchaseScreen.class);
        // awaitVisible waits until the error text is both visible and not empty.
        awaitVisible(activity, R.id.subscriptionPurchaseErrorText);
        tap(activity, R.id.subscriptionPurchaseBackButton);

        await(activity, MasterPasswordScreen.class);
        // Creating the account makes no sync key; the key only comes once the master password is
        // set.
        assertNull(application.getSyncKey());
        setMasterPassword(activity);
        tap(activity, R.id.continue_setup_button);

        await(activity, AccountReadyScreen.class);
        assertNotNull(application.getSyncKey());
        assertTrue(application.getCodebookCloudClient().isAuthenticated());
        // The heading and status text must match those for a signed-in account with a newly
        // created key.
        assertEquals(application.getString(R.string.account_ready_heading_signed_in), text(activity, R.id.account_ready_heading));
        assertEquals(application.getString(R.string.account_ready_sync_key_created), text(activity, R.id.get_started_status_text));
        tap(activity, R.id.account_ready_continue_button);

        Intent main = Launcher.awaitStarted(activity);
        assertEquals(CategoriesActivity.class.getName(), main.getComponent().getClassName());
        assertFalse(wizard.setupInProgress);
        Launcher.open(activity, main);
        // The account's credentials were kept in an entry of their own category.
        List<String> categories = new ArrayList<>();
        // Names are collected so that a failed assert prints every category that exists.
        for (Category category : new CategoryRepository().findAll()) {
            categories.add(category.name);
        }
        assertTrue(categories.toString(), categories.contains("Codebook Cloud"));
    }

    @Test
    public void importByQrCodeRefusesAWrongPasswordThenMakesTheDatabaseWithTheRescuePassword() throws Exception {
        // A random key to export; its text form is what the imported key is compared with later.
        SyncKey key = SyncKey.generateNew();
        // The QR codes another device shows, encoded under its master password (the rescue password).
        String rescueCode = new SyncKeyURLEncoder(null).encode(new SyncKeyEncodingRequest("other device", new byte[16], key.getRawKey(), 2));
        SetupWizardActivity activity = startWizard();
        tap(activity, R.id.cloudWelcomeImportButton);
        await(activity, ScanQRCodeForSyncKeyScreen.class);
        Onboarding.startCamera(activity, Onboarding.photograph(rescueCode));
        // Shows once the camera has read the codes.
        awaitVisible(activity, R.id.key_captured_label);

        type(activity, R.id.sync_key_password_edit_text, "wrong password");
        tap(activity, R.id.save_button);
        awaitVisible(activity, R.id.error_message);
        // A wrong password leaves neither a database file nor a key behind.
        assertFalse(application.getCodebookApplicationDatabasePath().exists());
        assertNull(application.getSyncKey());

        // The password the codes were encoded under.
        type(activity, R.id.sync_key_password_edit_text, "other device");
        tap(activity, R.id.save_button);
        await(activity, AccountReadyScreen.class);
        // The imported key matches the one exported.
        assertEquals(key.toString(), application.getSyncKey().toString());
        assertEquals(application.getString(R.string.account_ready_sync_key_imported), text(activity, R.id.get_started_status_text));
        tap(activity, R.id.account_ready_continue_button);
        Intent main = Launcher.awaitStarted(activity);
        assertEquals(CategoriesActivity.class.getName(), main.getComponent().getClassName());
        assertFalse(wizard.setupInProgress);

        // An imported key with no cloud sign-in: the first start's prompts end on a manual sync.
        CategoriesActivity categories = Launcher.open(activity, main);
        // Remind me later on the pitch; back then dismisses the notification screen.
        Launcher.awaitView(categories, R.id.pitchRemindMeLaterButton).performClick();
        Launcher.awaitView(categories, R.id.enable_notification_button);
        categories.onBackPressed();
        // With no cloud sign-in, the queue offers a manual sync, and accepting it starts the sync
        // activity.
        Onboarding.awaitDialog(application.getString(R.string.sync_with_provider)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(SyncActivity.class.getName(), Launcher.awaitStarted(categories).getComponent().getClassName());

        // The rescue password became the master password.
        Launcher.closeAll();
        // logIn returns the intent a successful login produces. A categories target shows that the
        // rescue password now unlocks the database.
        assertEquals(CategoriesActivity.class.getName(), Launcher.logIn(Launcher.start(), "other device").getComponent().getClassName());
    }

    @Test
    public void signInGoesOnToTheMasterPasswordThatTheNextStartUnlocks() throws Exception {
        SetupWizardActivity activity = startWizard();
        // The account is made through the client before the form is used, so the sign-in has an
        // account to accept.
        application.getCodebookCloudClient().createAccount(new CreateAccountRequest("grace@example.org", "cloud pass phrase", "Grace", "Hopper"));
        tap(activity, R.id.cloudWelcomeSignInButton);
        await(activity, CloudSignInScreen.class);
        type(activity, R.id.lbEmail, "grace@example.org");
        type(activity, R.id.lbPassword, "cloud pass phrase");
        tap(activity, R.id.lbSignInButton);

        await(activity, MasterPasswordScreen.class);
        // Signing in alone creates no database; it appears only once the master password is set.
        assertFalse(application.getCodebookApplicationDatabasePath().exists());
        setMasterPassword(activity);
        tap(activity, R.id.continue_setup_button);
        await(activity, AccountReadyScreen.class);
        assertTrue(application.getCodebookCloudClient().isAuthenticated());
        tap(activity, R.id.account_ready_continue_button);
        assertEquals(CategoriesActivity.class.getName(), Launcher.awaitStarted(activity).getComponent().getClassName());

        Launcher.closeAll();
        // The master password set in the wizard unlocks the next start.
        assertEquals(CategoriesActivity.class.getName(), Launcher.logIn(Launcher.start(), Launcher.PASSWORD).getComponent().getClassName());
    }

    /** The master password typed twice and submitted, biometric unlock declined: the statistics screen. */
    private void setMasterPassword(SetupWizardActivity activity) throws InterruptedException {
        type(activity, R.id.master_password_field, Launcher.PASSWORD);
        type(activity, R.id.master_confirm_password_field, Launcher.PASSWORD);
        tap(activity, R.id.master_password_submit);
        // After submit, the latest alert offers biometric unlock, and its negative button declines
        // it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await(activity, SetupStatisticsScreen.class);
    }

    /** The launcher's first-run screen, its wizard button tapped: the wizard's root. */
    private SetupWizardActivity startWizard() throws Exception {
        LoginActivity login = Launcher.start();
        tap(login, R.id.setup_wizard_button);
        SetupWizardActivity activity = Launcher.open(login, Launcher.awaitStarted(login));
        await(activity, CloudWelcomeScreen.class);
        // The flag is on from the wizard's first screen until the categories activity starts.
        assertTrue(wizard.setupInProgress);
        return activity;
    }
}
