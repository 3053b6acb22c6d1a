package net.zetetic.strip.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.fragments.EntryDisplay;
import net.zetetic.strip.controllers.fragments.NotesEditor;
import net.zetetic.strip.models.Entry;
import net.zetetic.strip.repositories.EntryRepository;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Favorites (FavoritesActivity: the favorites list, FavoriteSelectorList), Recents (RecentList,
 * clear recents) and Search (SearchList by entry name or field text, and the ?search= query of a
 * deep link the app is opened with).
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesRecentsSearchTest {

    private final EntryRepository entries = new EntryRepository();

    @After
    public void close() {
        Launcher.closeAll();
    }

    @Test
    public void favoritesRecentsAndSearchFindEntries() throws Exception {
        CategoriesActivity categories = Launcher.firstRun();
        Launcher.tap(Launcher.list(categories), 0);
        // Opening the login here makes it one of the recents counted below.
        Launcher.tap(Launcher.list(categories), 0);

        // The favorites list (under its filter box) holds the sample note; the login is added.
        FavoritesActivity favorites = Launcher.openMenuRow(categories, 1);
        // Entry rows start at position 1, after the filter box row.
        assertEquals("Welcome to Passwords", entry(Launcher.list(favorites), 1).name);
        // This menu item opens the list of entries that can be marked as favourites.
        shadowOf(favorites).clickMenuItem(R.id.favorites);
        Launcher.settle();
        ListView candidates = Launcher.list(favorites);
        assertEquals("Example Login", entry(candidates, 1).name);
        candidates.getChildAt(1).findViewById(R.id.favoriteSymbolIcon).performClick();
        assertTrue(entries.findByName("Example Login").get().is_favorite);
        favorites.onBackPressed();
        Launcher.settle();
        // Three rows: the filter box, the note and the newly added login.
        assertEquals(3, Launcher.list(favorites).getCount());
        ((EditText) favorites.findViewById(R.id.filter_text)).setText("welcome");
        Launcher.settle();
        // The lowercase "welcome" still matches "Welcome to Passwords", leaving the filter row and
        // the note.
        assertEquals(2, Launcher.list(favorites).getCount());
        Launcher.tap(Launcher.list(favorites), 1);
        // The sample note opens in the notes editor, not the entry display.
        assertTrue(Launcher.top(favorites) instanceof NotesEditor);

        RecentsActivity recents = Launcher.openMenuRow(favorites, 2);
        // Two recents: the login opened at the start and the note just opened.
        assertEquals(2, Launcher.list(recents).getCount());
        shadowOf(recents).clickMenuItem(R.id.clear_recents);
        Launcher.settle();
        assertTrue(entries.findRecentEntries().isEmpty());
        // After clearing, row 0 holds something other than an Entry.
        assertFalse(Launcher.list(recents).getItemAtPosition(0) instanceof Entry);

        SearchActivity search = Launcher.openMenuRow(recents, 3);
        ListView results = search.findViewById(R.id.listview_results);
        ((EditText) search.findViewById(R.id.search_text)).setText("community");
        Launcher.settle();
        // "community" is only in the login's website field, not its name, so this match comes from
        // field text.
        assertEquals(1, results.getCount());
        assertEquals("Example Login", entry(results, 0).name);
        ((EditText) search.findViewById(R.id.search_text)).setText("welcome");
        Launcher.settle();
        assertEquals("Welcome to Passwords", entry(results, 0).name);
        ((EditText) search.findViewById(R.id.search_text)).setText("example");
        Launcher.settle();
        // Row 0 for "example" is opened, and the entry display is expected.
        Launcher.tap(results, 0);
        assertTrue(Launcher.top(search) instanceof EntryDisplay);
    }

    @Test
    public void aDeepLinkOpensTheSearchWithItsQuery() throws Exception {
        Launcher.firstRun();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("codebook://search?search=community"));
        // The link resolves to LoginActivity, so it must pass through the password screen.
        assertEquals(LoginActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
        LoginActivity login = Launcher.start(link);
        // Logging in with the first-run password leads to the categories screen carrying the link.
        CategoriesActivity categories = Launcher.open(login, Launcher.logIn(login, Launcher.PASSWORD));
        shadowOf(categories).clickMenuItem(R.id.action_search);
        Launcher.settle();
        // The query from the link fills the search box and has already been run.
        assertEquals("community", ((EditText) categories.findViewById(R.id.search_text)).getText().toString());
        assertEquals("Example Login", entry(categories.findViewById(R.id.listview_results), 0).name);
    }

    private static Entry entry(ListView list, int position) {
        return (Entry) list.getItemAtPosition(position);
    }
}
