package net.zetetic.strip.services.sync.codebookcloud;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.gson.JsonObject;

import net.zetetic.strip.controllers.Launcher;
import net.zetetic.strip.core.ResultStatus;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.migrations.ChangesetsOutputMigrationStore;
import net.zetetic.strip.models.Category;
import net.zetetic.strip.models.Entry;
import net.zetetic.strip.models.SyncKey;
import net.zetetic.strip.models.SyncOperation;
import net.zetetic.strip.repositories.CategoryRepository;
import net.zetetic.strip.repositories.Databases;
import net.zetetic.strip.repositories.DefaultDataStore;
import net.zetetic.strip.repositories.EntryRepository;
import net.zetetic.strip.repositories.ZeteticSyncRepository;
import net.zetetic.strip.services.sync.SyncPort;
import net.zetetic.strip.services.sync.codebookcloud.events.PerformSyncEvent;
import net.zetetic.strip.services.sync.codebookcloud.events.SyncServiceEvent;
import net.zetetic.strip.services.sync.codebookcloud.models.AuthenticationStatus;
import net.zetetic.strip.services.sync.codebookcloud.models.CreateAccountRequest;

import org.greenrobot.eventbus.EventBus;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import cloudserver.CloudServer;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Shared steps of the cloud sync tests: the replacement server the app is pointed at, the device
 * online with WorkManager started, an account, entries, a sync run as the app schedules it, and
 * devices taking turns in the one app.
 */
public final class CloudTesting {
    static final String PASSWORD = "correct horse battery staple";

    private CloudTesting() {
    }

    /**
     * A test class's replacement server, with the app pointed at it before the Application builds
     * its client. The class first takes the SyncPort lock: a sign-in's code comes back on
     * 127.0.0.1:57419. {@code @ClassRule public static final CloudTesting.Server cloud = new CloudTesting.Server();}
     */
    public static final class Server implements TestRule {
        public CloudServer server;

        @Override
        public Statement apply(Statement base, Description description) {
            return SyncPort.lock().apply(new Statement() {
                @Override
                public void evaluate() throws Throwable {
                    server = new CloudServer(0).start();
                    System.setProperty("strip.cloud.server", server.getAddress());
                    try {
                        base.evaluate();
                    } finally {
                        System.clearProperty("strip.cloud.server");
                        server.stop();
                    }
                }
            }, description);
        }
    }

    /**
     * The device online (connected and validated, what WorkManager's network constraint reads),
     * and WorkManager started through the provider the manifest declares, as Android starts it
     * before the Application; Robolectric creates no manifest provider by itself.
     */
    static void startWorkManager() {
        Context context = CodebookApplication.getInstance();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        Robolectric.setupContentProvider(InitializationProvider.class, context.getPackageName() + ".androidx-startup");
    }

    /** A new account; only test code can give it a subscription. The app holds no user yet. */
    public static String createAccount(CloudServer server, boolean subscribed) {
        String email = UUID.randomUUID() + "@example.org";
        CodebookCloudClient client = CodebookApplication.getInstance().getCodebookCloudClient();
        client.clearCachedUser();
        if (client.createAccount(new CreateAccountRequest(email, PASSWORD, "Ada", "Lovelace")).getStatus() != ResultStatus.Success) {
            throw new AssertionError("account not created");
        }
        if (subscribed) {
            server.markSubscribed(email);
        }
        return email;
    }

