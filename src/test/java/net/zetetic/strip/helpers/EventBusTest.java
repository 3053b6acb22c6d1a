package net.zetetic.strip.helpers;

import static org.junit.Assert.assertEquals;

import net.zetetic.strip.R;
import net.zetetic.strip.models.SyncKey;
import net.zetetic.strip.services.sync.codebookcloud.models.SyncServiceStatus;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The application posts the sync key state, the cloud sync state it registered at start receives
 * it and posts the status that the screens subscribe to: all on the one default bus.
 */
@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    @Test
    public void syncKeyEventReachesTheSyncStateAndItsStatusReachesTheScreens() {
        CodebookApplication application = CodebookApplication.getInstance();

        application.setSyncKey(null);
        assertEquals(application.getString(R.string.sync_codebookcloud_status_sync_key_unavailable),
                EventBus.getDefault().getStickyEvent(SyncServiceStatus.class).message());

        application.setSyncKey(SyncKey.generateNew());
        assertEquals(application.getString(R.string.codebook_settings_authenticate_text),
                EventBus.getDefault().getStickyEvent(SyncServiceStatus.class).message());
    }
}
