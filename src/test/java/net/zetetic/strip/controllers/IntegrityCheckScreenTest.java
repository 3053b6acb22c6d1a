/*
 * Each test notes the screen's requested orientation, taps the Check Integrity row, and lets
 * background work settle before it reads the result. For a sound database that result is the
 * alert's message text. For a database with an entry that points at no existing category, it is
 * the first row of the result fragment's list. Comparing the orientation afterwards shows that the
 * hold placed during the check was released. The teardown destroys the opened screens and closes
 * the database, so each test starts from a fresh one.
 */
package net.zetetic.strip.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.fragments.IntegrityCheckResultFragment;
import net.zetetic.strip.helpers.IntegrityCheck;
import net.zetetic.strip.models.Entry;
import net.zetetic.strip.repositories.EntryRepository;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Settings' Check Integrity: the check runs behind a progress dialog with the screen's orientation
 * held, then a sound database gets the success message and a repaired one the list of repairs;
 * either way the orientation is given back.
 */
@RunWith(RobolectricTestRunner.class)
public class IntegrityCheckScreenTest {

    @After
    public void close() {
        Launcher.closeAll();
    }

    @Test
    public void aSoundDatabaseGetsTheSuccessMessage() throws Exception {
        SettingsActivity settings = SettingsScreens.open();
        // The value is read before the tap because the check changes the requested orientation
        // while it runs.
        int orientation = settings.getRequestedOrientation();

        SettingsScreens.tap(settings, R.id.preferenceList, R.string.check_integrity);
        // The check posts its result from background work, so the main looper has to run before
        // the alert or fragment exists.
        Launcher.settle();

        assertEquals(settings.getString(R.string.integrity_check_success_message),
                ((TextView) SettingsScreens.alert().findViewById(android.R.id.message)).getText().toString());
        assertEquals(orientation, settings.getRequestedOrientation());
    }

    @Test
    public void aRepairedDatabaseListsTheRepairsAndGivesTheOrientationBack() throws Exception {
        SettingsActivity settings = SettingsScreens.open();
        int orientation = settings.getRequestedOrientation();
        Entry lost = new Entry();
        // No category has this id, so the check treats the entry as orphaned and moves it.
        lost.categoryId = "a deleted category";
        lost.name = "Lost";
        // The entry is saved through the repository rather than the UI, because the UI only files
        // entries under categories that exist.
        new EntryRepository().save(lost);

        SettingsScreens.tap(settings, R.id.preferenceList, R.string.check_integrity);
        Launcher.settle();

        assertTrue(SettingsScreens.shown(settings) instanceof IntegrityCheckResultFragment);
        ListView repairs = settings.findViewById(R.id.integrity_check_result_list);
        // The expected text is built from the constant, so it tracks whatever name the unfiled
        // category is given.
        assertEquals("1 orphaned entry found and moved to " + IntegrityCheck.UnfiledCategoryName + " category",
                ((TextView) repairs.getAdapter().getView(0, null, repairs).findViewById(R.id.message)).getText().toString());
        assertEquals(orientation, settings.getRequestedOrientation());
    }
}
