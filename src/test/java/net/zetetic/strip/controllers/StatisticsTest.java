package net.zetetic.strip.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import net.zetetic.strip.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import statsserver.StatsServer;

/**
 * Anonymous usage statistics: the events the screens queue reach the statistics server (the
 * stand-in, over TLS with the pinned key) when the app is locked or leaves the screen, unless the
 * user turned them off in Preferences. The server's TLS is the JDK's, which cannot start beside
 * the Conscrypt provider Robolectric installs, so these tests run on the JDK's providers alone.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StatisticsTest {

    private StatsServer server;

    @Before
    public void startServer() throws Exception {
        server = new StatsServer(0).start();
        System.setProperty("strip.statistics.url", server.getAddress());
    }

    @After
    public void close() {
        Launcher.closeAll();
        System.clearProperty("strip.statistics.url");
        server.stop();
    }

    @Test
    public void theQueuedEventsArePostedWhenTheAppIsLocked() throws Exception {
        SettingsActivity settings = SettingsScreens.open();

        SettingsScreens.tap(settings, R.id.preferenceList, R.string.lock_now);
        Launcher.background(settings);

        assertTrue(server.awaitAction("LockNow", 10_000));
        JsonObject event = server.getEvents().get(server.getActions().indexOf("LockNow"));
        assertEquals("CFA", event.get("product").getAsString());
        assertEquals("ACTION", event.get("event_type").getAsString());
        assertTrue(event.get("uid").getAsString().matches("[0-9a-f]{40}"));
    }

    @Test
    public void nothingQueuedAfterTheOptOutIsPosted() throws Exception {
        SettingsActivity settings = SettingsScreens.open();
        SettingsScreens.tap(settings, R.id.preferenceList, R.string.preference_preferences);
        SettingsScreens.toggle(settings, R.id.statisticsOptionsList, 0, R.id.boolean_preference_toggle);
        settings.onBackPressed();
        Launcher.settle();

        SettingsScreens.tap(settings, R.id.preferenceList, R.string.lock_now);
        Launcher.background(settings);

        assertFalse(server.awaitAction("LockNow", 5_000));
    }
}
