/*
 * Runs one Robolectric session through the entry list of the first sample category and checks each
 * action against the repositories, not only the screen. Each step relies on the state the step
 * before it left. The editors are opened and left with back(). Then the login is marked as a
 * favourite, copied and pasted, and the copy is moved, which takes the list from two rows down to
 * one. Last, the original is deleted.
 */
package net.zetetic.strip.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.fragments.EntryDisplay;
import net.zetetic.strip.controllers.fragments.EntryEditor;
import net.zetetic.strip.controllers.fragments.NotesEditor;
import net.zetetic.strip.models.Entry;
import net.zetetic.strip.models.Field;
import net.zetetic.strip.repositories.CategoryRepository;
import net.zetetic.strip.repositories.EntryRepository;
import net.zetetic.strip.repositories.FieldRepository;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The entries of a category (EntriesList): open an entry, the add-item and add-note editors, the
 * favourite toggle, copy and paste (a deep copy with the fields), move to another category
 * (SelectCategoryList), edit and delete (EntryDeleteListener after the confirmation).
 */
@RunWith(RobolectricTestRunner.class)
public class EntriesTest {

    /**
     * Read after each UI action to see what was stored. When a lookup finds nothing, get() throws
     * and fails the test.
     */
    private final EntryRepository entries = new EntryRepository();
    private final FieldRepository fields = new FieldRepository();

    @After
    public void close() {
        Launcher.closeAll();
    }

    @Test
    public void openFavouriteCopyPasteMoveAndDeleteEntries() throws Exception {
        CategoriesActivity screen = Launcher.firstRun();
        // Row 0 of the categories list is the category holding the sample login, as the next
        // assertion confirms.
        Launcher.tap(Launcher.list(screen), 0);
        ListView list = Launcher.list(screen);
        assertEquals("Example Login", rowName(list, 0));
        // Kept so that later steps can compare the copy with it and find it again by id.
        Entry login = entries.findByName("Example Login").get();

        Launcher.tap(list, 0);
        assertTrue(Launcher.top(screen) instanceof EntryDisplay);
        // Back after each editor, so that the next menu click acts on the entry list again.
        back(screen);
        shadowOf(screen).clickMenuItem(R.id.EntryMenuAddItem);
        assertTrue(Launcher.top(screen) instanceof EntryEditor);
        back(screen);
        shadowOf(screen).clickMenuItem(R.id.EntryMenuAddNote);
        assertTrue(Launcher.top(screen) instanceof NotesEditor);
        back(screen);
        Launcher.contextMenu(Launcher.list(screen), 0, "Edit Entry");
        assertTrue(Launcher.top(screen) instanceof EntryEditor);
        back(screen);

        // Looked up again after the editor fragments came and went, instead of reusing the earlier
        // reference.
        list = Launcher.list(screen);
        list.getChildAt(0).findViewById(R.id.entry_row_favorite).performClick();
        // Reloaded by id: the star icon's click alone must have stored the flag.
        assertTrue(entries.findById(login.id).get().is_favorite);

        Launcher.contextMenu(list, 0, "Copy Entry");
        Launcher.contextMenu(list, 0, "Paste Entry");
        // Pasting into the same category appends " (copy)" to the name.
        Entry copy = entries.findByName("Example Login (copy)").get();
        assertEquals(login.categoryId, copy.categoryId);
        List<Field> original = fields.findByEntryId(login.id);
        List<Field> copied = fields.findByEntryId(copy.id);
        // Eight: the sample login's eight fields.
        assertEquals(8, copied.size());
        // The copy is compared position by position, so it must keep the original field order. The
        // ids must differ, so the copies are new rows and not shared ones.
        for (int i = 0; i < original.size(); i++) {
            assertEquals(original.get(i).typeId, copied.get(i).typeId);
            assertEquals(original.get(i).value, copied.get(i).value);
            assertFalse(original.get(i).id.equals(copied.get(i).id));
        }
        // The copy is listed right after the original, at row 1.
        assertEquals("Example Login (copy)", rowName(Launcher.list(screen), 1));

        Launcher.contextMenu(Launcher.list(screen), 1, "Move Entry");
        // The category picker opened by Move Entry is tapped at row 1, which the next two lines
        // show is Notes.
        Launcher.tap(Launcher.list(screen), 1);
        String notes = new CategoryRepository().findByName("Notes").get().id;
        assertEquals(notes, entries.findById(copy.id).get().categoryId);
        // Only the original is left in this category once the copy is gone.
        assertEquals(1, Launcher.list(screen).getCount());

        Launcher.contextMenu(Launcher.list(screen), 0, "Delete Entry");
        // The entry is removed only after the confirmation's positive button.
        Launcher.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(entries.findById(login.id).isPresent());
        // The entry's fields are removed with it, checked by the original's id.
        assertTrue(fields.findByEntryId(login.id).isEmpty());
    }

    private static void back(MainActivity screen) {
        screen.onBackPressed();
        Launcher.settle();
    }

    private static String rowName(ListView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.entry_row_name)).getText().toString();
    }
}
