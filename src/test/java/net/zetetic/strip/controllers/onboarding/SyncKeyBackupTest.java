/*
 * Drives the sync screen under Robolectric through creating a sync key and each of its backup
 * choices, and in most tests it then deletes the stored key and restores it through the matching
 * import path, comparing key texts. Each test opens the screen with syncScreen and reaches the
 * backup options with newKeyToBackUp. Later, importFrom leaves the completion screen and walks the
 * setup to one import button. The PrintSpooler shadow captures printing in a static job list that
 * every test shares, and close empties that list after closing the launched activities. The QR and
 * file imports first try a wrong password and check that no key is stored before the master
 * password succeeds.
 */
package net.zetetic.strip.controllers.onboarding;

import static net.zetetic.strip.controllers.onboarding.Onboarding.await;
import static net.zetetic.strip.controllers.onboarding.Onboarding.awaitVisible;
import static net.zetetic.strip.controllers.onboarding.Onboarding.tap;
import static net.zetetic.strip.controllers.onboarding.Onboarding.text;
import static net.zetetic.strip.controllers.onboarding.Onboarding.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.widget.ImageView;
import android.widget.RadioButton;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.CategoriesActivity;
import net.zetetic.strip.controllers.Launcher;
import net.zetetic.strip.controllers.SyncActivity;
import net.zetetic.strip.controllers.fragments.SyncDisplay;
import net.zetetic.strip.controllers.fragments.onboarding.BackupSyncKeyOptionsScreen;
import net.zetetic.strip.controllers.fragments.onboarding.DisplayQRCodeForSyncKeyScreen;
import net.zetetic.strip.controllers.fragments.onboarding.DisplayWordListScreen;
import net.zetetic.strip.controllers.fragments.onboarding.EnterWordListForSyncKeyScreen;
import net.zetetic.strip.controllers.fragments.onboarding.ImportFileSyncKeyScreen;
import net.zetetic.strip.controllers.fragments.onboarding.OnboardingCompleteScreen;
import net.zetetic.strip.controllers.fragments.onboarding.ScanQRCodeForSyncKeyScreen;
import net.zetetic.strip.controllers.fragments.onboarding.SelectSyncKeyImportOptionsScreen;
import net.zetetic.strip.controllers.fragments.onboarding.SyncKeyAvailableScreen;
import net.zetetic.strip.controllers.fragments.onboarding.WelcomeScreen;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.Diceware;
import net.zetetic.strip.models.SyncKey;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.repositories.ZeteticSyncRepository;
import net.zetetic.strip.views.EntryWordListEditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The sync key from the sync screen: set up when there is none (a new one, or one imported), its
 * backups (printed, a word list, a file, or a reminder), and each backup imported back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncKeyBackupTest.PrintSpooler.class)
public class SyncKeyBackupTest {

    /**
     * The single application instance, read for string resources and for its in-memory sync key.
     * After a delete and a failed import it must report no key (assertNull).
     */
    private final CodebookApplication application = CodebookApplication.getInstance();

    @After
    public void close() {
        // Runs after each test. The job list is static, so without the clear one test's print
        // would still be counted by the next test's check for exactly one job.
        Launcher.closeAll();
        PrintSpooler.jobs.clear();
    }

    @Test
    public void theSyncScreenCreatesAKeyWhenThereIsNoneAndShowsItsQrCodesWhenThereIsOne() throws Exception {
        SyncActivity sync = syncScreen();
        // A first run holds no sync key, so the key button leads to the welcome screen that
        // newKeyToBackUp waits for.
        assertNull(application.getSyncKey());
        SyncKey created = newKeyToBackUp(sync);
        assertNotNull(created);
        // The created key must also be stored: a new repository instance reads it back with the
        // same text.
        assertEquals(created.toString(), new ZeteticSyncRepository().getSyncKey().toString());

        // Dismissed, the setup goes back to the sync screen.
        shadowOf(sync).clickMenuItem(R.id.onboarding_dismissal_item);
        await(sync, SyncDisplay.class);
        // With a key present, the same button now opens the QR code display instead of the welcome
        // screen.
        tap(sync, R.id.syncKeyButton);
        await(sync, DisplayQRCodeForSyncKeyScreen.class);
        // The images are read only after the progress layout is visible.
        awaitVisible(sync, R.id.progressLayout);
        // bitmap gives null for an image view with no drawable, so each of these fails if that
        // code was not drawn.
        assertNotNull(bitmap(sync, R.id.qrCodeImageView1));
        assertNotNull(bitmap(sync, R.id.qrCodeImageView2));
        assertEquals(created.toString(), application.getSyncKey().toString());
    }