    /**
     * The sign-in's code comes back on the fixed port 127.0.0.1:57419, which another test process
     * signing in at the same moment may hold: a failed sign-in is tried again a few times.
     */
    public static void signIn(String email) throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            if (CodebookApplication.getInstance().getCloudAccountService().loginWithCredentials(email, PASSWORD).getStatus() == ResultStatus.Success) {
                return;
            }
            Thread.sleep(500);
        }
        throw new AssertionError("sign-in failed");
    }

    static void addEntry(String name) {
        Category category = new CategoryRepository().findAll().get(0);
        new EntryRepository().save(new Entry(null, category.getId(), name, Entry.Images.DefaultEntryImage, null));
    }

    static boolean hasEntry(String name) {
        return new EntryRepository().findByName(name).isPresent();
    }

    static long highWaterMark() {
        return CodebookApplication.getInstance().getCodebookCloudClient().getRemoteHighWaterMark().getValue().highWaterMark;
    }

    /**
     * Asks for the operation as the app does (PerformSyncEvent, which RequestSyncMonitor turns
     * into the unique SyncWorker work) and waits until WorkManager has run it; true when the sync
     * it ran completed successfully.
     */
    static boolean sync(SyncOperation operation) throws Exception {
        EventBus.getDefault().removeStickyEvent(SyncServiceEvent.SyncCompleted.class);
        Set<WorkInfo> before = new HashSet<>(work());
        EventBus.getDefault().post(new PerformSyncEvent(operation));
        Launcher.await(() -> work().stream().anyMatch(info -> !before.contains(info) && info.getState().isFinished()));
        SyncServiceEvent.SyncCompleted completed = EventBus.getDefault().getStickyEvent(SyncServiceEvent.SyncCompleted.class);
        return completed != null && completed.successfulSync();
    }

    /** The SyncWorker work of the app's unique name, "performSync". */
    static List<WorkInfo> work() {
        try {
            return WorkManager.getInstance(CodebookApplication.getInstance()).getWorkInfosForUniqueWork("performSync").get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Another device of the account, outside this app: its own sign-in (authorization), and an
     * upload of an empty changeset file made with the given key (as the app makes its output
     * file) once it has fetched up to the given csn.
     */
    static final class OtherDevice {
        private final CloudServer server;
        private final String accessToken;

        /** Signs in on the app's client and keeps that sign-in's token, as the other device's. */
        OtherDevice(CloudServer server, String email) throws InterruptedException {
            this.server = server;
            CodebookCloudClient client = CodebookApplication.getInstance().getCodebookCloudClient();
            for (int i = 0; i < 20 && client.authenticateWithLoginCredentials(email, PASSWORD).getAuthenticationStatus() != AuthenticationStatus.Authenticated; i++) {
                Thread.sleep(500);
            }
            this.accessToken = client.credentials.getAccessToken();
        }

        /** The csn the server gave the upload, or the HTTP status when it refused it. */
        String push(long fetchedUpTo, SyncKey key) throws Exception {
            File file = File.createTempFile("changeset", ".db");
            file.delete();
            new DefaultDataStore(file.getAbsolutePath(), key.getBlobLiteralSyncKey(), new ChangesetsOutputMigrationStore()).close();
            JsonObject chunk = new JsonObject();
            chunk.addProperty("change", Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())));
            chunk.addProperty("change_size", chunk.get("change").getAsString().length());
            chunk.addProperty("schema_version", 31);
            chunk.addProperty("client", "other");
            chunk.addProperty("part", 0);
            chunk.addProperty("total_parts", 1);
            chunk.addProperty("transaction_id", UUID.randomUUID().toString());
            OkHttpClient http = new OkHttpClient();
            Request fetch = new Request.Builder().url(server.getAddress() + "/storage/codebook/nextChangeset/" + fetchedUpTo)
                    .header("Authorization", "Bearer " + accessToken).build();
            try (Response ignored = http.newCall(fetch).execute()) {
                // nothing after fetchedUpTo: the device has all there is
            }
            Request upload = new Request.Builder().url(server.getAddress() + "/storage/codebook")
                    .header("Authorization", "Bearer " + accessToken)
                    .put(RequestBody.create(chunk.toString(), MediaType.get("application/json"))).build();
            try (Response response = http.newCall(upload).execute()) {
                return response.code() == 200 ? response.body().string() : "HTTP " + response.code();
            }
        }
    }

    /**
     * Devices taking turns in the one app (Databases.Devices), each turn unlocked and signed in to
     * the account, which gives each turn a sign-in of its own. The devices share the settings (the
     * account's sign-in, the sync mode).
     */
    static final class Devices {
        private final Databases.Devices folders;
        private final String email;
        private final SyncKey syncKey;

        Devices(File parked, String email, SyncKey syncKey) {
            this.folders = new Databases.Devices(parked);
            this.email = email;
            this.syncKey = syncKey;
        }

        /** Runs the named device; a new one starts with a first run and the account's sync key. */
        void switchTo(String device) throws InterruptedException {
            if (folders.switchTo(device)) {
                new ZeteticSyncRepository().save(syncKey);
            } else {
                CodebookApplication.getInstance().setupApplicationContext();
            }
            signIn(email);
        }
    }
}
