package net.zetetic.strip.services.sync.codebookcloud;

import static net.zetetic.strip.controllers.Launcher.await;
import static net.zetetic.strip.services.sync.codebookcloud.CloudTesting.createAccount;
import static net.zetetic.strip.services.sync.codebookcloud.CloudTesting.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import androidx.work.WorkInfo;

import net.zetetic.strip.controllers.SyncActivity;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.SyncKey;
import net.zetetic.strip.repositories.Databases;
import net.zetetic.strip.repositories.ZeteticSyncRepository;
import net.zetetic.strip.services.sync.codebookcloud.events.StewardStartServiceEvent;
import net.zetetic.strip.services.sync.codebookcloud.events.StewardStopServiceEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The steward as sign-in starts it: it reads the server's high-water mark, has RequestSyncMonitor
 * enqueue the SyncWorker work, which WorkManager runs in the foreground with the sync
 * notification, polls the mark again and syncs when another device moved it, and polls no more
 * once stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudStewardTest {

    @ClassRule
    public static final CloudTesting.Server cloud = new CloudTesting.Server();

    @After
    public void close() {
        EventBus.getDefault().post(new StewardStopServiceEvent());
        cloud.server.onRequest(null);
        Databases.closeAll();
    }

    @Test
    public void signInStartsTheStewardWhichSyncsWhenTheMarkMovesUntilItIsStopped() throws Exception {
        CloudTesting.startWorkManager();
        SyncKey syncKey = SyncKey.generateNew();
        Databases.firstRun();
        new ZeteticSyncRepository().save(syncKey);
        String email = createAccount(cloud.server, true);
        CloudTesting.OtherDevice other = new CloudTesting.OtherDevice(cloud.server, email);
        List<String> requests = new CopyOnWriteArrayList<>();
        cloud.server.onRequest(requests::add);
        CodebookCloudClient client = CodebookApplication.getInstance().getCodebookCloudClient();

        // The first mark finds a new remote: the first sync runs as WorkManager's SyncWorker.
        signIn(email);
        await(() -> CloudTesting.work().stream().anyMatch(work -> work.getState() == WorkInfo.State.SUCCEEDED));
        assertEquals(Long.valueOf(1), cloud.server.getRemoteCsn(client.getAuthorizationId()));
        // In the foreground, with the sync notification, whose tap opens the sync screen.
        Intent foreground = shadowOf(CodebookApplication.getInstance()).getNextStartedService();
        while (!"ACTION_START_FOREGROUND".equals(foreground.getAction())) {
            foreground = shadowOf(CodebookApplication.getInstance()).getNextStartedService();
        }
        Notification notification = foreground.getParcelableExtra("KEY_NOTIFICATION");
        assertEquals("Syncing", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(SyncActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Another device moves the mark: the next poll requests the sync that fetches its changeset.
        assertEquals("2", other.push(1, syncKey));
        await(() -> Long.valueOf(2).equals(cloud.server.getRemoteCsn(client.getAuthorizationId())));
        assertTrue(requests.contains("GET /storage/codebook/nextChangeset/1"));

        // Started again (as an unlock does) and stopped (as the app going to the background does):
        // no poll is left waiting.
        EventBus.getDefault().post(new StewardStartServiceEvent());
        EventBus.getDefault().post(new StewardStartServiceEvent());
        Thread.sleep(1000);
        EventBus.getDefault().post(new StewardStopServiceEvent());
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().equals("high-water-mark-timer")));
    }
}