    @Test
    public void thePrintedQrCodesScanBackToTheSameKeyUnderTheMasterPassword() throws Exception {
        SyncActivity sync = syncScreen();
        SyncKey created = newKeyToBackUp(sync);
        ((RadioButton) sync.findViewById(R.id.print_backup_code)).setChecked(true);
        tap(sync, R.id.backup_choose_button);
        await(sync, OnboardingCompleteScreen.class);

        // The print service lays out and writes the document it was handed.
        assertEquals(1, PrintSpooler.jobs.size());
        // US-ASCII decoding is enough to test the PDF header and pass the text on. print runs the
        // layout and write steps that the spooler skipped.
        String page = new String(print(PrintSpooler.jobs.get(0)), StandardCharsets.US_ASCII);
        assertTrue(page.startsWith("%PDF"));
        // The page becomes the image file that is later fed to the scanner through startCamera.
        File photograph = Onboarding.photographPage(page);

        // Only the stored key is deleted, so the scanned codes alone must bring it back.
        new ZeteticSyncRepository().deleteSyncKey();
        importFrom(sync, R.id.scan_qr_code_button);
        await(sync, ScanQRCodeForSyncKeyScreen.class);
        Onboarding.startCamera(sync, photograph);
        awaitVisible(sync, R.id.key_captured_label);
        // The scanned codes open only under the master password: a wrong one shows the error and
        // stores nothing.
        type(sync, R.id.sync_key_password_edit_text, "not the master password");
        tap(sync, R.id.save_button);
        awaitVisible(sync, R.id.error_message);
        assertNull(application.getSyncKey());

        type(sync, R.id.sync_key_password_edit_text, Launcher.PASSWORD);
        tap(sync, R.id.save_button);
        await(sync, OnboardingCompleteScreen.class);
        assertEquals(created.toString(), application.getSyncKey().toString());
    }

    @Test
    public void theWordListTypedBackGivesTheSameKeyAndAWrongGroupIsShownInvalid() throws Exception {
        SyncActivity sync = syncScreen();
        SyncKey created = newKeyToBackUp(sync);
        ((RadioButton) sync.findViewById(R.id.write_down_word_list)).setChecked(true);
        tap(sync, R.id.backup_choose_button);
        await(sync, DisplayWordListScreen.class);
        List<String> words = new ArrayList<>();
        // Four lines of five words each must give exactly 20 words; the split assumes single
        // spaces between words.
        for (int line : new int[]{R.id.worldLine1, R.id.worldLine2, R.id.worldLine3, R.id.worldLine4}) {
            words.addAll(Arrays.asList(text(sync, line).split(" ")));
        }
        assertEquals(20, words.size());
        assertTrue(Diceware.WORDS.containsAll(words));
        tap(sync, R.id.wordListSubmitButton);
        await(sync, OnboardingCompleteScreen.class);

        new ZeteticSyncRepository().deleteSyncKey();
        importFrom(sync, R.id.enter_word_list_button);
        await(sync, EnterWordListForSyncKeyScreen.class);
        // Each word ends with a space. Five of a word this far down the list are more than the
        // eight bytes of a group.
        assertTrue(Diceware.WORDS.indexOf("snow") > 5046);
        EntryWordListEditText first = sync.findViewById(R.id.group_1_editor);
        // Typing into the first editor alone is enough to validate that group. The five words are
        // still parsed as typed while the instructions switch to the invalid message.
        Onboarding.typeKeys(first, "snow snow snow snow snow ");
        assertEquals(Arrays.asList("snow", "snow", "snow", "snow", "snow"), Arrays.asList(first.getEntryWords()));
        assertEquals(application.getString(R.string.link_invalid_word_list), text(sync, R.id.entry_instructions_text));
        // Cleared so that the invalid group is not carried into the real entry below.
        first.setText("");

        int[] editors = {R.id.group_1_editor, R.id.group_2_editor, R.id.group_3_editor, R.id.group_4_editor};
        for (int group = 0; group < 4; group++) {
            // Group g takes words 5g to 5g+4; for g = 2 that is subList(10, 15). The trailing
            // space ends the fifth word, as every typed word must end with one.
            Onboarding.typeKeys(sync.findViewById(editors[group]), String.join(" ", words.subList(group * 5, group * 5 + 5)) + " ");
        }
        // The review list appears only once all four groups are accepted.
        awaitVisible(sync, R.id.review_list_layout);
        tap(sync, R.id.enter_word_list_submit);
        await(sync, SyncKeyAvailableScreen.class);
        assertEquals(created.toString(), application.getSyncKey().toString());
        // An imported key gets the ready-for-use text, where a created key gets
        // sync_key_backup_options in newKeyToBackUp.
        assertEquals(application.getString(R.string.sync_read_for_use), text(sync, R.id.syncKeyAvailableDescription));
        // Restored from its saved state, the screen still tells of the imported key.
        sync = Launcher.restore(sync);
        await(sync, SyncKeyAvailableScreen.class);
        assertEquals(application.getString(R.string.sync_read_for_use), text(sync, R.id.syncKeyAvailableDescription));
        // For an imported key, confirmBackup goes straight to completion instead of the backup
        // options.
        tap(sync, R.id.confirmBackup);
        await(sync, OnboardingCompleteScreen.class);
    }

