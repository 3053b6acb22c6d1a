/*
 * Checks the side menu in menu_frame. The home button opens it; rows 1 to 5 each start their
 * screen, and row 0 returns to the categories. The search action puts the search list in
 * main_content. Each row is opened from the screen the previous row started, following the intents
 * the activities record.
 */
package net.zetetic.strip.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.fragments.SearchList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The side menu (SideMenuScreen in menu_frame): the home button opens it, each row opens its
 * screen, and the search action opens the search list.
 */
@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {

    @After
    public void close() {
        // Closes every screen the test opened before the next test.
        Launcher.closeAll();
    }

    @Test
    public void homeOpensTheMenuAndEachRowOpensItsScreen() throws Exception {
        CategoriesActivity categories = Launcher.firstRun();
        // The home item toggles the sliding menu held in the activity's menu field.
        shadowOf(categories).clickMenuItem(android.R.id.home);
        assertTrue(categories.menu.isMenuShowing());

        // The order of the screens matches the menu rows 1 to 5, so screens[row - 1] is the screen
        // for each row.
        Class<?>[] screens = {FavoritesActivity.class, RecentsActivity.class, SearchActivity.class, SettingsActivity.class, SyncActivity.class};
        MainActivity screen = categories;
        for (int row = 1; row <= screens.length; row++) {
            screen = openRow(screen, row);
            assertEquals(screens[row - 1], screen.getClass());
        }
        // Row 0 of the last screen's menu leads back to the categories.
        assertEquals(CategoriesActivity.class, openRow(screen, 0).getClass());
    }

    @Test
    public void searchActionOpensTheSearchList() throws Exception {
        CategoriesActivity categories = Launcher.firstRun();
        shadowOf(categories).clickMenuItem(R.id.action_search);
        // The search action swaps the search list into the content frame of the same activity; no
        // new activity is started.
        assertTrue(categories.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof SearchList);
    }

    /** Taps the menu row and opens the screen it starts. */
    private static MainActivity openRow(MainActivity from, int row) throws Exception {
        // The menu list sits in menu_frame, under the platform's list id.
        ListView menu = from.findViewById(R.id.menu_frame).findViewById(android.R.id.list);
        // getView builds a fresh row view for the click, so the row need not be laid out on
        // screen.
        menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, row);
        // The screen is opened from the intent the tap started on the previous screen.
        return Launcher.open(from, shadowOf(from).getNextStartedActivity());
    }
}
