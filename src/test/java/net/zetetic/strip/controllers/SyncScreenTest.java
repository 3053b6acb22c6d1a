package net.zetetic.strip.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.MainMenuItem;
import net.zetetic.strip.models.SyncKey;
import net.zetetic.strip.models.SyncModeType;
import net.zetetic.strip.models.SyncOperation;
import net.zetetic.strip.repositories.Databases;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.repositories.ZeteticSyncRepository;
import net.zetetic.strip.services.NetworkStreamService;
import net.zetetic.strip.services.sync.DefaultSessionSyncRollbackService;
import net.zetetic.strip.services.sync.SyncPort;
import net.zetetic.strip.services.sync.codebookcloud.events.StewardStartServiceEvent;
import net.zetetic.strip.services.sync.codebookcloud.events.StewardStopServiceEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import wifipeer.WifiPeer;

/**
 * The sync screen as the side menu opens it: the sync mode chosen from its service row, and the
 * operations run in the Wi-Fi mode against the replacement desktop peer (stubs/wifipeer), with the
 * backup taken before each run, the roll back of a failed or cancelled run, the revert and
 * delete-backup buttons, and the sync log.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncScreenTest {
    @ClassRule
    public static final TestRule port = SyncPort.lock();
    @Rule
    public final TemporaryFolder temporary = new TemporaryFolder();
    private final List<String> stewardEvents = new CopyOnWriteArrayList<>();
    private WifiPeer peer;

    @After
    public void close() throws Exception {
        EventBus.getDefault().unregister(this);
        Launcher.closeAll();
        if (peer != null) {
            peer.stop();
        }
    }

    @Subscribe
    public void onStewardStart(StewardStartServiceEvent event) {
        stewardEvents.add("start");
    }

    @Subscribe
    public void onStewardStop(StewardStopServiceEvent event) {
        stewardEvents.add("stop");
    }

    @Test
    public void aModeChosenOnTheServiceRowIsKeptAndLeavingOrEnteringTheCloudStopsOrStartsTheSteward() throws Exception {
        SyncActivity screen = Launcher.openMenuRow(Launcher.firstRun(), MainMenuItem.Sync.getValue());
        EventBus.getDefault().register(this);

        chooseMode(screen, R.string.sync_wifi);
        assertEquals(SyncModeType.WIFI, new LocalSettingsRepository().getSyncModeType());
        View serviceRow = ((ListView) screen.findViewById(R.id.sync_settings_list)).getChildAt(0);
        assertEquals(screen.getString(R.string.string_synctype_wifi), ((TextView) serviceRow.findViewById(R.id.rowSubTitle)).getText().toString());
        chooseMode(screen, R.string.sync_wifi);
        chooseMode(screen, R.string.sync_codebook_cloud);

        assertEquals(SyncModeType.CodebookCloud, new LocalSettingsRepository().getSyncModeType());
        assertEquals(Arrays.asList("stop", "start"), stewardEvents);
    }

    @Test
    public void theOperationsRunFromTheScreenAndTheLogShowsTheWholeRun() throws Exception {
        SyncKey key = SyncKey.generateNew();
        peer = new WifiPeer(temporary.newFolder("peer"), key.toString(), WifiPeer.DEFAULT_PORT).start();
        SyncActivity screen = wifiScreen(key);
        String succeeded = screen.getString(R.string.sync_operation_succeeded_message);

        assertEquals(succeeded, run(screen, SyncOperation.Sync));
        Databases.addCategory("Overwritten");
        assertEquals(succeeded, run(screen, SyncOperation.Overwrite));
        Databases.addCategory("Restored away");
        assertEquals(succeeded, run(screen, SyncOperation.Restore));
        assertTrue(Databases.hasCategory("Overwritten"));
        assertFalse(Databases.hasCategory("Restored away"));
        assertEquals(succeeded, run(screen, SyncOperation.Merge));

        screen.findViewById(R.id.syncLogButton).performClick();
        Launcher.settle();
        String log = ((TextView) screen.findViewById(R.id.logContent)).getText().toString();
        assertTrue(log, log.contains("NetworkSessionSyncEvaluator: Processing state Init"));
        assertTrue(log, log.contains("CloudSessionSyncEvaluator: Processing state Init"));
        assertTrue(log, log.contains("NetworkSessionSyncEvaluator: State:ReadSecondServerSyncStatus computed value:0"));
    }

    /** A change made while the run waits for the peer is gone once the run fails or is cancelled. */
    @Test
    public void aFailedOrCancelledRunIsRolledBackToTheBackupTakenBeforeIt() throws Exception {
        SyncKey key = SyncKey.generateNew();
        peer = new WifiPeer(temporary.newFolder("peer"), key.toString(), WifiPeer.DEFAULT_PORT).start();
        SyncActivity screen = wifiScreen(SyncKey.generateNew());

        String message = runWithAChangeDuringIt(screen, false);
        assertEquals(String.format(screen.getString(R.string.sync_operation_failed_message), screen.getString(R.string.AuthenticationError)), message);
        assertFalse(Databases.hasCategory("Added during the run"));

        new ZeteticSyncRepository().save(key);
        assertEquals(String.format(screen.getString(R.string.sessionSyncAbortedWithCancellationToken), SyncOperation.Sync), runWithAChangeDuringIt(screen, true));
        assertFalse(Databases.hasCategory("Added during the run"));
        assertEquals(View.GONE, screen.findViewById(R.id.revertButton).getVisibility());
    }

    /** Nothing listens at the peer's host: each press of Sync fails to connect and lets go of the sync lock. */
    @Test
    public void aRunThatCannotConnectLetsGoOfTheSyncLockForTheNextPress() throws Exception {
        SyncActivity screen = wifiScreen(SyncKey.generateNew());
        for (int press = 0; press < 2; press++) {
            screen.findViewById(R.id.syncButton).performClick();
            assertEquals(String.format(screen.getString(R.string.sync_operation_failed_message), "Unable to connect to host (127.0.0.1)"), awaitEnd(screen, View.GONE));
        }
    }

    @Test
    public void aBackupLeftOnDiskIsRevertedToOrDeletedFromTheScreen() throws Exception {
        CategoriesActivity categories = Launcher.firstRun();
        assertFalse(new DefaultSessionSyncRollbackService().createBackup().errorExists());
        Databases.addCategory("After the backup");
        SyncActivity screen = Launcher.openMenuRow(categories, MainMenuItem.Sync.getValue());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.deleteLocalBackupButton).getVisibility());

        screen.findViewById(R.id.revertButton).performClick();
        TextView text = screen.findViewById(R.id.syncOperationProgressText);
        Launcher.await(() -> text.getText().toString().equals(screen.getString(R.string.sync_operation_succeeded_message)));
        assertFalse(Databases.hasCategory("After the backup"));
        assertFalse(backup().exists());

        assertFalse(new DefaultSessionSyncRollbackService().createBackup().errorExists());
        Launcher.background(screen);
        Launcher.foreground(screen);
        screen.findViewById(R.id.deleteLocalBackupButton).performClick();
        Launcher.await(() -> !backup().exists());
        assertEquals(View.GONE, screen.findViewById(R.id.revertButton).getVisibility());
    }

    /** First run, the sync key entered, Wi-Fi chosen with the peer's host, then the side menu's sync row. */
    private static SyncActivity wifiScreen(SyncKey key) throws Exception {
        CategoriesActivity categories = Launcher.firstRun();
        new ZeteticSyncRepository().save(key);
        LocalSettingsRepository settings = new LocalSettingsRepository();
        settings.setSyncModeType(SyncModeType.WIFI);
        settings.setWifiServiceName("127.0.0.1");
        return Launcher.openMenuRow(categories, MainMenuItem.Sync.getValue());
    }

    /** The service row opens the mode list; the row showing the mode's name is tapped. */
    private static void chooseMode(SyncActivity screen, int mode) {
        Launcher.tap((ListView) screen.findViewById(R.id.sync_settings_list), 0);
        ListView modes = Launcher.list(screen);
        for (int row = 0; row < modes.getChildCount(); row++) {
            TextView name = modes.getChildAt(row).findViewById(R.id.mode_display_name);
            if (name.getText().toString().equals(screen.getString(mode))) {
                Launcher.tap(modes, row);
                return;
            }
        }
        throw new AssertionError("no mode row");
    }

    /** Picks the operation, presses Sync (a merge's prompt answered with its first authority) and returns the closing message. */
    private static String run(SyncActivity screen, SyncOperation operation) {
        ((Spinner) screen.findViewById(R.id.syncOperationSpinner)).setSelection(operation.ordinal());
        screen.findViewById(R.id.syncButton).performClick();
        if (operation == SyncOperation.Merge) {
            Launcher.settle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        }
        return awaitEnd(screen, View.INVISIBLE);
    }

    /**
     * Another connection holds the peer (it serves one device at a time) while the run starts; once
     * the run, after its backup, waits for the peer's answer, a category is added and, if asked, the
     * run cancelled; then the peer is let go.
     */
    private static String runWithAChangeDuringIt(SyncActivity screen, boolean cancel) throws Exception {
        try (Socket other = new Socket("127.0.0.1", WifiPeer.DEFAULT_PORT)) {
            screen.findViewById(R.id.syncButton).performClick();
            Launcher.await(() -> Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
                    .anyMatch(frame -> frame.getClassName().equals(NetworkStreamService.class.getName()) && frame.getMethodName().equals("read"))));
            Databases.addCategory("Added during the run");
            if (cancel) {
                screen.findViewById(R.id.closeButton).performClick();
            }
        }
        return awaitEnd(screen, View.GONE);
    }

    /**
     * Waits for the screen's end of the run (the progress bar hidden), for the run's task to finish
     * (a failure is shown before it does), and for the run to let go of the sync lock.
     */
    private static String awaitEnd(SyncActivity screen, int progressAtEnd) {
        CodebookApplication application = CodebookApplication.getInstance();
        FutureTask<Void> taskEnded = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(taskEnded);
        Launcher.await(() -> taskEnded.isDone() && screen.findViewById(R.id.syncOperationProgressBar).getVisibility() == progressAtEnd
                && screen.findViewById(R.id.closeButton).getVisibility() == View.VISIBLE
                && application.requestSyncLock(1));
        application.releaseSyncLock();
        return ((TextView) screen.findViewById(R.id.syncOperationProgressText)).getText().toString();
    }

    private static File backup() {
        return new File(CodebookApplication.getInstance().getBackupDirectory(), CodebookApplication.DATABASE_NAME);
    }
}