    @Test
    public void theWordListTypedBackGivesTheSameKeyWhenAGroupsTopByteIsZero() throws Exception {
        SyncActivity sync = syncScreen();
        // The created key is needed only to reach the backup options; a saved key with chosen
        // bytes then replaces it.
        newKeyToBackUp(sync);
        // Byte 7 is the most significant byte of the first group, so that group's value needs
        // only seven bytes.
        byte[] raw = new byte[32];
        for (int i = 0; i < raw.length; i++) {
            // Bytes 1 to 32 leave index 7 as the only zero once it is cleared.
            raw[i] = (byte) (i + 1);
        }
        raw[7] = 0;
        SyncKey key = new SyncKey(raw);
        // The word list shown next must encode this saved key, since the final check compares
        // against it.
        new ZeteticSyncRepository().save(key);
        ((RadioButton) sync.findViewById(R.id.write_down_word_list)).setChecked(true);
        tap(sync, R.id.backup_choose_button);
        await(sync, DisplayWordListScreen.class);
        int[] lines = {R.id.worldLine1, R.id.worldLine2, R.id.worldLine3, R.id.worldLine4};
        String[] words = new String[4];
        for (int group = 0; group < 4; group++) {
            // Each line is kept whole as one group's text and retyped exactly as shown, including
            // the group whose value fits in seven bytes.
            words[group] = text(sync, lines[group]);
        }
        tap(sync, R.id.wordListSubmitButton);
        await(sync, OnboardingCompleteScreen.class);

        new ZeteticSyncRepository().deleteSyncKey();
        importFrom(sync, R.id.enter_word_list_button);
        await(sync, EnterWordListForSyncKeyScreen.class);
        int[] editors = {R.id.group_1_editor, R.id.group_2_editor, R.id.group_3_editor, R.id.group_4_editor};
        for (int group = 0; group < 4; group++) {
            Onboarding.typeKeys(sync.findViewById(editors[group]), words[group] + " ");
        }
        awaitVisible(sync, R.id.review_list_layout);
        tap(sync, R.id.enter_word_list_submit);
        await(sync, SyncKeyAvailableScreen.class);
        assertEquals(key.toString(), application.getSyncKey().toString());
    }

    @Test
    public void theSavedFileOpensBackToTheSameKeyUnderTheMasterPassword() throws Exception {
        SyncActivity sync = syncScreen();
        SyncKey created = newKeyToBackUp(sync);
        ((RadioButton) sync.findViewById(R.id.backup_save_as_file)).setChecked(true);
        tap(sync, R.id.backup_choose_button);
        // awaitStartedForResult returns the intent the screen launched: a create-document request
        // with the app's own MIME type.
        Intent save = Onboarding.awaitStartedForResult(sync);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        assertEquals("application/codebook-sync-key", save.getType());
        File document = File.createTempFile("Codebook", ".synckey");
        document.deleteOnExit();
        // The answer hands back the temporary file as the chosen document, and the backup is
        // written into it.
        Onboarding.answer(sync, save, document);
        await(sync, OnboardingCompleteScreen.class);
        assertTrue(new String(Files.readAllBytes(document.toPath()), StandardCharsets.UTF_8).startsWith("codebook://"));

        new ZeteticSyncRepository().deleteSyncKey();
        importFrom(sync, R.id.import_file_button);
        await(sync, ImportFileSyncKeyScreen.class);
        // The import screen asks for a document to open; answering with the file just written
        // feeds the same bytes back.
        Intent open = Onboarding.awaitStartedForResult(sync);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        Onboarding.answer(sync, open, document);
        awaitVisible(sync, R.id.decrypt_button);
        // A wrong password shows the import error and must leave no key in the application.
        type(sync, R.id.sync_key_password, "not the master password");
        tap(sync, R.id.decrypt_button);
        awaitVisible(sync, R.id.import_error);
        assertNull(application.getSyncKey());

        type(sync, R.id.sync_key_password, Launcher.PASSWORD);
        tap(sync, R.id.decrypt_button);
        await(sync, OnboardingCompleteScreen.class);
        assertEquals(created.toString(), application.getSyncKey().toString());
    }

