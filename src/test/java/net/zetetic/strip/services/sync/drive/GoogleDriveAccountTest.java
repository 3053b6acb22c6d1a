/*
 * Drives the sync screen and the categories screen under Robolectric and checks what they leave in
 * LocalSettingsRepository and AccountManager. Each test first puts Google accounts on the device
 * with addGoogleAccount. It then acts through the account row by tapping it, granting
 * GET_ACCOUNTS, picking an account or pressing a dialog button. The migration tests call firstRun
 * and move network work onto one thread of their own, so an empty task submitted there and waited
 * on shows that the earlier network work has ended. accountRowSubtitle reads the second row of the
 * sync settings list as the account row.
 */
package net.zetetic.strip.services.sync.drive;

import static net.zetetic.strip.controllers.Launcher.await;
import static net.zetetic.strip.services.sync.drive.DriveTesting.ADA;
import static net.zetetic.strip.services.sync.drive.DriveTesting.GRACE;
import static net.zetetic.strip.services.sync.drive.DriveTesting.addGoogleAccount;
import static net.zetetic.strip.repositories.Databases.firstRun;
import static net.zetetic.strip.services.sync.drive.DriveTesting.openSyncScreen;
import static net.zetetic.strip.services.sync.drive.DriveTesting.pickAccount;
import static net.zetetic.strip.services.sync.drive.DriveTesting.tapAccountRow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.CategoriesActivity;
import net.zetetic.strip.controllers.SyncActivity;
import net.zetetic.strip.core.ApplicationExecutors;
import net.zetetic.strip.core.DefaultApplicationExecutors;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.startup.GoogleDriveAppAuthMigration;
import net.zetetic.strip.startup.GoogleDriveAppDataMigration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The Google Drive account on the sync screen: connecting it through the GET_ACCOUNTS permission
 * and the account picker (the sign-in stand-ins: googlesignin.AccountChooserActivity and
 * GoogleAuthUtil, over the device's accounts in AccountManager), reconnecting and unlinking it,
 * and the two one-shot migrations that drop an account linked by an older version.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveAccountTest {
    /** The token scopes as GoogleAccountCredential.usingOAuth2 writes them. */
    private static final String AppDataScope = "oauth2: https://www.googleapis.com/auth/drive.appdata";
    /**
     * The scope of the token the older version held; the migration test stores a token under it
     * and expects it to be gone afterwards.
     */
    private static final String FullDriveScope = "oauth2: https://www.googleapis.com/auth/drive";

    /**
     * Read and written by every test, so what a screen saves is checked through a separate
     * LocalSettingsRepository, not through the screen.
     */
    private CodebookApplication application;
    private LocalSettingsRepository settings;

    @Before
    public void setUp() {
        application = CodebookApplication.getInstance();
        settings = new LocalSettingsRepository();
    }

    @Test
    public void connectAccountThroughThePermissionRequestAndTheAccountPicker() throws Exception {
        // Kept so the token fetched for this account can be looked up in AccountManager
        // afterwards.
        Account ada = addGoogleAccount(ADA);
        SyncActivity activity = openSyncScreen();

        // Without GET_ACCOUNTS only the permission is asked for; its grant opens the picker.
        tapAccountRow(activity);
        // The request the tap made; its code and permissions are handed back unchanged in the
        // result below.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(SyncActivity.CODEBOOK_REQUEST_GET_ACCOUNTS, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.GET_ACCOUNTS}, request.requestedPermissions);
        // The request itself starts the system permission activity, and the null peek proves
        // nothing else, such as the picker, was started before the grant.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        // Granted on the shadow before the result is delivered, so a permission check made while
        // handling the result passes; the result is delivered by calling
        // onRequestPermissionsResult directly.
        shadowOf(application).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        pickAccount(activity, ADA);
        // Checked straight after the pick, so the username is saved before the token is fetched.
        assertEquals(ADA, settings.getAuthenticatedGoogleDriveUsername());
        // The token for the app data scope is asked for in the background once the account is known.
        AccountManager accounts = AccountManager.get(application);
        // Polled because the token is fetched off the main thread; the scope string must match
        // exactly how the credential names it.
        await(() -> accounts.peekAuthToken(ada, AppDataScope) != null);
        await(() -> ADA.equals(accountRowSubtitle(activity)));
    }

    @Test
    public void reconnectPicksAnotherAccountAndUnlinkForgetsIt() throws Exception {
        addGoogleAccount(ADA);
        addGoogleAccount(GRACE);
        // With the permission already held, a tap opens a dialog instead of a permission request.
        shadowOf(application).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        settings.saveAuthenticatedGoogleDriveUsername(ADA);
        SyncActivity activity = openSyncScreen();
        // The row shows the saved account as soon as the screen opens, with no tap.
        assertEquals(ADA, accountRowSubtitle(activity));

        tapAccountRow(activity);
        // Idling runs the posted work that shows the dialog, so getLatestDialog finds it; its
        // neutral button reconnects by opening the picker again.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        pickAccount(activity, GRACE);
        assertEquals(GRACE, settings.getAuthenticatedGoogleDriveUsername());

        tapAccountRow(activity);
        // The positive button of the same dialog unlinks the account.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idled again so the unlink's posted work finishes before the settings are read; the
        // stored name becomes an empty string, not null.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", settings.getAuthenticatedGoogleDriveUsername());
        assertEquals(application.getString(R.string.tap_to_authorize), accountRowSubtitle(activity));
    }

    @Test
    public void driveMigrationsRunOnceWhenTheCategoriesScreenOpens() throws Exception {
        // Linked by an older version, which held a token for the whole Drive.
        Account ada = addGoogleAccount(ADA);
        AccountManager accounts = AccountManager.get(application);
        // The token the older version would have left; the auth migration must remove it.
        accounts.setAuthToken(ada, FullDriveScope, "whole-drive-token");
        settings.saveAuthenticatedGoogleDriveUsername(ADA);
        // Called before the executors are replaced.
        firstRun();
        // Replaced before the activity is built, so the migrations' network work goes to this
        // thread.
        ExecutorService network = useSingleNetworkThread();

        // Sign-in lands on the categories screen, whose list starts both migrations.
        Robolectric.buildActivity(CategoriesActivity.class).setup();
        // The empty task runs only after every task submitted before it on the single thread, so
        // its completion means the migrations are done.
        network.submit(() -> { }).get();
        assertEquals("", settings.getAuthenticatedGoogleDriveUsername());
        assertNull(accounts.peekAuthToken(ada, FullDriveScope));
        // Both flags default to false when absent, so true here means each migration recorded its
        // run.
        assertTrue(settings.getValue(GoogleDriveAppDataMigration.GoogleDriveAppDataMigrationKey, false));
        assertTrue(settings.getValue(GoogleDriveAppAuthMigration.GoogleDriveAppAuthMigrationKey, false));

        // Done once: an account linked afterwards stays at the next start.
        settings.saveAuthenticatedGoogleDriveUsername(ADA);
        // A second start: both flags are already set, so neither migration runs again and the
        // newly linked account stays.
        Robolectric.buildActivity(CategoriesActivity.class).setup();
        network.submit(() -> { }).get();
        assertEquals(ADA, settings.getAuthenticatedGoogleDriveUsername());
    }

    @Test
    public void authMigrationDeletesTheOldSignInFile() throws Exception {
        // The data migration ran in an earlier version; the older sign-in left its file.
        settings.setValue(GoogleDriveAppDataMigration.GoogleDriveAppDataMigrationKey, true);
        // Set so the test can see the auth migration clear it even though the data migration is
        // marked done.
        settings.saveAuthenticatedGoogleDriveUsername(ADA);
        // The parent of the files directory is the app's data directory, where shared_prefs lives.
        File authFile = new File(application.getFilesDir().getParentFile(), "shared_prefs/auth.xml");
        authFile.getParentFile().mkdirs();
        // An empty shared preferences map; only the file's presence matters.
        Files.write(authFile.toPath(), "<map/>".getBytes());
        firstRun();
        ExecutorService network = useSingleNetworkThread();

        Robolectric.buildActivity(CategoriesActivity.class).setup();
        network.submit(() -> { }).get();
        assertFalse(authFile.exists());
        assertEquals("", settings.getAuthenticatedGoogleDriveUsername());
        assertTrue(settings.getValue(GoogleDriveAppAuthMigration.GoogleDriveAppAuthMigrationKey, false));
    }

    /** Network work on one thread, in the order it is started, so a test can wait for it. */
    private ExecutorService useSingleNetworkThread() {
        ApplicationExecutors executors = application.getApplicationExecutors();
        // A single-thread executor runs its tasks one at a time in the order submitted, which the
        // empty-task wait relies on.
        ExecutorService network = Executors.newSingleThreadExecutor();
        // Only the network executor is replaced; disk and main-thread executors stay as they were.
        application.setApplicationExecutors(new DefaultApplicationExecutors(executors.diskIO(), network, executors.mainThread()));
        return network;
    }

    private static String accountRowSubtitle(SyncActivity activity) {
        ListView list = activity.findViewById(R.id.sync_settings_list);
        // getChildAt counts laid-out child views, so index 1 is the second row only while the list
        // is scrolled to its top.
        return ((TextView) list.getChildAt(1).findViewById(R.id.rowSubTitle)).getText().toString();
    }
}
