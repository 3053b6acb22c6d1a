package net.zetetic.strip.services.sync.codebookcloud;

import static net.zetetic.strip.controllers.Launcher.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.work.WorkInfo;

import net.zetetic.strip.models.SyncKey;
import net.zetetic.strip.repositories.Databases;
import net.zetetic.strip.repositories.ZeteticSyncRepository;
import net.zetetic.strip.services.sync.codebookcloud.events.RequestSyncEvent;
import net.zetetic.strip.services.sync.codebookcloud.events.StewardStopServiceEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The periodic work the steward registers on start: BackgroundSyncWorker asks for a sync an hour
 * after the start and then every six hours, and each request runs a SyncWorker. WorkManager's
 * classes are instrumented so that they read the time of Robolectric's clock, which the test
 * moves on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "androidx.work")
public class BackgroundSyncTest {

    @ClassRule
    public static final CloudTesting.Server cloud = new CloudTesting.Server();

    @After
    public void close() {
        EventBus.getDefault().post(new StewardStopServiceEvent());
        Databases.closeAll();
    }

    @Test
    public void theBackgroundWorkerAsksForASyncAnHourAfterTheStartAndThenEverySixHours() throws Exception {
        CloudTesting.startWorkManager();
        Databases.firstRun();
        new ZeteticSyncRepository().save(SyncKey.generateNew());
        CloudTesting.signIn(CloudTesting.createAccount(cloud.server, true));
        await(() -> CloudTesting.work().stream().anyMatch(work -> work.getState() == WorkInfo.State.SUCCEEDED));
        UUID firstSync = CloudTesting.work().get(0).getId();
        Requests requests = new Requests();
        EventBus.getDefault().register(requests);

        assertEquals(0, requestsAfter(requests, Duration.ofMinutes(59)));
        assertEquals(1, requestsAfter(requests, Duration.ofMinutes(2)));
        // The request ran a SyncWorker of its own.
        await(() -> CloudTesting.work().stream().anyMatch(work -> !work.getId().equals(firstSync) && work.getState() == WorkInfo.State.SUCCEEDED));
        assertEquals(1, requestsAfter(requests, Duration.ofHours(6).minusMinutes(2)));
        assertEquals(2, requestsAfter(requests, Duration.ofMinutes(2)));
        EventBus.getDefault().unregister(requests);
    }

    /** Moves the clock on, lets the work that falls due run, and counts the requests so far. */
    private static int requestsAfter(Requests requests, Duration duration) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return requests.seen.size();
    }

    /** The sync requests posted on the event bus. */
    public static class Requests {
        final List<RequestSyncEvent> seen = new CopyOnWriteArrayList<>();

        @Subscribe(threadMode = ThreadMode.ASYNC)
        public void onRequestSync(RequestSyncEvent event) {
            seen.add(event);
        }
    }
}