    @Test
    public void remindMeLaterSetsTheBackupReminderFourteenDaysOn() throws Exception {
        SyncActivity sync = syncScreen();
        newKeyToBackUp(sync);
        // Taken before the choice, so that the stored due time can be bounded from below.
        long before = System.currentTimeMillis();
        ((RadioButton) sync.findViewById(R.id.remind_me_later)).setChecked(true);
        tap(sync, R.id.backup_choose_button);
        await(sync, OnboardingCompleteScreen.class);
        LocalSettingsRepository settings = new LocalSettingsRepository();
        assertFalse(settings.getDisplayBackupSyncKeyReminder());
        // Read straight from the preferences with a default of 0, so a missing value fails the
        // range check.
        long due = application.getSharedPreferences(LocalSettingsRepository.GENERAL_PREFERENCES, 0).getLong("BackupSyncKeyReminder", 0);
        // 14 days is 1,209,600,000 ms. If the test starts at T and ends at T + 2,000 ms, the due
        // time must lie between T + 1,209,600,000 and T + 1,209,602,000.
        assertTrue(due >= before + TimeUnit.DAYS.toMillis(14) && due <= System.currentTimeMillis() + TimeUnit.DAYS.toMillis(14));
    }

    /** The first run's categories, then the sync screen. */
    private SyncActivity syncScreen() throws Exception {
        // The first run returns the categories screen, and the sync screen is opened from it as a
        // new activity.
        CategoriesActivity categories = Launcher.firstRun();
        return Launcher.open(categories, new Intent(categories, SyncActivity.class));
    }

    /** A key made on the sync screen, up to its backup options. */
    private SyncKey newKeyToBackUp(SyncActivity sync) throws Exception {
        tap(sync, R.id.syncKeyButton);
        await(sync, WelcomeScreen.class);
        tap(sync, R.id.createNewCodeButton);
        await(sync, SyncKeyAvailableScreen.class);
        // A newly created key gets the backup-options text, unlike the ready text shown for an
        // imported key.
        assertEquals(application.getString(R.string.sync_key_backup_options), text(sync, R.id.syncKeyAvailableDescription));
        tap(sync, R.id.confirmBackup);
        await(sync, BackupSyncKeyOptionsScreen.class);
        // Read only after the backup options appear, so the key has been set by then.
        return application.getSyncKey();
    }

    /** Back on the sync screen without a key: its setup's import, one of the three ways. */
    private void importFrom(SyncActivity sync, int way) throws Exception {
        // The completion button returns to the sync screen; with the key deleted, the key button
        // opens the welcome screen again.
        tap(sync, R.id.onboarding_complete_button);
        tap(sync, R.id.syncKeyButton);
        await(sync, WelcomeScreen.class);
        tap(sync, R.id.importCodeButton);
        await(sync, SelectSyncKeyImportOptionsScreen.class);
        // way is the id of one import button on the options screen: scan, word list or file.
        tap(sync, way);
    }

    private static Bitmap bitmap(SyncActivity sync, int id) {
        // The cast expects a BitmapDrawable; an image view with no drawable yields null instead of
        // throwing.
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) sync.findViewById(id)).getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }

    /** What the print service receives: the adapter's layout, then its document written out. */
    private static byte[] print(PrintDocumentAdapter adapter) throws Exception {
        PrintAttributes attributes = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.NA_LETTER).build();
        // The layout is done first with US Letter media, no earlier attributes and a callback that
        // ignores its result, as the print framework lays out before it writes.
        adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
        }, null);
        File output = File.createTempFile("printed", ".pdf");
        output.deleteOnExit();
        List<PageRange[]> written = new ArrayList<>();
        // The file is read only after try-with-resources has closed the descriptor the adapter
        // wrote to.
        try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(output, ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE)) {
            adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                @Override
                public void onWriteFinished(PageRange[] pages) {
                    written.add(pages);
                }
            });
        }
        // get(0) throws if onWriteFinished was never called, so this checks both that the write
        // finished before onWrite returned and that it covered all pages.
        assertEquals(Arrays.toString(new PageRange[]{PageRange.ALL_PAGES}), Arrays.toString(written.get(0)));
        return Files.readAllBytes(output.toPath());
    }

    /** The device's print service: it keeps the documents handed to it. */
    @Implements(PrintManager.class)
    public static class PrintSpooler {
        /**
         * Static, because the shadow instance is created by Robolectric; close clears it after
         * each test.
         */
        static final List<PrintDocumentAdapter> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            jobs.add(documentAdapter);
            return null;
        }
    }
}
