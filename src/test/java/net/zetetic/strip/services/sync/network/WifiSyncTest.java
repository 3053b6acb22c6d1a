/*
 * Builds the Wi-Fi sync evaluator through SyncServiceFactory and runs it against a WifiPeer
 * serving a temporary folder, checking result codes, the categories that reach each device and the
 * listener's errors. A test first calls newDevice (folders, password, sync key, host name), then
 * sync builds and runs one Sync operation. setAside closes the database and moves the databases
 * folder out, so the next newDevice starts empty; resume moves it back and unlocks it. The NSD
 * tests run the build on a background thread, while the test thread answers the listeners that the
 * factory registers with ShadowNsdManager.
 */
package net.zetetic.strip.services.sync.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.google.common.base.Optional;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.zetetic.strip.core.DefaultCancellationService;
import net.zetetic.strip.core.Either;
import net.zetetic.strip.core.Error;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.SyncConfiguration;
import net.zetetic.strip.models.SyncKey;
import net.zetetic.strip.models.SyncModeType;
import net.zetetic.strip.models.SyncOperation;
import net.zetetic.strip.repositories.Databases;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.repositories.SchemaManager;
import net.zetetic.strip.repositories.ZeteticSyncRepository;
import net.zetetic.strip.services.DefaultAuthenticationService;
import net.zetetic.strip.services.sync.SessionSyncResultCode;
import net.zetetic.strip.services.sync.SyncServiceFactory;
import net.zetetic.strip.services.sync.core.SessionSyncEvaluator;
import net.zetetic.strip.views.listeners.TaskListener;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNsdManager;

import wifipeer.WifiPeer;

