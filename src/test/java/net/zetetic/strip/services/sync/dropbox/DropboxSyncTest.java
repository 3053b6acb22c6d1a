package net.zetetic.strip.services.sync.dropbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dropbox.core.android.AuthActivity;

import dropboxserver.DropboxServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.SyncActivity;
import net.zetetic.strip.controllers.fragments.SyncDisplay;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.SyncKey;
import net.zetetic.strip.models.SyncModeType;
import net.zetetic.strip.repositories.Databases;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.repositories.ZeteticSyncRepository;
import net.zetetic.strip.services.DefaultAuthenticationService;
import net.zetetic.strip.services.sync.DropboxAuthenticator;
import net.zetetic.strip.services.sync.cloud.CloudSessionSyncEvaluator;
import net.zetetic.strip.views.SyncOption;
import net.zetetic.strip.views.listeners.SyncOptionsClickListener;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Dropbox sync as the sync screen runs it, against the replacement of Dropbox's service
 * (stubs/dropboxserver) reached through strip.dropbox.host. Its sign-in is the SDK's own
 * (AuthActivity): the test plays the browser, which loads the replacement's sign-in page and hands
 * its redirect back to AuthActivity. A device is the app's databases folder (strip.db and the sync
 * folders): it is set aside by closing its database and moving that folder away, and the next one
 * starts with none, as a fresh install does, under the same sync key. The Dropbox sign-in is kept
 * in the shared preferences, which Robolectric holds for the whole test: each new device signs in
 * again, and a device that comes back finds the latest sign-in of the same account.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxSyncTest {
    @Rule
    public final TemporaryFolder temporary = new TemporaryFolder();
    private static File folder;
    private static DropboxServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Read once, when DropboxClientFactory is first loaded.
        folder = Files.createTempDirectory("dropbox").toFile();
        server = new DropboxServer(0, folder).start();
        System.setProperty("strip.dropbox.host", server.getAddress());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("strip.dropbox.host");
        server.stop();
    }

    /** Each test starts with nothing kept on Dropbox's side. */
    @Before
    public void emptyFolder() throws Exception {
        try (Stream<Path> files = Files.walk(folder.toPath())) {
            files.sorted(Comparator.reverseOrder()).filter(path -> !path.equals(folder.toPath())).forEach(path -> path.toFile().delete());
        }
    }

    @After
    public void closeDatabase() {
        Databases.closeAll();
    }

    @Test
    public void signingInShowsTheAccountNameOnTheAccountRow() throws Exception {
        newDevice(SyncKey.generateNew());
        ActivityController<SyncActivity> screen = Robolectric.buildActivity(SyncActivity.class).setup();
        assertEquals(CodebookApplication.getInstance().getString(R.string.tap_to_authorize), accountRow(screen));

        signIn(screen);

        assertEquals(DropboxServer.DisplayName, accountRow(screen));
        LocalSettingsRepository settings = new LocalSettingsRepository();
        assertEquals(DropboxServer.DisplayName, settings.getAuthenticatedDropboxUsername());
        assertFalse(settings.getDropboxRefreshToken().isEmpty());
        assertTrue(settings.getDropboxExpiresAt() > System.currentTimeMillis());
    }

    @Test
    public void twoDevicesWithTheSameSyncKeyExchangeTheirChangesThroughTheShardsFolder() throws Exception {
        SyncKey key = SyncKey.generateNew();
        newDevice(key);
        Databases.addCategory("Added on the first device");
        signIn(Robolectric.buildActivity(SyncActivity.class).setup());
        assertEquals(succeeded(), sync());
        File shards = new File(folder, CloudSessionSyncEvaluator.RemoteShardsDirectory);
        assertTrue(new File(shards, CloudSessionSyncEvaluator.CodebookMetadataFile).isFile());
        assertFalse(new File(shards, CloudSessionSyncEvaluator.SyncLockFilename).exists());
        assertEquals(1, changesetFiles(shards));
        File first = setAside("first");

        newDevice(key);
        Databases.addCategory("Added on the second device");
        signIn(Robolectric.buildActivity(SyncActivity.class).setup());
        assertEquals(succeeded(), sync());
        assertTrue(Databases.hasCategory("Added on the first device"));
        assertEquals(2, changesetFiles(shards));
        setAside("second");

        resume(first);
        assertEquals(succeeded(), sync());
        assertTrue(Databases.hasCategory("Added on the second device"));
    }

    /** Another device's lock younger than two minutes stops the run and stays; an older one is deleted. */
    @Test
    public void aLockYoungerThanTwoMinutesStopsTheRunAndAnOlderOneIsDeleted() throws Exception {
        newDevice(SyncKey.generateNew());
        signIn(Robolectric.buildActivity(SyncActivity.class).setup());
        File lock = new File(folder, CloudSessionSyncEvaluator.RemoteSyncLockFile);
        assertTrue(lock.getParentFile().mkdirs());
        assertTrue(lock.createNewFile());
        assertTrue(lock.setLastModified(System.currentTimeMillis() - 100 * 1000L));

        assertEquals(failed(CloudSessionSyncEvaluator.AnotherClientSyncingTryLater), sync());
        assertTrue(lock.exists());

        assertTrue(lock.setLastModified(System.currentTimeMillis() - 2 * 60 * 1000L));
        assertEquals(failed(CloudSessionSyncEvaluator.SyncLockDeletedRestartIfNoClients), sync());
        assertFalse(lock.exists());
    }

    /** Unlinking from the account row's prompt deletes the stored credentials and revokes the token. */
    @Test
    public void unlinkingDeletesTheStoredCredentials() throws Exception {
        newDevice(SyncKey.generateNew());
        ActivityController<SyncActivity> screen = Robolectric.buildActivity(SyncActivity.class).setup();
        signIn(screen);
        LocalSettingsRepository settings = new LocalSettingsRepository();
        String accessToken = settings.getDropboxAccessToken();

        SyncOptionsClickListener listener = (SyncOptionsClickListener) list(screen).getOnItemClickListener();
        listener.promptToDisconnectDropboxAuthentication(settings.getAuthenticatedDropboxUsername());
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> settings.getDropboxAccessToken().isEmpty() && accountRow(screen).equals(CodebookApplication.getInstance().getString(R.string.tap_to_authorize)));

        assertEquals("", settings.getDropboxRefreshToken());
        assertEquals(0L, settings.getDropboxExpiresAt());
        assertEquals("", settings.getAuthenticatedDropboxUsername());
        assertEquals(401, status("/2/users/get_current_account", accessToken));
        // What the screen runs when it shows again does not take up the earlier sign-in again.
        new DropboxAuthenticator(display(screen)).validateExistingAuthentication();
        assertEquals("", settings.getDropboxAccessToken());
    }

    /** A stored token about to expire is refreshed before the next call, and the new one is kept. */
    @Test
    public void aTokenAboutToExpireIsRefreshedFirst() throws Exception {
        newDevice(SyncKey.generateNew());
        signIn(Robolectric.buildActivity(SyncActivity.class).setup());
        LocalSettingsRepository settings = new LocalSettingsRepository();
        String accessToken = settings.getDropboxAccessToken();
        settings.setDropboxExpiresAt(System.currentTimeMillis() + 60 * 1000L);

        assertFalse(new DropboxGatewayImpl().directoryExists("/Zetetic").getValue());
        assertNotEquals(accessToken, settings.getDropboxAccessToken());
        assertTrue(settings.getDropboxExpiresAt() > System.currentTimeMillis() + 60 * 60 * 1000L);
        assertEquals(200, status("/2/users/get_current_account", settings.getDropboxAccessToken()));
    }

    // ---- the device

    /** A new database under a password, the sync key entered, and Dropbox chosen as the sync mode. */
    private static void newDevice(SyncKey key) {
        CodebookApplication application = CodebookApplication.getInstance();
        application.createSyncDirectories();
        application.createBackupDirectory();
        assertTrue(new DefaultAuthenticationService().setPassword("password"));
        new ZeteticSyncRepository().save(key);
        new LocalSettingsRepository().setSyncModeType(SyncModeType.Dropbox);
    }

    private File setAside(String name) {
        Databases.closeAll();
        File saved = new File(temporary.getRoot(), name);
        assertTrue(Databases.databases().renameTo(saved));
        return saved;
    }

    private static void resume(File saved) {
        assertTrue(saved.renameTo(Databases.databases()));
        CodebookApplication.getInstance().createSyncDirectories();
        assertTrue(new DefaultAuthenticationService().authenticate("password"));
    }

    private static int changesetFiles(File shards) {
        String[] names = shards.list((dir, name) -> !name.equals(CloudSessionSyncEvaluator.CodebookMetadataFile));
        return names.length;
    }

    // ---- the screen

    /**
     * Signs in as the account row starts it: the SDK's AuthActivity opens Dropbox's sign-in page,
     * the test's browser loads it and hands the redirect back, and the screen takes the credential
     * up when it shows again.
     */
    private static void signIn(ActivityController<SyncActivity> screen) throws Exception {
        new DropboxAuthenticator(display(screen)).beginAuthentication();
        Intent auth = shadowOf(CodebookApplication.getInstance()).getNextStartedActivity();
        ActivityController<AuthActivity> authActivity = Robolectric.buildActivity(AuthActivity.class, auth).setup();
        Intent browser = shadowOf(authActivity.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        HttpURLConnection page = (HttpURLConnection) new URL(onServer(browser.getDataString())).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        authActivity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))));
        assertTrue(authActivity.get().isFinishing());
        screen.pause().resume();
        waitFor(() -> !new LocalSettingsRepository().getAuthenticatedDropboxUsername().isEmpty());
    }

    /** Runs the operation the screen shows first (Sync) and returns the screen's closing message. */
    private static String sync() throws Exception {
        ActivityController<SyncActivity> screen = Robolectric.buildActivity(SyncActivity.class).setup();
        SyncActivity activity = screen.get();
        activity.findViewById(R.id.syncButton).performClick();
        CodebookApplication application = CodebookApplication.getInstance();
        // Done when the screen shows the end of the run and the run has let go of the app's sync lock.
        waitFor(() -> activity.findViewById(R.id.closeButton).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.syncOperationProgressBar).getVisibility() != View.VISIBLE
                && application.requestSyncLock(1));
        application.releaseSyncLock();
        return ((TextView) activity.findViewById(R.id.syncOperationProgressText)).getText().toString();
    }

    private static String succeeded() {
        return CodebookApplication.getInstance().getString(R.string.sync_operation_succeeded_message);
    }

    private static String failed(String message) {
        return String.format(CodebookApplication.getInstance().getString(R.string.sync_operation_failed_message), message);
    }

    private static SyncDisplay display(ActivityController<SyncActivity> screen) {
        return (SyncDisplay) screen.get().getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof SyncDisplay).findFirst().get();
    }

    private static ListView list(ActivityController<SyncActivity> screen) {
        return screen.get().findViewById(R.id.sync_settings_list);
    }

    /** The subtitle of the account row, as the list's adapter makes it. */
    private static String accountRow(ActivityController<SyncActivity> screen) {
        ListView list = list(screen);
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            if (((SyncOption) list.getAdapter().getItem(position)).getTitle().equals(SyncOption.ACCOUNT)) {
                View row = list.getAdapter().getView(position, null, list);
                return ((TextView) row.findViewById(R.id.rowSubTitle)).getText().toString();
            }
        }
        throw new AssertionError("no account row");
    }

    // ---- the network

    /** The browser's view of an address the SDK wrote for Dropbox's host: the replacement, over HTTP. */
    private static String onServer(String url) {
        return url.replaceFirst("^https://[^/]+", "http://" + server.getAddress());
    }

    private static int status(String route, String accessToken) throws Exception {
        HttpURLConnection call = (HttpURLConnection) new URL("http://" + server.getAddress() + route).openConnection();
        call.setRequestMethod("POST");
        call.setRequestProperty("Authorization", "Bearer " + accessToken);
        call.setRequestProperty("Content-Type", "application/json");
        call.setDoOutput(true);
        call.getOutputStream().write("null".getBytes());
        return call.getResponseCode();
    }

    /** Runs the main looper until the condition holds, while the app's background work goes on. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60 * 1000L;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
        } while (!condition.getAsBoolean());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
