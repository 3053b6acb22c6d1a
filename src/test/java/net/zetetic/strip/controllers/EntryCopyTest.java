/*
 * Builds an image attachment with a thumbnail and a binary on the sample note directly through the
 * repository. It then copies and pastes the note through the entry list's context menu and
 * inspects the stored copy. The checks cover the pasted name and text, the attachment's new ids,
 * name, thumbnail bytes and file bytes, and that the note's own attachment and file still exist.
 */
package net.zetetic.strip.controllers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.google.common.base.Optional;

import net.zetetic.strip.models.Entry;
import net.zetetic.strip.models.attachments.Attachment;
import net.zetetic.strip.models.attachments.AttachmentType;
import net.zetetic.strip.models.attachments.Binary;
import net.zetetic.strip.models.attachments.Thumbnail;
import net.zetetic.strip.repositories.AttachmentRepository;
import net.zetetic.strip.repositories.BinaryRepository;
import net.zetetic.strip.repositories.EntryRepository;
import net.zetetic.strip.repositories.FieldRepository;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Entry copy and paste (EntriesList) is a deep copy: a pasted note gets "copy" after the start of
 * its text and its name from that text, and an attachment is copied with its thumbnail and file
 * under new ids, leaving the original's in place.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryCopyTest {

    private final EntryRepository entries = new EntryRepository();
    private final AttachmentRepository attachments = new AttachmentRepository();

    @After
    public void close() {
        Launcher.closeAll();
    }

    @Test
    public void aPastedNoteIsRenamedAndItsAttachmentCopied() throws Exception {
        CategoriesActivity screen = Launcher.firstRun();
        // The first run creates this note. The attachment is saved before the list is opened, so
        // the copy has something to carry over.
        Entry note = entries.findByName("Welcome to Passwords").get();
        Attachment scan = new Attachment();
        scan.setEntryId(note.id);
        scan.setName("scan.png");
        scan.setMimeType("image/png");
        scan.setAttachmentType(AttachmentType.Image);
        Thumbnail thumbnail = new Thumbnail();
        thumbnail.setBlob(new byte[] {1, 2});
        scan.setThumbnail(Optional.of(thumbnail));
        Binary file = new Binary();
        file.setBlob(new byte[] {3, 4, 5});
        scan.setBinary(file);
        // Saved with its thumbnail and binary. The later lookups through BinaryRepository rely on
        // both being stored.
        attachments.save(scan);

        // Row 1 of the categories list holds the note, which is row 0 once that category is open.
        Launcher.tap(Launcher.list(screen), 1);
        Launcher.contextMenu(Launcher.list(screen), 0, "Copy Entry");
        Launcher.contextMenu(Launcher.list(screen), 0, "Paste Entry");

        // Here " copy " lands after the first 24 characters of the text ("Passwords keeps your
        // inf"). The name is the first 30 characters of the result, ending in "copy ".
        Entry copy = entries.findByName("Passwords keeps your inf copy ").get();
        assertEquals("Passwords keeps your inf copy ormation in categories. Open the Logins category and select"
                + " Example Login to see a sample login with one field of each type.", new FieldRepository().findByEntryId(copy.id).get(0).value);
        // Exactly one attachment is expected on the copy.
        List<Attachment> copied = attachments.findByEntryId(copy.id);
        assertEquals(1, copied.size());
        Attachment copiedScan = copied.get(0);
        // A new id, so the copy is a separate attachment row.
        assertNotEquals(scan.getId(), copiedScan.getId());
        assertEquals("scan.png", copiedScan.getName());
        assertArrayEquals(new byte[] {1, 2}, copiedScan.getThumbnail().get().getBlob());
        // The file is fetched through the repository by attachment, not read from the attachment
        // object, so the check covers what was stored.
        Binary copiedFile = new BinaryRepository().findByAttachment(copiedScan);
        assertNotEquals(file.getId(), copiedFile.getId());
        assertArrayEquals(new byte[] {3, 4, 5}, copiedFile.getBlob());
        // The original note still has its one attachment, and its file still holds the same three
        // bytes.
        assertEquals(1, attachments.findByEntryId(note.id).size());
        assertArrayEquals(new byte[] {3, 4, 5}, new BinaryRepository().findByAttachment(scan).getBlob());
    }
}
