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
import net.zetetic.strip.repositories.LocalSettingsRepository;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/**
 * Shared steps of the Google Drive tests: the replacement Drive server the app is pointed at, the
 * device's Google accounts, and the sync screen.
 */
final class DriveTesting {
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
}
