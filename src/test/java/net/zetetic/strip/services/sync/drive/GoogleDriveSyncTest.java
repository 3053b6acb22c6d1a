/*
 * Runs Drive sync end to end against a local Drive server that keeps each remote file as a JSON
 * file in a temporary folder. startDrive starts the server and links ADA before each test, and
 * stopDrive stops it afterwards. One test moves between two device databases that share a sync
 * key, syncing through the sync screen and rebuilding the remote tree from the server's JSON
 * files. The other test drives GoogleDriveSessionSyncProvider directly from two instances to make
 * folder creation fail. sync waits on the screen's views and the app's sync-in-progress flag, not
 * on a callback.
 */
package net.zetetic.strip.services.sync.drive;

import static net.zetetic.strip.controllers.Launcher.await;
import static net.zetetic.strip.services.sync.drive.DriveTesting.ADA;
import static net.zetetic.strip.services.sync.drive.DriveTesting.addGoogleAccount;
import static net.zetetic.strip.services.sync.drive.DriveTesting.openSyncScreen;
import static net.zetetic.strip.services.sync.drive.DriveTesting.startServer;
import static net.zetetic.strip.services.sync.drive.DriveTesting.stopServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import driveserver.DriveServer;

import android.view.View;
import android.widget.TextView;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.SyncActivity;
import net.zetetic.strip.core.Either;
import net.zetetic.strip.core.Error;
import net.zetetic.strip.core.Unit;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.Category;
import net.zetetic.strip.models.Entry;
import net.zetetic.strip.models.SyncKey;
import net.zetetic.strip.repositories.CategoryRepository;
import net.zetetic.strip.repositories.Databases;
import net.zetetic.strip.repositories.EntryRepository;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.repositories.ZeteticSyncRepository;
import net.zetetic.strip.services.sync.SyncTraceListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Google Drive sync against the replacement Drive server (stubs/driveserver) reached through
 * strip.drive.rootUrl: two devices exchanging entries through the remote layout of
 * CloudSessionSyncEvaluator, and an error of the service reported by the provider.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveSyncTest {
    /**
     * Holds both the server's folder and the devices folder, and is deleted after each test.
     */
    @Rule
    public final TemporaryFolder temporary = new TemporaryFolder();

    private DriveServer server;
    /**
     * The server's storage folder, read back by remoteLayout.
     */
    private File remote;

    @Before
    public void startDrive() throws Exception {
        remote = temporary.newFolder("drive");
        server = startServer(remote);
        addGoogleAccount(ADA);
        // Linked before any screen opens, so every sync and provider here uses ADA's account.
        new LocalSettingsRepository().saveAuthenticatedGoogleDriveUsername(ADA);
    }

    @After
    public void stopDrive() {
        stopServer(server);
    }

    @Test
    public void twoDevicesExchangeEntriesThroughTheRemoteShardsFolder() throws Exception {
        Databases.Devices devices = new Databases.Devices(temporary.newFolder("devices"));
        // The same key is saved on both devices, so the tablet can read the changesets the phone
        // wrote.
        SyncKey syncKey = SyncKey.generateNew();
        String synced = CodebookApplication.getInstance().getString(R.string.sync_operation_succeeded_message);

        devices.switchTo("phone");
        new ZeteticSyncRepository().save(syncKey);
        addEntry("Alpha");
        // sync returns the screen's final text, so a failed run shows up as a mismatch with the
        // success message.
        assertEquals(synced, sync());
        // CloudSessionSyncEvaluator's layout: the shards folder with the metadata database and
        // numbered changesets; the lock file is gone once the run ends.
        assertEquals(new TreeSet<>(Arrays.asList("Zetetic/", "Zetetic/Shards/",
                "Zetetic/Shards/codebook-metadata.db", "Zetetic/Shards/codebook-changesets-1.db")), remoteLayout());

        // The second device, with the same sync key, gets the first one's entry and adds its own.
        devices.switchTo("tablet");
        new ZeteticSyncRepository().save(syncKey);
        assertEquals(synced, sync());
        assertTrue(new EntryRepository().findByName("Alpha").isPresent());
        addEntry("Beta");
        assertEquals(synced, sync());
        TreeSet<String> layout = remoteLayout();
        // The tablet's run adds changesets numbered 2 or above: the pattern matches "-2.db" to
        // "-9.db" or any two-digit-or-longer number such as "-10.db", but not "-1.db". removeIf
        // returning true proves at least one was added, and the rest must equal the first layout.
        assertTrue(layout.removeIf(path -> path.matches("Zetetic/Shards/codebook-changesets-([2-9]|\\d\\d+)\\.db")));
        assertEquals(new TreeSet<>(Arrays.asList("Zetetic/", "Zetetic/Shards/",
                "Zetetic/Shards/codebook-metadata.db", "Zetetic/Shards/codebook-changesets-1.db")), layout);

        devices.switchTo("phone");
        // The phone syncs again to pull in the entry the tablet added.
        assertEquals(synced, sync());
        assertTrue(new EntryRepository().findByName("Beta").isPresent());
    }

    @Test
    public void createDirectoryReportsTheServiceError() {
        // Two providers on the same account and server act as two devices sharing one remote.
        GoogleDriveSessionSyncProvider thisDevice = provider();
        GoogleDriveSessionSyncProvider otherDevice = provider();
        assertFalse(thisDevice.createDirectory("Zetetic").errorExists());
        // Another device removes the folder this one has found.
        assertTrue(otherDevice.directoryExists("Zetetic").getValue());
        assertFalse(otherDevice.deleteDirectory("Zetetic").errorExists());

        // Drive refuses a folder under a parent that is gone.
        Either<Error, Unit> created = thisDevice.createDirectory("Zetetic/Shards");
        assertTrue(created.errorExists());
        // The message is also the assertion message, so a failure shows the actual error text.
        assertTrue(created.getError().getMessage(), created.getError().getMessage().startsWith("404 Not Found"));
    }

    private static GoogleDriveSessionSyncProvider provider() {
        // The credential names the app data scope, matching the scope the app asks for.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(CodebookApplication.getInstance(),
                Collections.singletonList("https://www.googleapis.com/auth/drive.appdata"));
        credential.setSelectedAccountName(ADA);
        return new GoogleDriveSessionSyncProvider(null, credential, new SyncTraceListener());
    }

    private static void addEntry(String name) {
        // get(0) throws if the current device's database has no category.
        Category category = new CategoryRepository().findAll().get(0);
        new EntryRepository().save(new Entry(null, category.getId(), name, Entry.Images.DefaultEntryImage, null));
    }

    /** Runs Sync from the sync screen and gives the text it ends with. */
    private static String sync() throws InterruptedException {
        // A fresh screen for each run, so the text read belongs to this run.
        SyncActivity activity = openSyncScreen();
        activity.findViewById(R.id.syncButton).performClick();
        View close = activity.findViewById(R.id.closeButton);
        // Both conditions are needed: the close button alone can appear before the
        // sync-in-progress flag is cleared.
        await(() -> close.getVisibility() == View.VISIBLE && !CodebookApplication.getInstance().getSyncInProgress());
        return ((TextView) activity.findViewById(R.id.syncOperationProgressText)).getText().toString();
    }

    /** The remote files as paths from appDataFolder, folders ending in "/". */
    private TreeSet<String> remoteLayout() throws Exception {
        // Keyed by id so each file's parent can be found while walking up the tree.
        Map<String, JsonObject> files = new TreeMap<>();
        // Only the JSON files are read; each one describes a single remote file or folder.
        for (File file : remote.listFiles((dir, name) -> name.endsWith(".json"))) {
            JsonObject json = new Gson().fromJson(new String(Files.readAllBytes(file.toPath())), JsonObject.class);
            files.put(json.get("id").getAsString(), json);
        }
        TreeSet<String> layout = new TreeSet<>();
        for (JsonObject file : files.values()) {
            String path = "";
            // Walks up through the first parent of each entry, putting its name in front, and
            // stops when a parent id has no JSON file of its own. For example, changesets-1.db
            // under Shards under Zetetic gives "Zetetic/Shards/codebook-changesets-1.db".
            for (JsonObject at = file; at != null; at = files.get(at.getAsJsonArray("parents").get(0).getAsString())) {
                // Only the folder MIME type gets a trailing "/", which tells folders from files in
                // the expected sets.
                boolean folder = at.get("mimeType").getAsString().equals("application/vnd.google-apps.folder");
                path = at.get("name").getAsString() + (folder ? "/" : "") + path;
            }
            // A TreeSet keeps the paths sorted and drops duplicates, so the comparisons ignore
            // file order on disk.
            layout.add(path);
        }
        return layout;
    }
}
