/*
 * Checks the first-run password setup on LoginActivity. A successful setup must leave the database
 * file on disk and list the sample categories. Failed attempts must leave no file and start no
 * activity. The second test reads the instruction and error TextViews after each submit to follow
 * the screen's states, then finishes with createPassword on the same activity.
 */
package net.zetetic.strip.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * First run, with no database yet: the launcher takes the new master password twice.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    private final CodebookApplication application = CodebookApplication.getInstance();

    @After
    public void close() {
        Launcher.closeAll();
    }

    @Test
    public void newPasswordTwiceCreatesTheDatabaseAndShowsTheSampleCategories() throws Exception {
        CategoriesActivity categories = Launcher.firstRun();

        assertTrue(application.getCodebookApplicationDatabasePath().exists());
        // Rows are read from the android.R.id.list inside main_content.
        ListView list = categories.findViewById(R.id.main_content).findViewById(android.R.id.list);
        List<String> shown = new ArrayList<>();
        // getChildCount counts only the rows laid out as views, which is enough to find both
        // sample categories.
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.category_row_name)).getText().toString());
        }
        // Names are compared with the string resources. A failure message shows the whole list as
        // shown.
        assertTrue(shown.toString(), shown.contains(application.getString(R.string.category_logins)));
        assertTrue(shown.toString(), shown.contains(application.getString(R.string.category_notes)));
    }

    @Test
    public void emptyOrMismatchedEntryShowsItsErrorAndCreatesNothing() throws Exception {
        LoginActivity login = Launcher.start();
        // With no database yet, the screen asks for a new password.
        assertEquals(application.getString(R.string.enter_new_password_title), text(login, R.id.instructions));

        Launcher.submit(login, "");
        // An empty value is refused at the first step with its own error.
        assertEquals(application.getString(R.string.empty_password_error), text(login, R.id.password_error_message));

        Launcher.submit(login, "first entry");
        // A non-empty first value moves the screen to the verify step.
        assertEquals(application.getString(R.string.verify_password_error), text(login, R.id.instructions));
        Launcher.submit(login, "second entry");
        // A different second value shows the mismatch error and the retry instruction.
        assertEquals(application.getString(R.string.password_verification_error), text(login, R.id.password_error_message));
        assertEquals(application.getString(R.string.retry_password_error), text(login, R.id.instructions));

        assertFalse(application.getCodebookApplicationDatabasePath().exists());
        // No activity was started by the failed attempts.
        assertNull(shadowOf(login).getNextStartedActivity());

        // The mismatch started over: the next two matching entries set the password.
        assertEquals(CategoriesActivity.class.getName(), Launcher.createPassword(login).getComponent().getClassName());
        assertTrue(application.getCodebookApplicationDatabasePath().exists());
    }

    private static String text(LoginActivity login, int id) {
        return ((TextView) login.findViewById(id)).getText().toString();
    }
}
