/*
 * The test opens the second row of the categories list, adds a note from the menu and saves it
 * with the next action, then reads the stored entry and its field through the repositories. It
 * reopens the note to drive find-in-note, checking the editor's selection after each press.
 * Finally it edits the text so that the first line changes, and confirms both the entry name and
 * the stored field follow. Search presses are sent as a lone touch-up event on the button.
 */
package net.zetetic.strip.controllers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import net.zetetic.strip.R;
import net.zetetic.strip.models.Entry;
import net.zetetic.strip.repositories.EntryRepository;
import net.zetetic.strip.repositories.FieldRepository;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Notes (NotesEditor): a note entry created in the Notes category, opened and edited (its name
 * follows the text's beginning), and a word found in its text with next and previous, wrapping
 * around at either end.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    private final EntryRepository entries = new EntryRepository();
    private final FieldRepository fields = new FieldRepository();

    @After
    public void close() {
        Launcher.closeAll();
    }

    @Test
    public void aNoteIsCreatedEditedAndSearched() throws Exception {
        CategoriesActivity screen = Launcher.firstRun();
        // Row 1 of the categories list is taken to be the Notes category.
        Launcher.tap(Launcher.list(screen), 1);
        shadowOf(screen).clickMenuItem(R.id.EntryMenuAddNote);
        Launcher.settle();
        ((EditText) screen.findViewById(R.id.notesField)).setText("Gate code\nThe code is 4711");
        shadowOf(screen).clickMenuItem(R.id.next_action);
        Launcher.settle();
        Entry note = entries.findByName("Gate code").get();
        assertEquals(Entry.EntryType.Note, note.getType());
        assertEquals("icon_notepad.png", note.getImage());
        assertEquals(2, Launcher.list(screen).getCount());

        Launcher.tap(Launcher.list(screen), 0);
        EditText editor = screen.findViewById(R.id.notesField);
        assertEquals("Gate code\nThe code is 4711", editor.getText().toString());
        shadowOf(screen).clickMenuItem(R.id.action_find_in_note);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.search_bar_frame).getVisibility());
        ((EditText) screen.findViewById(R.id.search)).setText("CODE");
        // The search starts from the cursor, so it is put at the beginning.
        editor.setSelection(0);
        press(screen, R.id.next);
        // In "Gate code\nThe code is 4711", "Gate " takes indices 0 to 4, so the first "code" runs
        // from 5 up to 9.
        assertEquals(5, editor.getSelectionStart());
        assertEquals(9, editor.getSelectionEnd());
        press(screen, R.id.next);
        // After the newline at 9 and "The " at 10 to 13, the second "code" starts at 14.
        assertEquals(14, editor.getSelectionStart());
        press(screen, R.id.previous);
        assertEquals(5, editor.getSelectionStart());
        press(screen, R.id.previous);
        // Going back from the first match wraps around to the last one, at 14.
        assertEquals(14, editor.getSelectionStart());

        editor.setText("Front gate code\nThe code is 4711");
        shadowOf(screen).clickMenuItem(R.id.next_action);
        Launcher.settle();
        assertEquals("Front gate code", entries.findById(note.id).get().name);
        // The whole note text, both lines, is stored as the value of the entry's first field.
        assertEquals("Front gate code\nThe code is 4711", fields.findByEntryId(note.id).get(0).value);
    }

    /** Lifts a finger off the button, which is when the search buttons act. */
    private static void press(MainActivity screen, int id) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal and the position is 0,0; only the ACTION_UP is sent,
        // which is the event the buttons respond to.
        screen.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }
}
