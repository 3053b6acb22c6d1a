/*
 * Drives the attachment features through the app's real screens under Robolectric. Each test
 * starts from a first run via Launcher, adds a field-less login named Bank, and then clicks views,
 * menu items and dialog buttons, calling Launcher.settle between steps. Files reach the app as
 * they would from other apps: Library is a ContentProvider under the authority photos that serves
 * a TemporaryFolder, and startCamera registers an activity answering IMAGE_CAPTURE. Results are
 * checked in the repositories (attachments, binaries, thumbnails) as well as on screen.
 */
package net.zetetic.strip.controllers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.google.common.io.ByteStreams;
import com.jsibbold.zoomage.ZoomageView;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.fragments.attachments.AttachmentImageView;
import net.zetetic.strip.controllers.fragments.attachments.AttachmentPDFView;
import net.zetetic.strip.controllers.fragments.attachments.AttachmentRenderFailedFragment;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.Entry;
import net.zetetic.strip.models.attachments.Attachment;
import net.zetetic.strip.models.attachments.AttachmentType;
import net.zetetic.strip.models.attachments.Binary;
import net.zetetic.strip.models.attachments.Thumbnail;
import net.zetetic.strip.repositories.AttachmentRepository;
import net.zetetic.strip.repositories.BinaryRepository;
import net.zetetic.strip.repositories.EntryRepository;
import net.zetetic.strip.repositories.ThumbnailRepository;
import net.zetetic.strip.services.attachments.ImageThumbnailService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Attachments of an entry: added in the entry editor from the photo library (the GET_CONTENT pick's
 * URIs) and from the camera (IMAGE_CAPTURE into the app's FileProvider file), a file over 10 MiB
 * left out or compressed, viewed from the entry's screen (an image, a PDF, and one that cannot be
 * shown), shared through the FileProvider, removed, and deleted with their entry.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {

    /**
     * Short text with a PDF header, a catalogue object and an end marker; the viewer test expects
     * AttachmentPDFView to show it, while the plain text stored as broken.pdf fails.
     */
    private static final byte[] PDF = "%PDF-1.4\n1 0 obj << /Type /Catalog >> endobj\n%%EOF\n".getBytes();

    private final CodebookApplication application = CodebookApplication.getInstance();
    private final AttachmentRepository attachments = new AttachmentRepository();
    /**
     * Set by start; every attachment stored or picked belongs to this entry, and saved rows are
     * looked up by its id.
     */
    private Entry bank;

    /**
     * Holds the library's files; JUnit deletes it after each test, and library points
     * Library.folder at its root.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs after every test, passed or failed, so screens left open by a failing test are closed
     * as well.
     */
    @After
    public void close() {
        Launcher.closeAll();
    }

    /**
     * FileDecoding replaces BitmapFactory.decodeFile for this test only, so decoding a file
     * reports its MIME type.
     */
    @Test
    @Config(shadows = FileDecoding.class)
    public void filesFromTheLibraryAndAPhotoAreAttachedAndSaved() throws Exception {
        // A 40 by 30 image, far under the size limit; its bytes are compared with the stored blob
        // below.
        byte[] card = png(40, 30, 1);
        library("card.png", card);
        library("contract.pdf", PDF);
        // Library guesses text/plain from the .txt name, the type the app refuses.
        library("notes.txt", "text".getBytes());
        MainActivity screen = editBank(start());

        // All three URIs arrive in one result; the dialog read next lists only the refused file,
        // at row 0.
        pick(screen, "card.png", "contract.pdf", "notes.txt");
        // The text file is refused and named in the failed imports.
        ListView failed = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("notes.txt", text(failed.getChildAt(0), R.id.fileName));
        assertEquals("Files of type text/plain are not supported.", text(failed.getChildAt(0), R.id.errorMessage));
        Launcher.pressDialogButton(AlertDialog.BUTTON_POSITIVE);

        // Seed 2 and a 64 by 48 size make the photo's bytes differ from the card's.
        File photo = takePhoto(screen, png(64, 48, 2));
        // The repository is read only after the save menu item, so the assertions cover what the
        // editor commits.
        shadowOf(screen).clickMenuItem(R.id.save_entry);
        Launcher.settle();

        // The assertions expect the order in which the files were added: the two library files in
        // pick order, then the photo.
        List<Attachment> saved = attachments.findByEntryId(bank.id);
        assertEquals(3, saved.size());
        assertEquals("card.png", saved.get(0).getName());
        assertEquals("image/png", saved.get(0).getMimeType());
        // Byte-identical content shows a file under the limit is stored as picked.
        assertArrayEquals(card, new BinaryRepository().findByAttachment(saved.get(0)).getBlob());
        assertTrue(saved.get(0).getThumbnail().isPresent());
        assertEquals("application/pdf", saved.get(1).getMimeType());
        // The photo is named after the file the app created for the camera.
        assertEquals(photo.getName(), saved.get(2).getName());
        assertEquals("image/png", saved.get(2).getMimeType());
        assertTrue(new ThumbnailRepository().findByAttachmentId(saved.get(2).getId()).isPresent());
        // The camera's file is gone once its photo is taken in.
        assertFalse(photo.exists());
    }

    @Test
    public void aCancelledPhotoAddsNothingAndReportsNoFailure() throws Exception {
        MainActivity screen = editBank(start());
        Intent photo = startCamera(screen);
        // The capture file is the EXTRA_OUTPUT URI's last segment inside the images folder of the
        // external files directory.
        File file = new File(new File(application.getExternalFilesDir(null), "images"),
                ((Uri) photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());

        // RESULT_CANCELED with no data is what a camera app returns when the user backs out.
        shadowOf(screen).receiveResult(photo, Activity.RESULT_CANCELED, null);
        Launcher.settle();

        // The latest dialog is still the source picker, closed by its positive button; a failure
        // dialog would have replaced it and be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, ((GridView) screen.findViewById(R.id.attachment_grid)).getAdapter().getCount());
        // The test expects the empty capture file deleted on cancel, not left in storage.
        assertFalse(file.exists());
    }

    @Test
    public void aFileOver10MiBIsLeftOutOrCompressedAsTheUserChooses() throws Exception {
        // PNG cannot shrink random pixels, so 2600 × 1400 × 3 bytes = 10,920,000 bytes of pixels,
        // plus headers; the next line checks it really exceeds MaxFileSize.
        byte[] large = png(2600, 1400, 3);
        assertTrue(large.length > Attachment.MaxFileSize);
        library("scan.png", large);
        MainActivity screen = editBank(start());

        pick(screen, "scan.png");
        // A file over the limit prompts before anything is added: the negative button refuses it,
        // the positive one compresses.
        assertEquals("Compress Attachment?", title());
        Launcher.pressDialogButton(AlertDialog.BUTTON_NEGATIVE);
        // Refusing lists the file among the failed imports, as an unsupported type is.
        ListView failed = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("scan.png", text(failed.getChildAt(0), R.id.fileName));
        Launcher.pressDialogButton(AlertDialog.BUTTON_POSITIVE);

        // The same file picked again; this time the positive button compresses it.
        pick(screen, "scan.png");
        Launcher.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Compressing takes a while; the attachment shows in the grid when it is done.
        GridView grid = screen.findViewById(R.id.attachment_grid);
        // At most 30 rounds, stopping once the grid shows the attachment; if compressing is still
        // running, nothing is saved and the count assertion fails.
        for (int i = 0; i < 30 && grid.getAdapter().getCount() == 0; i++) {
            Launcher.settle();
        }
        shadowOf(screen).clickMenuItem(R.id.save_entry);
        Launcher.settle();
        List<Attachment> saved = attachments.findByEntryId(bank.id);
        assertEquals(1, saved.size());
        // Only the size is checked, since compressing changes the bytes.
        assertTrue(saved.get(0).getSize() <= Attachment.MaxFileSize);
    }

    @Test
    public void anImageAndAPdfAreShownAndAFileThatCannotBeIsDescribed() throws Exception {
        CategoriesActivity screen = start();
        // Larger than Android's 2 MB cursor window, as a photo is.
        store("card.png", "image/png", png(1000, 1000, 4), 0);
        store("contract.pdf", "application/pdf", PDF, 1);
        store("broken.pdf", "application/pdf", "not a pdf".getBytes(), 2);
        // Stored before the entry screen opens; the index given to store is the grid position
        // tapped below.
        GridView grid = displayBank(screen);

        view(grid, 0);
        assertTrue(viewer(screen) instanceof AttachmentImageView);
        // A width of 1000 matches the stored image, so the viewer decoded it at its own size.
        assertEquals(1000, ((BitmapDrawable) ((ZoomageView) screen.findViewById(R.id.image_view)).getDrawable()).getBitmap().getWidth());
        // Back returns to the entry screen, whose grid found earlier is reused for the next tap.
        screen.onBackPressed();
        Launcher.settle();
        view(grid, 1);
        assertTrue(viewer(screen) instanceof AttachmentPDFView);
        screen.onBackPressed();
        Launcher.settle();
        view(grid, 2);
        assertTrue(viewer(screen) instanceof AttachmentRenderFailedFragment);
        assertEquals("broken.pdf", ((TextView) screen.findViewById(R.id.attachment_name)).getText().toString());
        // The stored content is the nine bytes of "not a pdf", and the size shows as that bare
        // count.
        assertEquals("9", ((TextView) screen.findViewById(R.id.attachment_size)).getText().toString());
    }

    @Test
    public void aSharedAttachmentIsSentThroughTheFileProvider() throws Exception {
        CategoriesActivity screen = start();
        byte[] image = png(40, 30, 5);
        store("card.png", "image/png", image, 0);
        view(displayBank(screen), 0);

        shadowOf(screen).clickMenuItem(R.id.action_share_attachment);
        // Sharing starts an activity for result, so the intent is taken from that queue.
        Intent send = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream must come from the app's FileProvider authority, and the read grant lets the
        // receiving app open it.
        assertEquals("net.zetetic.strip.provider", stream.getAuthority());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the app's own content resolver shows the URI resolves to the
        // attachment's exact bytes.
        try (InputStream in = application.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(image, ByteStreams.toByteArray(in));
        }
        // The provider serves a copy written under the shared folder of the app's files directory,
        // named after the attachment.
        assertTrue(new File(new File(application.getFilesDir(), "shared"), "card.png").exists());
    }

    @Test
    public void anAttachmentIsRemovedAndTheRestDeletedWithTheirEntry() throws Exception {
        CategoriesActivity screen = start();
        Attachment card = store("card.png", "image/png", png(40, 30, 6), 0);
        Attachment contract = store("contract.pdf", "application/pdf", PDF, 1);
        editBank(screen);

        GridView grid = screen.findViewById(R.id.attachment_grid);
        // Row 0 is the card, stored with index 0.
        grid.getChildAt(0).findViewById(R.id.attachment_remove_button).performClick();
        Launcher.settle();
        assertEquals("Remove card.png from this entry?", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        Launcher.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The grid drops the card at once; the repository is checked only after the save.
        assertEquals(1, grid.getAdapter().getCount());
        shadowOf(screen).clickMenuItem(R.id.save_entry);
        Launcher.settle();
        assertEquals(1, attachments.findByEntryId(bank.id).size());
        assertFalse(new ThumbnailRepository().findByAttachmentId(card.getId()).isPresent());
        // findByAttachment still returns a Binary after removal, so a deleted blob shows as a null
        // blob.
        assertNull(new BinaryRepository().findByAttachment(card).getBlob());

        // Saving leaves the entry's display screen, so its edit menu item is used again to reach
        // the delete button.
        shadowOf(screen).clickMenuItem(R.id.entry_display_show_edit_entry_menu_item_id);
        Launcher.settle();
        screen.findViewById(R.id.delete_entry).performClick();
        Launcher.settle();
        // Confirms the delete; the entry's remaining attachment, its thumbnail and its binary must
        // all go with it.
        Launcher.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(attachments.findByEntryId(bank.id).isEmpty());
        assertFalse(new ThumbnailRepository().findByAttachmentId(contract.getId()).isPresent());
        assertNull(new BinaryRepository().findByAttachment(contract).getBlob());
    }

    /** An attachment of the login, stored with its thumbnail as the entry editor saves it. */
    private Attachment store(String name, String mimeType, byte[] content, int index) {
        Attachment attachment = new Attachment();
        attachment.setEntryId(bank.id);
        attachment.setName(name);
        attachment.setMimeType(mimeType);
        attachment.setIndex(index);
        attachment.setAttachmentType(AttachmentType.Image);
        attachment.setThumbnail(Thumbnail.newInstance(new ImageThumbnailService(), content));
        // The content goes in a Binary set on the attachment, so one save writes the row,
        // thumbnail and blob.
        Binary binary = new Binary();
        binary.setBlob(content);
        attachment.setBinary(binary);
        attachments.save(attachment);
        return attachment;
    }

    /**
     * First run, and a login of its own, with no fields, first in the Logins category (the sample
     * login's TOTP field keeps a timer running after its screen is gone).
     */
    private CategoriesActivity start() throws Exception {
        CategoriesActivity screen = Launcher.firstRun();
        EntryRepository entries = new EntryRepository();
        // The entry takes the sample login's category so it joins the Logins list; the
        // repository's Example Login must exist after first run, or get() throws.
        bank = new Entry(null, entries.findByName("Example Login").get().categoryId, "Bank", "icon_badge.png", null);
        entries.save(bank);
        return screen;
    }

    /** Opens the login's screen on its Attachments tab; returns the attachments' grid. */
    private static GridView displayBank(CategoriesActivity screen) {
        Launcher.tap(Launcher.list(screen), 0);
        // The first tap opens the first category and the second opens its first entry, which start
        // made Bank.
        Launcher.tap(Launcher.list(screen), 0);
        ((TabLayout) screen.findViewById(R.id.entry_display_tabs_header)).getTabAt(1).select();
        Launcher.settle();
        // The display screen's grid, a different view from the editor's attachment_grid.
        return screen.findViewById(R.id.attachments_gridView);
    }

    /** Taps the attachment's preview in the grid. */
    private static void view(GridView grid, int position) {
        grid.getChildAt(position).findViewById(R.id.attachment_preview_button).performClick();
        Launcher.settle();
    }

    /** The fragment the viewer screen shows the attachment in. */
    private static Fragment viewer(MainActivity screen) {
        // The viewer sits in the top fragment's own child fragment manager, inside
        // content_container.
        return Launcher.top(screen).getChildFragmentManager().findFragmentById(R.id.content_container);
    }

    /** Opens the login's editor on its Attachments tab. */
    private static MainActivity editBank(CategoriesActivity screen) {
        displayBank(screen);
        shadowOf(screen).clickMenuItem(R.id.entry_display_show_edit_entry_menu_item_id);
        Launcher.settle();
        ((TabLayout) screen.findViewById(R.id.tab_layout)).getTabAt(1).select();
        Launcher.settle();
        return screen;
    }

    /** Taps the add button and picks the source (0 the photo library, 1 the camera). */
    private static void pickSource(MainActivity screen, int source) {
        screen.findViewById(R.id.add_action_button).performClick();
        Launcher.settle();
        ListView sources = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The row's position also serves as its id; clicking it only selects the source.
        sources.performItemClick(sources.getChildAt(source), source, source);
        // The positive button confirms the selected source.
        Launcher.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    /** Picks the files of the photo library, as the GET_CONTENT chooser answers. */
    private static void pick(MainActivity screen, String... names) {
        // Registers Library under the authority photos, which the picked URIs below use.
        Robolectric.setupContentProvider(Library.class, "photos");
        pickSource(screen, 0);
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The app wraps GET_CONTENT in a chooser; the wrapped intent travels in EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // A multiple pick returns every URI in ClipData: the first builds the clip and the rest
        // are added, so names must hold at least one.
        ClipData picked = ClipData.newRawUri("", Uri.parse("content://photos/" + names[0]));
        for (int i = 1; i < names.length; i++) {
            picked.addItem(new ClipData.Item(Uri.parse("content://photos/" + names[i])));
        }
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, result);
        Launcher.settle();
    }

    private void library(String name, byte[] content) throws Exception {
        // The folder is static because the framework creates Library itself; setting it before
        // each write points it at this test's folder.
        Library.folder = folder.getRoot();
        Files.write(new File(Library.folder, name).toPath(), content);
    }

    private static String title() {
        // AlertDialog's title lives in the appcompat alertTitle view.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** A device with a camera app: the photo written to the file the app hands it, then returned. */
    private File takePhoto(MainActivity screen, byte[] image) throws Exception {
        Intent photo = startCamera(screen);
        Uri output = photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The bytes go through the app's content resolver to the EXTRA_OUTPUT URI, as a camera app
        // writes through the URI it was handed.
        try (OutputStream out = application.getContentResolver().openOutputStream(output)) {
            out.write(image);
        }
        File file = new File(new File(application.getExternalFilesDir(null), "images"), output.getLastPathSegment());
        // The file must exist before the result, so the later check that it is gone shows the app
        // removed it.
        assertTrue(file.exists());
        // A successful capture carries no data; the photo is only in the file the app chose.
        shadowOf(screen).receiveResult(photo, Activity.RESULT_OK, null);
        Launcher.settle();
        return file;
    }

    /** A device with a camera app, picked as the source; returns the capture intent the app started. */
    private Intent startCamera(MainActivity screen) {
        // The camera feature, the CAMERA permission and an activity answering IMAGE_CAPTURE make
        // the device look as if it has a camera app.
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        // An implicit intent started by startActivity matches only filters with CATEGORY_DEFAULT,
        // so the filter needs it.
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(camera, capture);

        pickSource(screen, 1);
        Intent photo = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.getAction());
        Uri output = photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("net.zetetic.strip.provider", output.getAuthority());
        return photo;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A PNG of random pixels (random pixels keep it from compressing). */
    private static byte[] png(int width, int height, long seed) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // A fixed seed makes each image repeatable; different seeds make same-sized images differ.
        Random random = new Random(seed);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // TYPE_INT_RGB ignores nextInt's top byte, leaving random red, green and blue.
                image.setRGB(x, y, random.nextInt());
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /**
     * BitmapFactory.decodeFile telling the image's MIME type, as Android's does; the host's legacy
     * graphics (the only ones it has on every processor) tell it only when decoding a stream.
     */
    @Implements(BitmapFactory.class)
    public static class FileDecoding extends ShadowBitmapFactory {
        @Implementation
        protected static Bitmap decodeFile(String pathName, BitmapFactory.Options options) {
            // Decoding the stream fills options.outMimeType; a missing or unreadable file gives
            // null, as decodeFile does on Android.
            try (InputStream in = new FileInputStream(pathName)) {
                return BitmapFactory.decodeStream(in, null, options);
            } catch (IOException e) {
                return null;
            }
        }
    }

    /** The photo library the GET_CONTENT pick is answered from: the files of a folder, by name. */
    public static class Library extends ContentProvider {
        /**
         * Set by library before each pick; shared by every Library instance.
         */
        static File folder;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            File file = new File(folder, uri.getLastPathSegment());
            // Columns come back in the order requested; a column not handled below stays null.
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (projection[i].equals(MediaStore.MediaColumns.MIME_TYPE)) {
                    // Chosen by file extension, so the name sets the type the app sees, as with
                    // notes.txt.
                    row[i] = URLConnection.guessContentTypeFromName(file.getName());
                } else if (projection[i].equals(OpenableColumns.DISPLAY_NAME)) {
                    row[i] = file.getName();
                } else if (projection[i].equals(OpenableColumns.SIZE)) {
                    // The file's byte count; for scan.png it exceeds MaxFileSize, which leads to
                    // the compress prompt.
                    row[i] = file.length();
                }
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opened read-only whatever mode is asked for.
            return ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // No type here; the query's MIME_TYPE column is the only type the provider offers.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The library is only read; every write throws.
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }
    }
}
