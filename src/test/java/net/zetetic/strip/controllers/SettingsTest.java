/*
 * Checks the Settings rows that act at once. Lock Now sends the app home and asks for the password
 * on return. The release notes show once after a version change and not again once dismissed. The
 * link rows open the in-app page, the store and a support mail. Send Log shares a log file that
 * still holds earlier lines on a second send. Started intents are read from the settings activity
 * or, for those started through the application, from the application's shadow.
 */
package net.zetetic.strip.controllers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.fragments.InAppWebScreen;
import net.zetetic.strip.controllers.fragments.UpdatesScreen;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.FileLogger;
import net.zetetic.strip.repositories.LocalSettingsRepository;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import timber.log.Timber;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The settings screen's rows that act at once: Lock Now, the release notes (shown once after an
 * update), the links (in-app page, store page, support mail) and Send Log.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The application gives the shared preferences for the release-notes setup, the assets, and a
     * shadow that records activities started through it.
     */
    private final CodebookApplication application = CodebookApplication.getInstance();

    @After
    public void close() {
        // Closes every screen the test opened before the next test.
        Launcher.closeAll();
    }

    @Test
    public void lockNowGoesHomeAndAsksForThePasswordOnReturn() throws Exception {
        SettingsActivity settings = SettingsScreens.open();

        SettingsScreens.tap(settings, R.id.preferenceList, R.string.lock_now);

        // Lock Now starts the launcher's home screen, as if the user left the app.
        assertTrue(shadowOf(settings).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // Sending the app to the background and back is what makes the login screen start next.
        Launcher.background(settings);
        Launcher.foreground(settings);
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void releaseNotesShowOnceAfterAnUpdate() throws Exception {
        CategoriesActivity categories = Launcher.firstRun();
        // What the previous version left: the notes of 0.9 seen.
        application.getSharedPreferences(LocalSettingsRepository.GENERAL_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(LocalSettingsRepository.CODEBOOK_RELEASE_NOTES_VERSION, "0.9").commit();

        // A second categories screen plays the launch after the update, so it reads the stored
        // version of 0.9.
        CategoriesActivity updated = Launcher.open(categories, new Intent(categories, CategoriesActivity.class));
        UpdatesScreen notes = awaitNotes(updated);
        assertEquals("file:///android_asset/updates.html", shadowOf((WebView) updated.findViewById(R.id.webView)).getLastLoadedUrl());
        // read() returns -1 for an empty asset, so a value above 0 shows the page has content.
        assertTrue(application.getAssets().open("updates.html").read() > 0);
        // Done dismisses the notes and marks them as seen.
        notes.onOptionsItemSelected(new RoboMenuItem(R.id.done));

        // A third launch must not show the notes again, and the stored flag must be off.
        CategoriesActivity again = Launcher.open(updated, new Intent(updated, CategoriesActivity.class));
        Launcher.settle();
        assertFalse(SettingsScreens.shown(again) instanceof UpdatesScreen);
        assertFalse(new LocalSettingsRepository().getDisplayReleaseNotes());
    }

    @Test
    public void linksOpenTheInAppPageTheStorePageAndTheSupportMail() throws Exception {
        SettingsActivity settings = SettingsScreens.open();

        // The first link opens InAppWebScreen, which loads the official-site address.
        SettingsScreens.tap(settings, R.id.externalLinks, R.string.title_how_strip_works);
        InAppWebScreen page = (InAppWebScreen) SettingsScreens.shown(settings);
        assertEquals(settings.getString(R.string.lbl_about_strip_official_site), shadowOf((WebView) settings.findViewById(R.id.webView)).getLastLoadedUrl());
        // Opening the page externally starts a browser view of the same address through the
        // application, so the application's shadow records it.
        page.onOptionsItemSelected(new RoboMenuItem(R.id.menuOpenExternally));
        Intent browser = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(settings.getString(R.string.lbl_about_strip_official_site)), browser.getData());
        // Back leaves the page so the links list is on screen for the next tap.
        settings.onBackPressed();
        Launcher.settle();

        SettingsScreens.tap(settings, R.id.externalLinks, R.string.rate_and_review_page);
        // The rate row opens the store entry for the package net.zetetic.strip.
        assertEquals(Uri.parse("market://details?id=net.zetetic.strip"), shadowOf(application).getNextStartedActivity().getData());

        SettingsScreens.tap(settings, R.id.externalLinks, R.string.support_email);
        Intent mail = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The support mail is addressed only to the support address, given as a one-element array.
        assertArrayEquals(new String[] { settings.getString(R.string.settings_support_email_address) }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void sendLogSharesTheLogFileAndALaterSendTheLinesLoggedSince() throws Exception {
        SettingsActivity settings = SettingsScreens.open();
        // The log file is opened once a process, and each test is a process of its own.
        FileLogger.getInstance().reset();
        // A tagged line that must appear in the shared file.
        Timber.tag("SettingsTest").i("a line of the log");

        SettingsScreens.tap(settings, R.id.preferenceList, R.string.preference_send_log);

        Intent send = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[] { settings.getString(R.string.strip_support_email) }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The shared file is read at the path of the stream URI, straight from disk.
        File log = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("a line of the log"));

        // A line logged after the first send must also reach the second file, next to the first
        // line, so a send does not clear the log.
        Timber.tag("SettingsTest").i("a line after the first send");
        SettingsScreens.tap(settings, R.id.preferenceList, R.string.preference_send_log);

        File again = new File(((Uri) shadowOf(application).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        String shared = new String(Files.readAllBytes(again.toPath()), StandardCharsets.UTF_8);
        assertTrue(shared.contains("a line of the log"));
        assertTrue(shared.contains("a line after the first send"));
    }

    /** The release notes, which the categories screen shows among its launch prompts. */
    private static UpdatesScreen awaitNotes(CategoriesActivity categories) {
        // Settles up to 20 times until the notes appear. If they never appear, the cast below
        // returns null, or throws a ClassCastException when another screen is shown.
        for (int i = 0; i < 20 && !(SettingsScreens.shown(categories) instanceof UpdatesScreen); i++) {
            Launcher.settle();
        }
        return (UpdatesScreen) SettingsScreens.shown(categories);
    }
}