/**
 * Wi-Fi sync as the sync screen runs it (SyncServiceFactory for the Wi-Fi mode) against the
 * replacement desktop peer (stubs/wifipeer) on 127.0.0.1:57419. A device is the app's databases
 * folder, which holds everything the app keeps for it (strip.db, the sync folders, the key checks
 * of the database stand-in): a device is set aside by closing its database and moving that folder
 * away, and the next one starts with none, as a fresh install does.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiSyncTest {
    @Rule
    public final TemporaryFolder temporary = new TemporaryFolder();
    /**
     * Set only by tests that start a peer; the NSD failure tests leave it null, which is why stop
     * checks it.
     */
    private WifiPeer peer;

    @After
    public void stop() throws Exception {
        // The database is closed after every test, whether or not a peer was started.
        closeDatabase();
        if (peer != null) {
            peer.stop();
        }
    }

    @Test
    public void twoDevicesWithTheSameSyncKeyExchangeTheirChangesThroughThePeer() throws Exception {
        SyncKey key = SyncKey.generateNew();
        // The peer gets the device's own key string, so the handshake matches; both use
        // WifiPeer.DEFAULT_PORT.
        peer = new WifiPeer(temporary.newFolder("peer"), key.toString(), WifiPeer.DEFAULT_PORT).start();

        newDevice("first device's password", key);
        Databases.addCategory("Added on the first device");
        // The first device uploads its category; the second run must download it and upload its
        // own, and the resumed first device must then find the second's.
        assertEquals(SessionSyncResultCode.Success, sync(new Listener()));
        File first = setAside("first");

        newDevice("second device's password", key);
        Databases.addCategory("Added on the second device");
        assertEquals(SessionSyncResultCode.Success, sync(new Listener()));
        assertTrue(Databases.hasCategory("Added on the first device"));
        setAside("second");

        // Resumed under the same password the first newDevice set, since the moved-back database
        // was created with it.
        resume(first, "first device's password");
        assertEquals(SessionSyncResultCode.Success, sync(new Listener()));
        assertTrue(Databases.hasCategory("Added on the second device"));
    }

    @Test
    public void aWrongSyncKeyFailsTheHandshakeAndUploadsNothing() throws Exception {
        File shared = temporary.newFolder("peer");
        // The peer's key and the device's key come from two separate generateNew calls, and the
        // test relies on their being different.
        peer = new WifiPeer(shared, SyncKey.generateNew().toString(), WifiPeer.DEFAULT_PORT).start();
        newDevice("password", SyncKey.generateNew());
        Databases.addCategory("Not for that peer");

        Listener listener = new Listener();
        assertEquals(SessionSyncResultCode.AuthenticationError, sync(listener));
        assertEquals(Collections.singletonList("The sync keys do not match."), listener.errors);
        // Only the metadata file is in the peer's folder afterwards, so no changeset from this
        // device reached it.
        assertArrayEquals(new String[] { "codebook-metadata.db" }, shared.list());
    }

    /**
     * A host name no DNS knows is looked up through NSD (_codebook._tcp.), here the shadow of
     * Android's NsdManager, which the test answers as the network would.
     */
    @Test
    public void aServiceNameIsFoundThroughNsd() throws Exception {
        SyncKey key = SyncKey.generateNew();
        peer = new WifiPeer(temporary.newFolder("peer"), key.toString(), WifiPeer.DEFAULT_PORT).start();
        newDevice("password", key);
        new LocalSettingsRepository().setWifiServiceName("wifipeer-desktop");

        ExecutorService background = Executors.newSingleThreadExecutor();
        // The build waits on NSD, so it runs on its own thread while this thread plays the
        // network.
        Future<SessionSyncResultCode> run = background.submit(() -> sync(new Listener()));
        ShadowNsdManager nsd = shadowOf((NsdManager) CodebookApplication.getInstance().getSystemService(Context.NSD_SERVICE));
        // Polls until the factory has registered a discovery listener for the type; if the run
        // finishes first, the assertion fails the test instead of leaving it looping.
        while (nsd.getDiscoveryListeners("_codebook._tcp.") == null) {
            assertFalse("the build ended before discovery", run.isDone());
            Thread.sleep(10);
        }
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName("wifipeer-desktop");
        service.setServiceType("_codebook._tcp.");
        nsd.getDiscoveryListeners("_codebook._tcp.").get(0).onServiceFound(service);
        // The host is set only after onServiceFound, so the resolve step is what supplies the
        // address.
        service.setHost(InetAddress.getByName("127.0.0.1"));
        nsd.getResolveListeners(service).get(0).onServiceResolved(service);

        assertEquals(SessionSyncResultCode.Success, run.get());
        background.shutdown();
        // The resolved address stays in the app's NSD registry under the service name.
        assertEquals("127.0.0.1", CodebookApplication.getInstance().getNsdRegistry().getHostAddress("wifipeer-desktop"));
    }

    /** NSD discovery that fails to start ends the lookup with an error instead of leaving it waiting. */
    @Test
    public void aFailureToStartNsdDiscoveryEndsTheLookupWithAnError() throws Exception {
        newDevice("password", SyncKey.generateNew());
        new LocalSettingsRepository().setWifiServiceName("wifipeer-desktop");

        ExecutorService background = Executors.newSingleThreadExecutor();
        try {
            // Builds through the factory directly rather than through sync, because sync asserts
            // that the build succeeds and here an error is expected.
            Future<Either<Error, SessionSyncEvaluator>> build = background.submit(() -> new SyncServiceFactory(null).buildSyncEvaluator(
                    SyncModeType.WIFI, new SyncConfiguration(SyncOperation.Sync, Optional.absent()), new Listener(), new DefaultCancellationService()));
            ShadowNsdManager nsd = shadowOf((NsdManager) CodebookApplication.getInstance().getSystemService(Context.NSD_SERVICE));
            while (nsd.getDiscoveryListeners("_codebook._tcp.") == null) {
                assertFalse("the build ended before discovery", build.isDone());
                Thread.sleep(10);
            }
            // Reports that discovery could not start; the build must then return its error within
            // the ten seconds allowed below.
            nsd.getDiscoveryListeners("_codebook._tcp.").get(0).onStartDiscoveryFailed("_codebook._tcp.", NsdManager.FAILURE_INTERNAL_ERROR);

            Either<Error, SessionSyncEvaluator> built = build.get(10, TimeUnit.SECONDS);
            assertTrue(built.errorExists());
            assertEquals("Failed to lookup host address from service name", built.getError().getMessage());
        } finally {
            // shutdownNow interrupts the worker if it is still waiting, so a lookup that never
            // ends does not outlive the test.
            background.shutdownNow();
        }
    }

    /** A service that NSD never finds ends the lookup with an error instead of leaving it waiting. */
    @Test
    public void aServiceThatNsdNeverFindsEndsTheLookupWithAnError() throws Exception {
        newDevice("password", SyncKey.generateNew());
        new LocalSettingsRepository().setWifiServiceName("wifipeer-desktop");

        ExecutorService background = Executors.newSingleThreadExecutor();
        try {
            Future<Either<Error, SessionSyncEvaluator>> build = background.submit(() -> new SyncServiceFactory(null).buildSyncEvaluator(
                    SyncModeType.WIFI, new SyncConfiguration(SyncOperation.Sync, Optional.absent()), new Listener(), new DefaultCancellationService()));

            // No listener is ever answered here; the sixty seconds only bound the wait, so the
            // error has to come from the lookup giving up by itself.
            Either<Error, SessionSyncEvaluator> built = build.get(60, TimeUnit.SECONDS);
            assertTrue(built.errorExists());
            assertEquals("Failed to lookup host address from service name", built.getError().getMessage());
        } finally {
            background.shutdownNow();
        }
    }

    /** A new database under a password, the sync key entered, and the peer's host set. */
    private static void newDevice(String password, SyncKey key) {
        CodebookApplication application = CodebookApplication.getInstance();
        application.createSyncDirectories();
        application.createBackupDirectory();
        assertTrue(new DefaultAuthenticationService().setPassword(password));
        new ZeteticSyncRepository().save(key);
        // A literal address as the service name, where the peer listens; the NSD test shows a name
        // that no DNS knows is the case that goes through NSD instead.
        new LocalSettingsRepository().setWifiServiceName("127.0.0.1");
    }

    private File setAside(String name) {
        // The database is closed before its folder is moved, so nothing still holds the moved
        // files.
        closeDatabase();
        File saved = new File(temporary.getRoot(), name);
        // renameTo reports failure by returning false, hence the assertion.
        assertTrue(Databases.databases().renameTo(saved));
        return saved;
    }

    private static void resume(File saved, String password) {
        assertTrue(saved.renameTo(Databases.databases()));
        CodebookApplication.getInstance().createSyncDirectories();
        assertTrue(new DefaultAuthenticationService().authenticate(password));
    }

    /** As DefaultDataStore.close does. */
    private static void closeDatabase() {
        // The instance is removed from SchemaManager before it is closed, so the next device's
        // calls get a new manager rather than the closed one.
        SchemaManager manager = SchemaManager.getInstance();
        SchemaManager.removeInstance(manager);
        manager.close();
    }

    private static SessionSyncResultCode sync(Listener listener) {
        // The app's current operation is set to Sync, the same operation the configuration below
        // passes to the factory.
        CodebookApplication.getInstance().setCurrentSyncOperation(SyncOperation.Sync);
        Either<Error, SessionSyncEvaluator> built = new SyncServiceFactory(null).buildSyncEvaluator(SyncModeType.WIFI,
                new SyncConfiguration(SyncOperation.Sync, Optional.absent()), listener, new DefaultCancellationService());
        // The assertion message is the build's own error text, so a failed build shows why it
        // failed.
        assertFalse(built.errorExists() ? built.getError().getMessage() : "", built.errorExists());
        // run performs the whole session on this thread and returns its result code.
        return built.getValue().run();
    }

    /**
     * Records only the error texts, in order; the wrong-key test compares them, and every other
     * callback is ignored.
     */
    private static class Listener implements TaskListener {
        final List<String> errors = new ArrayList<>();

        @Override
        public void taskStarted() {
        }

        @Override
        public void taskProgressUpdate(String title, String text) {
        }

        @Override
        public void taskCancelled(String title, String text) {
        }

        @Override
        public void taskCancelling(String title) {
        }

        @Override
        public void taskCompleted(String title, String text) {
        }

        @Override
        public void taskErrorOccurred(String title, String text) {
            errors.add(text);
        }
    }
}
