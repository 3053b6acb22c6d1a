package net.zetetic.strip.services.sync.codebookcloud;

import static net.zetetic.strip.controllers.Launcher.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.work.WorkInfo;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.CategoriesActivity;
import net.zetetic.strip.controllers.Launcher;
import net.zetetic.strip.controllers.MainActivity;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.SyncKey;
import net.zetetic.strip.repositories.ZeteticSyncRepository;
import net.zetetic.strip.services.sync.codebookcloud.events.StewardStopServiceEvent;
import net.zetetic.strip.services.sync.codebookcloud.models.SyncServiceStatus;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The sync status (CodebookCloudSyncServiceState's SyncServiceStatus) on the screens: the home
 * icon of MainActivity and the sync row of its side menu. Without a subscription no sync runs and
 * the status says one is needed; once the account is subscribed, the next sync shows as in
 * progress and then as up to date.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncStatusTest {

    @ClassRule
    public static final CloudTesting.Server cloud = new CloudTesting.Server();

    @After
    public void close() {
        EventBus.getDefault().post(new StewardStopServiceEvent());
        cloud.server.onRequest(null);
        Launcher.closeAll();
    }

    @Test
    public void withoutASubscriptionTheScreensSayOneIsNeededAndWithOneTheSyncShowsItsProgress() throws Exception {
        CloudTesting.startWorkManager();
        CategoriesActivity categories = Launcher.firstRun();
        new ZeteticSyncRepository().save(SyncKey.generateNew());
        String email = CloudTesting.createAccount(cloud.server, false);
        List<String> requests = new CopyOnWriteArrayList<>();
        cloud.server.onRequest(requests::add);
        Statuses statuses = new Statuses();
        EventBus.getDefault().register(statuses);

        // The steward reads the mark and asks for the first sync, which the preflight stops.
        ListAdapter menu = menuAdapter(categories);
        CloudTesting.signIn(email);
        await(() -> CloudTesting.work().stream().anyMatch(work -> work.getState() == WorkInfo.State.SUCCEEDED));
        await(() -> statuses.last() != null && statuses.last().isSubscriptionNeeded());
        assertFalse(requests.contains("PUT /storage/codebook"));
        assertEquals(R.drawable.ic_home_warning, homeIcon(categories));
        assertNotSame(menu, menuAdapter(categories));
        assertNotEquals(R.drawable.ic_sync, syncIcon(categories));

        // Subscribed: a change is synced, and the screens follow the sync to its end.
        cloud.server.markSubscribed(email);
        CodebookApplication.getInstance().getCloudAccountService().refreshSubscription();
        CloudTesting.addEntry("Alpha");
        CodebookApplication.getInstance().dataModelUpdated();
        await(() -> requests.contains("PUT /rest/updateRemoteCsn") && statuses.last() != null
                && statuses.last().message().equals(CodebookApplication.getInstance().getString(R.string.sync_codebookcloud_footer_synchronized)));
        assertTrue(statuses.seen.stream().anyMatch(SyncServiceStatus::animated));
        assertEquals(R.drawable.ic_action_home, homeIcon(categories));
        assertEquals(R.drawable.ic_sync, syncIcon(categories));
        EventBus.getDefault().unregister(statuses);
    }

    private static int homeIcon(MainActivity activity) {
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        return shadowOf(bar.getLogo()).getCreatedFromResId();
    }

    private static ListAdapter menuAdapter(MainActivity activity) {
        ListView menu = activity.findViewById(R.id.menu_frame).findViewById(android.R.id.list);
        return menu.getAdapter();
    }

    /** The icon of the side menu's sync row, as the menu's current adapter shows it. */
    private static int syncIcon(MainActivity activity) {
        ListView menu = activity.findViewById(R.id.menu_frame).findViewById(android.R.id.list);
        View icon = menu.getAdapter().getView(5, null, menu).findViewById(R.id.main_menu_item_icon);
        return shadowOf(icon.getBackground()).getCreatedFromResId();
    }

    /** The statuses posted on the event bus. */
    public static class Statuses {
        final List<SyncServiceStatus> seen = new CopyOnWriteArrayList<>();

        @Subscribe(threadMode = ThreadMode.POSTING)
        public void onStatus(SyncServiceStatus status) {
            seen.add(status);
        }

        SyncServiceStatus last() {
            return seen.isEmpty() ? null : seen.get(seen.size() - 1);
        }
    }
}
