package net.zetetic.strip.services.sync.drive;

import static org.robolectric.Shadows.shadowOf;

import driveserver.DriveServer;
import googlesignin.AccountChooserActivity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.SyncActivity;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.SyncModeType;
import net.zetetic.strip.repositories.DefaultDataStore;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.repositories.SchemaManager;
import net.zetetic.strip.services.DefaultAuthenticationService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the Google Drive tests: the replacement Drive server the app is pointed at, the
 * device's Google accounts, the sync screen, and devices taking turns in the one app.
 */
final class DriveTesting {
    static final String PASSWORD = "correct horse battery";
    static final String ADA = "ada@example.org";
    static final String GRACE = "grace@example.org";

    private DriveTesting() {
    }

    /** A Drive server over a new folder, with the app pointed at it. */
    static DriveServer startServer(File folder) throws Exception {
        DriveServer server = new DriveServer(0, folder).start();
        System.setProperty("strip.drive.rootUrl", server.getRootUrl());
        return server;
    }

    static void stopServer(DriveServer server) {
        System.clearProperty("strip.drive.rootUrl");
        server.stop();
    }

    /** A Google account on the device, as the account settings add it. */
    static Account addGoogleAccount(String name) {
        Account account = new Account(name, "com.google");
        shadowOf(AccountManager.get(CodebookApplication.getInstance())).addAccount(account);
        return account;
    }

    /**
     * Closes the pooled connection to strip.db, as a restart of the process does. The pool is
     * static and so outlives the Application of one test under Robolectric.
     */
    static void closeDatabase() {
        SchemaManager manager = SchemaManager.getInstance();
        manager.close();
        SchemaManager.removeInstance(manager);
    }

    /** First run as the login screen does it: the password set, then the schema checked. */
    static void firstRun() {
        closeDatabase();
        if (!new DefaultAuthenticationService().setPassword(PASSWORD) || !new DefaultDataStore().verifyApplicationSchemaApplied()) {
            throw new AssertionError("first run failed");
        }
    }

    /** The sync screen in Google Drive mode. */
    static SyncActivity openSyncScreen() {
        new LocalSettingsRepository().setSyncModeType(SyncModeType.GoogleDrive);
        return Robolectric.buildActivity(SyncActivity.class).setup().get();
    }

    /** Taps the account row, the second of the sync screen's list (service, account). */
    static void tapAccountRow(SyncActivity activity) {
        ListView list = activity.findViewById(R.id.sync_settings_list);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
    }

    /**
     * Answers the account picker the app started: the stand-in chooser gets the app's intent, the
     * named account is tapped, and its result goes back to the app.
     */
    static void pickAccount(SyncActivity activity, String name) {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        if (!"com.google.android.gms.common.account.CHOOSE_ACCOUNT".equals(chooser.intent.getAction())) {
            throw new AssertionError("not the account picker: " + chooser.intent);
        }
        AccountChooserActivity picker = Robolectric.buildActivity(AccountChooserActivity.class, new Intent(chooser.intent)).setup().get();
        ListView accounts = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        for (int position = 0; position < accounts.getAdapter().getCount(); position++) {
            if (name.equals(accounts.getAdapter().getItem(position))) {
                accounts.performItemClick(null, position, position);
            }
        }
        shadowOf(activity).receiveResult(chooser.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Devices as app data folders. Under Robolectric one process runs one app, so the devices take
     * turns in it: a switch closes the database as a restart does, parks the running device's
     * databases folder (strip.db with the sync key and the sync bookkeeping, and the sync working
     * folders beside it) and puts the other device's folder in its place, then signs in again.
     * The devices share the settings (the same Google account, the Drive sync mode).
     */
    static final class Devices {
        private final File parked;
        private String running;

        Devices(File parked) {
            this.parked = parked;
        }

        /** Runs the named device; a new one starts with an empty folder and a first run. */
        void switchTo(String device) {
            CodebookApplication application = CodebookApplication.getInstance();
            closeDatabase();
            File live = application.getDatabasePath(CodebookApplication.DATABASE_NAME).getParentFile();
            File folder = new File(parked, device);
            boolean known = folder.exists();
            // The first device keeps the folder the app started with.
            if (running != null && (!live.renameTo(new File(parked, running)) || !(known ? folder.renameTo(live) : live.mkdirs()))) {
                throw new AssertionError("cannot switch from " + running + " to " + device);
            }
            running = device;
            application.setSyncKey(null);
            application.createBackupDirectory();
            application.createSyncDirectories();
            if (!known) {
                firstRun();
            } else if (!new DefaultAuthenticationService().authenticate(PASSWORD) || !new DefaultDataStore().verifyApplicationSchemaApplied()) {
                throw new AssertionError("sign-in failed on " + device);
            }
        }
    }
}
