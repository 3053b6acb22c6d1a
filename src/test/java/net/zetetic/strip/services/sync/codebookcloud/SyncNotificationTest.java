/*
 * Checks how SyncWorker reports a failed sync. The test runs one successful sync through
 * WorkManager and checks that it posts no notification under id 1025. A second device of the same
 * account then uploads a changeset made with a different sync key. The app's next sync fails, and
 * the test checks the notification's title, its text and the screen that its tap opens.
 */
package net.zetetic.strip.services.sync.codebookcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.SyncActivity;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.SyncKey;
import net.zetetic.strip.models.SyncOperation;
import net.zetetic.strip.repositories.Databases;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.repositories.ZeteticSyncRepository;
import net.zetetic.strip.services.sync.codebookcloud.events.SyncServiceEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The error notification of SyncWorker: a sync that fails (here on a changeset another device made
 * with another sync key) tells why in a notification whose tap opens the sync screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncNotificationTest {

    /**
     * Starts the replacement server once for the class, under the SyncPort lock, and points the
     * app at it before any test runs.
     */
    @ClassRule
    public static final CloudTesting.Server cloud = new CloudTesting.Server();

    /**
     * Removing every sticky event keeps a SyncCompleted or error event from this test out of the
     * next test in the same process.
     */
    @After
    public void close() {
        EventBus.getDefault().removeAllStickyEvents();
        Databases.closeAll();
    }

    @Test
    public void aFailedSyncPostsTheErrorNotificationWhichOpensTheSyncScreen() throws Exception {
        // CloudTesting.sync waits for WorkManager to finish the unique work, so WorkManager must
        // be started and the device online first.
        CloudTesting.startWorkManager();
        new LocalSettingsRepository().setAutoSync(false);
        Databases.firstRun();
        // The app's own sync key; the other device's changeset later uses a different, freshly
        // generated key.
        new ZeteticSyncRepository().save(SyncKey.generateNew());
        String email = CloudTesting.createAccount(cloud.server, true);
        // The other device signs in on the app's client and keeps that token, before the app's own
        // sign-in on the next line.
        CloudTesting.OtherDevice other = new CloudTesting.OtherDevice(cloud.server, email);
        CloudTesting.signIn(email);
        NotificationManager notifications = (NotificationManager) CodebookApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(CloudTesting.sync(SyncOperation.Sync));
        assertNull(shadowOf(notifications).getNotification(1025));

        // The other device fetches after csn 1, then uploads its changeset, and the server numbers
        // it 2.
        assertEquals("2", other.push(1, SyncKey.generateNew()));
        assertFalse(CloudTesting.sync(SyncOperation.Sync));
        // The failure comes back through the notification, with no sticky SyncErrorOccurred event
        // left behind.
        assertNull(EventBus.getDefault().getStickyEvent(SyncServiceEvent.SyncErrorOccurred.class));
        Notification error = shadowOf(notifications).getNotification(1025);
        assertEquals("Sync Error", error.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(CodebookApplication.getInstance().getString(R.string.cloud_changeset_invalid),
                error.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(SyncActivity.class.getName(), shadowOf(error.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
