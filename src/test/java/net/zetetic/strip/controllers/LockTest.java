package net.zetetic.strip.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.repositories.LocalSettingsRepository;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Date;

/**
 * Coming back to a screen after the app was in the background: login is due once the "Lock
 * after" minutes have passed.
 */
@RunWith(RobolectricTestRunner.class)
public class LockTest {

    private final CodebookApplication application = CodebookApplication.getInstance();

    @After
    public void close() {
        Launcher.closeAll();
    }

    @Test
    public void returnAfterTheLockPeriodShowsLogin() throws Exception {
        CategoriesActivity categories = Launcher.firstRun();
        useLockTimer(1);

        Launcher.background(categories);
        leftMinutesAgo(2);
        Launcher.foreground(categories);

        assertEquals(LoginActivity.class.getName(), shadowOf(categories).getNextStartedActivity().getComponent().getClassName());
        assertTrue(categories.isFinishing());
    }

    @Test
    public void returnWithinTheLockPeriodKeepsTheScreen() throws Exception {
        CategoriesActivity categories = Launcher.firstRun();
        useLockTimer(5);

        Launcher.background(categories);
        leftMinutesAgo(4);
        Launcher.foreground(categories);

        assertNull(shadowOf(categories).getNextStartedActivity());
        assertFalse(categories.isFinishing());
        assertFalse(application.getSentToBackground());
    }

    /** What the preferences store for "Use timer" on and a "Lock after" choice. */
    private static void useLockTimer(int minutes) {
        LocalSettingsRepository settings = new LocalSettingsRepository();
        settings.setPreferenceBoolean("Locking", "Use timer", true);
        settings.setPreferenceInteger("Locking", "Lock after", minutes);
    }

    /** Moves the time the app went to the background back by the given minutes. */
    private void leftMinutesAgo(int minutes) throws Exception {
        Field backgroundTimestamp = CodebookApplication.class.getDeclaredField("backgroundTimestamp");
        backgroundTimestamp.setAccessible(true);
        backgroundTimestamp.set(application, new Date(System.currentTimeMillis() - minutes * 60_000L));
    }
}
