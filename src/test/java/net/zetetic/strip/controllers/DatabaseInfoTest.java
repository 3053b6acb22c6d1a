/*
 * Opens Database Info from the settings list and checks its record rows against
 * DatabaseInfoRepository. It then drives the backup path: a long press on the size row, a positive
 * answer, and the password dialog shown by the fragment tagged "authentication". With the right
 * password, the screen starts an ACTION_SEND whose stream URI reports the copy's name and size
 * through the content resolver. With a wrong password, the dialog shows an error and no activity
 * is started.
 */
package net.zetetic.strip.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.DatabaseInfo;
import net.zetetic.strip.repositories.DatabaseInfoRepository;
import net.zetetic.strip.views.AuthenticationDialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Settings' Database Info: the record counts, and the long press on the on-disk size that shares a
 * copy of the database once the password is entered again.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseInfoTest {

    /**
     * Application object used for the files directory, the database path and the content resolver.
     */
    private final CodebookApplication application = CodebookApplication.getInstance();

    @After
    public void close() {
        Launcher.closeAll();
    }

    @Test
    public void theCountsShowAndTheBackupIsSharedThroughTheFileProvider() throws Exception {
        SettingsActivity settings = openDatabaseInfo();
        DatabaseInfo info = new DatabaseInfoRepository().getDatabaseInfo();
        // Row 0 of the record list is the category count and row 1 the entry count, each compared
        // as text.
        assertEquals(String.valueOf(info.Categories), value(settings, R.id.recordItems, 0));
        assertEquals(String.valueOf(info.Entries), value(settings, R.id.recordItems, 1));

        Dialog authentication = askForBackup(settings);
        ((EditText) authentication.findViewById(R.id.authenticationPasswordTextField)).setText(Launcher.PASSWORD);
        authentication.findViewById(R.id.authenticationSubmit).performClick();
        Launcher.settle();

        // The share intent is the next activity the screen started.
        Intent share = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri backup = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.parse("content://net.zetetic.strip.provider/shared/strip.db"), backup);
        // The provider hands out the copy under files/shared/.
        File copy = new File(application.getFilesDir(), "shared/strip.db");
        // try-with-resources closes the cursor; a null projection asks the provider for its
        // default columns, which must include the name and the size.
        try (Cursor shared = application.getContentResolver().query(backup, null, null, null, null)) {
            assertTrue(shared.moveToFirst());
            assertEquals("strip.db", shared.getString(shared.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(copy.length(), shared.getLong(shared.getColumnIndex(OpenableColumns.SIZE)));
        }
        // The copy has the same byte length as the live database file; only the length is
        // compared.
        assertEquals(application.getDatabasePath("strip.db").length(), copy.length());
    }

    @Test
    public void aWrongPasswordSharesNothing() throws Exception {
        SettingsActivity settings = openDatabaseInfo();

        Dialog authentication = askForBackup(settings);
        ((EditText) authentication.findViewById(R.id.authenticationPasswordTextField)).setText("not the password");
        authentication.findViewById(R.id.authenticationSubmit).performClick();
        Launcher.settle();

        assertEquals(settings.getString(R.string.invalid_password_message), ((TextView) authentication.findViewById(R.id.authenticationDialogError)).getText().toString());
        // Nothing started means no share intent left the screen.
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    /**
     * Taps the Database Info row on the settings list and returns the same activity.
     */
    private static SettingsActivity openDatabaseInfo() throws Exception {
        SettingsActivity settings = SettingsScreens.open();
        SettingsScreens.tap(settings, R.id.preferenceList, R.string.preference_database_info);
        return settings;
    }

    /** Long-presses the on-disk size, agrees to the backup, and returns the password dialog. */
    private static Dialog askForBackup(SettingsActivity settings) {
        // Row 1 of the memory list is the on-disk size; the row is built fresh through the
        // adapter, and its long press raises the backup question.
        ListView memory = settings.findViewById(R.id.memoryItems);
        memory.getAdapter().getView(1, null, memory).performLongClick();
        Launcher.settle();
        SettingsScreens.press(DialogInterface.BUTTON_POSITIVE);
        return ((AuthenticationDialogFragment) settings.getSupportFragmentManager().findFragmentByTag("authentication")).getDialog();
    }

    /**
     * Builds the row through the adapter, not from laid-out children, so rows off screen can be
     * read too.
     */
    private static String value(SettingsActivity settings, int list, int row) {
        ListView items = settings.findViewById(list);
        return ((TextView) items.getAdapter().getView(row, null, items).findViewById(R.id.database_info_value)).getText().toString();
    }
}
