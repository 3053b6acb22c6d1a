package net.zetetic.strip.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.repositories.DefaultDataStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * The app going to the background (its last screen stopped): the clipboard timer starts, session
 * tracking stops and the changes it captured are queued for sync.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private final CodebookApplication application = CodebookApplication.getInstance();

    @After
    public void close() {
        Launcher.closeAll();
    }

    @Test
    public void goingToTheBackgroundStartsTheClipboardTimerAndQueuesTheCapturedChanges() throws Exception {
        CategoriesActivity categories = Launcher.firstRun();
        // A sync key, as the cloud set-up makes one, and a change made while the session is tracked.
        application.getCloudAccountService().generateSyncKey();
        new DefaultDataStore().executeNonQuery("UPDATE categories SET name = ? WHERE name = ?;",
                new Object[] {"Notes and more", application.getString(R.string.category_notes)});
        Object clipboardService = field(application, "clearClipboardService");
        assertFalse((Boolean) field(clipboardService, "monitoring"));

        Launcher.background(categories);

        assertTrue(application.getSentToBackground());
        assertTrue((Boolean) field(clipboardService, "monitoring"));
        assertEquals(1L, (long) new DefaultDataStore().<Long>queryScalar("SELECT local_queue_csn FROM zetetic_sync;"));
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
