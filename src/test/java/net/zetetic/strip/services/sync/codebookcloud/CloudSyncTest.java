package net.zetetic.strip.services.sync.codebookcloud;

import static net.zetetic.strip.services.sync.codebookcloud.CloudTesting.addEntry;
import static net.zetetic.strip.services.sync.codebookcloud.CloudTesting.createAccount;
import static net.zetetic.strip.services.sync.codebookcloud.CloudTesting.hasEntry;
import static net.zetetic.strip.services.sync.codebookcloud.CloudTesting.highWaterMark;
import static net.zetetic.strip.services.sync.codebookcloud.CloudTesting.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Optional;

import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.migrations.ApplicationMigrationStore;
import net.zetetic.strip.models.SyncConfiguration;
import net.zetetic.strip.models.SyncKey;
import net.zetetic.strip.models.SyncOperation;
import net.zetetic.strip.repositories.Databases;
import net.zetetic.strip.repositories.DefaultDataStore;
import net.zetetic.strip.repositories.EntryRepository;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.repositories.ZeteticSyncRepository;
import net.zetetic.strip.services.sync.codebookcloud.events.SyncServiceEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * CodebookCloudSyncService.requestSync, run as SyncWorker runs it, against the replacement server:
 * two devices of one account exchanging changes, overwrite and restore, the re-sync after a 409,
 * and the preflight rules that stop a sync before it reaches the storage.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

    @ClassRule
    public static final CloudTesting.Server cloud = new CloudTesting.Server();

    @Rule
    public final TemporaryFolder temporary = new TemporaryFolder();

    private final SyncKey syncKey = SyncKey.generateNew();
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @Before
    public void quietSteward() {
        // The sync runs here only when the test asks: the steward's automatic sync is off.
        new LocalSettingsRepository().setAutoSync(false);
        cloud.server.onRequest(requests::add);
    }

    @After
    public void close() {
        cloud.server.onRequest(null);
        EventBus.getDefault().removeAllStickyEvents();
        Databases.closeAll();
    }

    @Test
    public void changesTravelBetweenTwoDevicesThatBothHadDataBeforeTheirFirstSync() throws Exception {
        CloudTesting.Devices devices = new CloudTesting.Devices(temporary.newFolder("devices"), createAccount(cloud.server, true), syncKey);
        devices.switchTo("phone");
        addEntry("Alpha");
        assertTrue(requestSync(SyncOperation.Sync));
        assertEquals(1, highWaterMark());

        devices.switchTo("tablet");
        addEntry("Beta");
        assertTrue(requestSync(SyncOperation.Sync));
        assertTrue(hasEntry("Alpha"));
        assertEquals(2, highWaterMark());

        devices.switchTo("phone");
        assertTrue(requestSync(SyncOperation.Sync));
        assertTrue(hasEntry("Beta"));
        // Nothing new on either side: the next sync stops before any changeset moves.
        requests.clear();
        assertFalse(requestSync(SyncOperation.Sync));
        assertEquals(List.of("HEAD /storage/codebook"), requests);
    }

    @Test
    public void anOverwriteReplacesTheOtherDevicesDataAndARestoreTakesTheCloudsBack() throws Exception {
        CloudTesting.Devices devices = new CloudTesting.Devices(temporary.newFolder("devices"), createAccount(cloud.server, true), syncKey);
        devices.switchTo("phone");
        addEntry("Alpha");
        assertTrue(requestSync(SyncOperation.Sync));
        devices.switchTo("tablet");
        assertTrue(requestSync(SyncOperation.Sync));
        addEntry("Beta");

        devices.switchTo("phone");
        new EntryRepository().delete(new EntryRepository().findByName("Alpha").get());
        addEntry("Gamma");
        assertTrue(requestSync(SyncOperation.Overwrite));
        long overwrite = highWaterMark();

        // The tablet's next sync starts with the overwrite: its own unsent entry goes, and is not
        // sent on either.
        devices.switchTo("tablet");
        assertTrue(requestSync(SyncOperation.Sync));
        assertTrue(hasEntry("Gamma"));
        assertFalse(hasEntry("Alpha"));
        assertFalse(hasEntry("Beta"));
        assertEquals(overwrite, highWaterMark());

        // A restore drops what the device has and takes the cloud's copy again, sending nothing.
        new EntryRepository().delete(new EntryRepository().findByName("Gamma").get());
        assertTrue(requestSync(SyncOperation.Restore));
        assertTrue(hasEntry("Gamma"));
        assertEquals(overwrite, highWaterMark());
    }

    @Test
    public void aConflictOnUploadLeadsToAFetchAndAnotherUpload() throws Exception {
        String email = createAccount(cloud.server, true);
        CloudTesting.OtherDevice other = new CloudTesting.OtherDevice(cloud.server, email);
        CloudTesting.Devices devices = new CloudTesting.Devices(temporary.newFolder("devices"), email, syncKey);
        devices.switchTo("phone");
        assertTrue(requestSync(SyncOperation.Sync));
        assertEquals(1, highWaterMark());

        // Another device's changeset lands between this device's look at the mark and its upload.
        addEntry("Alpha");
        List<String> pushed = new CopyOnWriteArrayList<>();
        AtomicBoolean once = new AtomicBoolean();
        cloud.server.onRequest(request -> {
            if (request.equals("PUT /storage/codebook") && once.compareAndSet(false, true)) {
                try {
                    pushed.add(other.push(1, syncKey));
                } catch (Exception e) {
                    pushed.add(e.toString());
                }
            }
            requests.add(request);
        });
        requests.clear();
        assertTrue(requestSync(SyncOperation.Sync));
        assertEquals(List.of("2"), pushed);
        // After the other device's fetch and upload, this one's upload is refused twice while the
        // other changeset is unfetched (the re-run the 409 starts has nothing newer to fetch by
        // its mark), then the sync that the next mark starts fetches it and sends csn 3.
        assertEquals(List.of("HEAD /storage/codebook",
                "GET /storage/codebook/nextChangeset/1", "PUT /storage/codebook",
                "PUT /storage/codebook", "PUT /storage/codebook",
                "HEAD /storage/codebook", "GET /storage/codebook/partCount/1", "GET /storage/codebook/nextChangeset/1",
                "GET /storage/codebook/nextChangeset/2/0", "HEAD /storage/codebook",
                "PUT /storage/codebook", "HEAD /storage/codebook", "PUT /rest/updateRemoteCsn"), requests);
        assertEquals(3, highWaterMark());
        assertEquals(Long.valueOf(3), cloud.server.getRemoteCsn(CodebookApplication.getInstance().getCodebookCloudClient().getAuthorizationId()));
    }

    @Test
    public void preflightStopsASyncBeforeTheStorageWithoutSubscriptionSyncKeyOrSignIn() throws Exception {
        CodebookApplication application = CodebookApplication.getInstance();
        CodebookCloudAccountService accountService = application.getCloudAccountService();
        Databases.firstRun();
        new ZeteticSyncRepository().save(syncKey);
        String email = createAccount(cloud.server, false);
        signIn(email);
        addEntry("Alpha");
        requests.clear();
        assertFalse(requestSync(SyncOperation.Sync));
        assertEquals(List.of(), requests);

        // A subscription-status call that fails does not stop the sync.
        cloud.server.markSubscribed(email);
        cloud.server.onRequest(request -> {
            if (request.equals("GET /subscriptionStatus")) {
                throw new IllegalStateException("the cloud.server fails");
            }
        });
        accountService.refreshSubscription();
        cloud.server.onRequest(requests::add);
        assertTrue(requestSync(SyncOperation.Sync));

        // Subscribed, but without the sync key, then signed out.
        accountService.refreshSubscription();
        application.setSyncKey(null);
        requests.clear();
        assertFalse(requestSync(SyncOperation.Sync));
        application.setupApplicationContext();
        application.getCodebookCloudClient().unlink();
        requests.remove("POST /oauth2/revoke");
        assertFalse(requestSync(SyncOperation.Sync));
        assertEquals(List.of(), requests);

        signIn(email);
        addEntry("Beta");
        assertTrue(requestSync(SyncOperation.Sync));
    }

    /** As SyncWorker runs it: the service on the unlocked database; true when it completed. */
    private static boolean requestSync(SyncOperation operation) {
        CodebookApplication application = CodebookApplication.getInstance();
        EventBus.getDefault().removeStickyEvent(SyncServiceEvent.SyncCompleted.class);
        DefaultDataStore store = new DefaultDataStore(application.getCodebookApplicationDatabasePath().getAbsolutePath(),
                application.getCachedPassword(), new ApplicationMigrationStore(false));
        try (CodebookCloudSyncService service = new CodebookCloudSyncService(store)) {
            service.requestSync(new SyncConfiguration(operation, Optional.absent()));
        }
        return EventBus.getDefault().getStickyEvent(SyncServiceEvent.SyncCompleted.class).successfulSync();
    }
}
