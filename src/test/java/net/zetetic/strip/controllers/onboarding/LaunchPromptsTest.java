/*
 * Drives the app through repeated logins in Robolectric to check the prompts the categories screen
 * queues after a login: a cloud pitch, a notification permission request, release notes, a backup
 * warning, backup key options, a remote message and a review request. A local message server hands
 * out a JSON file the tests rewrite, and the app is pointed at it through a system property set
 * for the whole class. Between logins the tests change stored settings and reset flags by
 * reflection to act as a fresh process. They then assert each prompt in a fixed order, what each
 * one leaves stored, and that none comes back on the next start.
 */
package net.zetetic.strip.controllers.onboarding;

import static net.zetetic.strip.controllers.onboarding.Onboarding.await;
import static net.zetetic.strip.controllers.onboarding.Onboarding.awaitDialog;
import static net.zetetic.strip.controllers.onboarding.Onboarding.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;

import messageserver.MessageServer;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.CategoriesActivity;
import net.zetetic.strip.controllers.Launcher;
import net.zetetic.strip.controllers.LoginActivity;
import net.zetetic.strip.controllers.fragments.CategoriesList;
import net.zetetic.strip.controllers.fragments.ChangePasswordEditor;
import net.zetetic.strip.controllers.fragments.UpdatesScreen;
import net.zetetic.strip.controllers.fragments.onboarding.BackupSyncKeyOptionsScreen;
import net.zetetic.strip.controllers.fragments.onboarding.CloudUpgradePitchScreen;
import net.zetetic.strip.controllers.fragments.onboarding.NotificationPermissionScreen;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.DateFormatter;
import net.zetetic.strip.repositories.LocalSettingsRepository;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The prompts queued on the categories list at start: each shows once when its condition holds,
 * and the queue goes on to the next when it is done with.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchPromptsTest {

    /**
     * Shared by every test in the class: started once before them and stopped once after them.
     */
    private static MessageServer server;
    /**
     * Temporary file the server hands out; serve rewrites it, so a later fetch sees a different
     * message date.
     */
    private static File message;

    private final CodebookApplication application = CodebookApplication.getInstance();
    /**
     * Used to set up each prompt's condition before a login and to read back what a prompt stored.
     */
    private final LocalSettingsRepository settings = new LocalSettingsRepository();

    @BeforeClass
    public static void serveMessage() throws Exception {
        message = File.createTempFile("latest", ".json");
        message.deleteOnExit();
        // serve rewrites the file after this start without restarting the server, so the tests
        // rely on each request reading the file as it stands at that moment.
        server = new MessageServer(0, message).start();
        // The app finds the server through this property, which stopServer clears once every test
        // has run.
        System.setProperty("strip.remoteMessage.url", server.getUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("strip.remoteMessage.url");
        server.stop();
    }

    /** The message file the server hands out from now on. */
    private static void serve(long date) throws Exception {
        // The date field is the value compared with getLastRemoteMessageDate. The first start
        // stores now minus 60,000 ms as seen, and the later serve of now is newer, so that message
        // counts as not yet shown.
        Files.write(message.toPath(), ("{\"date\": " + date + ", \"platforms\": [\"ios\", \"android\"],"
                + " \"title\": {\"en\": \"Scheduled maintenance\"}, \"message\": {\"en\": \"Sync pauses tonight.\"}}").getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void close() {
        // Closes every launched activity after each test, so one test's screens do not carry into
        // the next.
        Launcher.closeAll();
    }

    /**
     * One long sequence because the prompts share one queue: each prompt must be dealt with before
     * the next appears, and the final start checks that what the earlier steps stored keeps them
     * all hidden.
     */
    @Test
    public void eachPromptShowsOnceWhenItsConditionHoldsAndTheQueueGoesOn() throws Exception {
        // The first run puts the cloud pitch off for a week, and takes the message of the day as
        // shown without showing it.
        long firstMessage = System.currentTimeMillis() - 60_000;
        serve(firstMessage);
        Launcher.firstRun();
        // Allows one minute for the time between the first run storing the reminder and this
        // check.
        assertTrue(settings.getCodebookCloudPitchReminder().isAfter(DateTime.now().plusDays(7).minusMinutes(1)));
        assertEquals(firstMessage, settings.getLastRemoteMessageDate());
        Launcher.closeAll();

        // A later start (a process of its own), with each prompt's condition met.
        ReflectionHelpers.setField(application, "firstTimeRun", false);
        // The flag is static, so it outlives the closed activities; it is reset so the list checks
        // for a remote message again, as a new process would.
        ReflectionHelpers.setStaticField(CategoriesList.class, "checkedForRemoteMessage", false);
        serve(System.currentTimeMillis());
        // Due one minute ago, so the pitch shows first.
        settings.setCodebookCloudPitchReminder(DateTime.now().minusMinutes(1));
        settings.setPromptedForLocalSyncNotifications(false);
        // 24 × 60 × 60 × 1000 = 86,400,000 ms before now.
        long yesterday = System.currentTimeMillis() - 24 * 60 * 60 * 1000L;
        // A stored release-notes version that differs from the running one brings up the updates
        // screen, and a backup key reminder time in the past makes that screen due as well.
        application.getSharedPreferences(LocalSettingsRepository.GENERAL_PREFERENCES, 0).edit()
                .putString(LocalSettingsRepository.CODEBOOK_RELEASE_NOTES_VERSION, "an earlier version")
                .putLong("BackupSyncKeyReminder", yesterday)
                .commit();
        // The backup warning: last backed up yesterday, last synced three weeks ago.
        settings.setBackupWarning(-1, yesterday, true);
        // 21 × 24 × 60 × 60 × 1000 = 1,814,400,000 ms ago, formatted with the app's extended
        // date-time format like any stored sync date.
        settings.setLastSyncDate(new SimpleDateFormat(DateFormatter.EXTENDED_DATE_TIME_FORMAT).format(new Date(System.currentTimeMillis() - 21 * 24 * 60 * 60 * 1000L)));
        CategoriesActivity categories = logIn();

        // The awaits below fix the queue's order. Each one polls up to 1,200 times at 50 ms, about
        // a minute, and fails if its screen never reaches the top.
        await(categories, CloudUpgradePitchScreen.class);
        tap(categories, R.id.pitchRemindMeLaterButton);
        // Remind me later moves the pitch another week ahead.
        assertTrue(settings.getCodebookCloudPitchReminder().isAfter(DateTime.now().plusDays(7).minusMinutes(1)));

        await(categories, NotificationPermissionScreen.class);
        tap(categories, R.id.enable_notification_button);
        ShadowActivity.PermissionsRequest request = shadowOf(categories).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // The prompt counts as made as soon as the request is sent, before any answer arrives.
        assertTrue(settings.getPromptedForLocalSyncNotifications());
        // Robolectric does not answer permission requests, so the grant is delivered by hand for
        // the queue to move on.
        categories.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        await(categories, UpdatesScreen.class);
        // Back dismisses the release notes, and the queue goes on to the backup warning alert.
        categories.onBackPressed();

        AlertDialog backupWarning = awaitDialog(application.getString(R.string.backup_warning_title));
        backupWarning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        await(categories, BackupSyncKeyOptionsScreen.class);
        // Opening the options switched the reminder off, so it does not show again.
        assertFalse(settings.getDisplayBackupSyncKeyReminder());
        categories.onBackPressed();

        // The title is the one in the served JSON.
        AlertDialog message = awaitDialog("Scheduled maintenance");
        message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The in-app review cannot reach the store app here: it ends on its failure path.
        await(categories, CategoriesList.class);
        Launcher.awaitView(categories, R.id.category_row_name);
        // The review request leaves its stored stamp even though the request fails here.
        assertTrue(settings.getLastReviewRequestedExists());
        Launcher.settle();
        // Checked after settling, so a prompt posted late would be on top instead of the list.
        assertTrue(Onboarding.top(categories) instanceof CategoriesList);

        // The next start shows none of them again. (The permission request it started is let go.)
        while (shadowOf(categories).getNextStartedActivity() != null) {
        }
        Launcher.closeAll();
        // Reset again so the message check really runs, and only the stored message date keeps the
        // message hidden.
        ReflectionHelpers.setStaticField(CategoriesList.class, "checkedForRemoteMessage", false);
        categories = logIn();
        Launcher.awaitView(categories, R.id.category_row_name);
        Launcher.settle();
        assertTrue(Onboarding.top(categories) instanceof CategoriesList);
        // The latest dialog, the message alert closed above, must not be showing, so no alert came
        // up on this start.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * firstRun puts the pitch off, and the notification prompt is marked as done, which leaves the
     * backup warning as the first prompt.
     */
    @Test
    public void theBackupWarningShowsWithNoSyncDateStoredOnceTheBackupReminderIsPast() throws Exception {
        Launcher.firstRun();
        Launcher.closeAll();
        ReflectionHelpers.setField(application, "firstTimeRun", false);
        settings.setPromptedForLocalSyncNotifications(true);
        // Never synced; the backup reminder fell due yesterday.
        settings.setLastSyncDate("");
        // An empty stored sync date must not keep the warning away once the reminder time has
        // passed.
        settings.setBackupWarning(-1, System.currentTimeMillis() - 24 * 60 * 60 * 1000L, true);
        logIn();

        awaitDialog(application.getString(R.string.backup_warning_title));
    }

    @Test
    public void aPasswordChangeRequiredOpensThePasswordEditorOverTheList() throws Exception {
        Launcher.firstRun();
        Launcher.closeAll();
        LoginActivity login = Launcher.start();
        // The login screen asks for the change when it was left holding no password.
        Intent main = Launcher.logIn(login, Launcher.PASSWORD).putExtra("PasswordChangeRequired", true);
        // Opens the categories activity from the altered login intent, as the login screen would.
        CategoriesActivity categories = Launcher.open(login, main);
        await(categories, ChangePasswordEditor.class);
        Launcher.awaitView(categories, R.id.editText_changePassword);
        // Back from the editor leaves the list beneath it on top.
        categories.onBackPressed();
        await(categories, CategoriesList.class);
    }

    /**
     * Logs in with the test password and returns the categories activity opened from the intent
     * the login produced.
     */
    private CategoriesActivity logIn() throws Exception {
        LoginActivity login = Launcher.start();
        return Launcher.open(login, Launcher.logIn(login, Launcher.PASSWORD));
    }
}
