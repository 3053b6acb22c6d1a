/*
 * Seeds three faults into a first-run database and runs IntegrityCheck.validate on the schema
 * manager's database: an entry whose category id matches no category, a field whose entry id
 * matches no entry, and a null favorite flag. That pass must count each fault once. It must move
 * the entry to the unfiled category, give the field to a recovery entry that is also filed there,
 * and set the flag to false. A second pass must then succeed. Finally, no close-guard error
 * recorded since the reset may have a stack frame in IntegrityCheck.
 */
package net.zetetic.strip.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import net.zetetic.strip.models.Entry;
import net.zetetic.strip.models.Field;
import net.zetetic.strip.repositories.CategoryRepository;
import net.zetetic.strip.repositories.Databases;
import net.zetetic.strip.repositories.DefaultDataStore;
import net.zetetic.strip.repositories.EntryRepository;
import net.zetetic.strip.repositories.FieldRepository;
import net.zetetic.strip.repositories.SchemaManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;

@RunWith(RobolectricTestRunner.class)
public class IntegrityCheckTest {

    @After
    public void close() {
        Databases.closeAll();
    }

    @Test
    public void validateRepairsOrphansAndNullFavoritesAndReportsThem() {
        Databases.firstRun();
        Entry lost = new Entry();
        lost.categoryId = "a deleted category";
        lost.name = "Lost";
        new EntryRepository().save(lost);
        Field stray = new Field(null, "a deleted entry", 0, "zt-d3a4b5521d7faec63d78c8a11bd5f627", "secret");
        new FieldRepository().save(stray);
        // The null is written by SQL after the save, so the repository's own handling of the flag
        // is bypassed.
        new DefaultDataStore().executeNonQuery("UPDATE entries SET is_favorite = NULL WHERE id = ?;", new Object[] { lost.id });

        // As the settings screen's IntegrityCheckTask runs it.
        ShadowCloseGuard.reset();
        // The close guard was reset just before this, so the errors checked at the end come only
        // from the two validate runs.
        IntegrityCheckResult result = new IntegrityCheck(SchemaManager.getInstance().getDatabase()).validate();

        assertTrue(result.getIntegrityCheckSuccess());
        assertTrue(result.getCipherIntegrityCheckSuccess());
        assertEquals(1, result.getOrphanedEntryCount());
        assertEquals(1, result.getOrphanedFieldCount());
        assertEquals(1, result.getNullFavoritesCount());
        String unfiled = new CategoryRepository().findByName(IntegrityCheck.UnfiledCategoryName).get().id;
        Entry repaired = new EntryRepository().findById(lost.id).get();
        assertEquals(unfiled, repaired.categoryId);
        assertFalse(repaired.is_favorite);
        Entry recovered = new EntryRepository().findByName(IntegrityCheck.OrphanedFieldsEntryName).get();
        assertEquals(unfiled, recovered.categoryId);
        assertEquals(recovered.id, new FieldRepository().findById(stray.id).get().entryId);

        // A second pass finds nothing left to repair and reports success.
        assertTrue(new IntegrityCheck(SchemaManager.getInstance().getDatabase()).validate().success());
        // No cursor the checks opened is left open (the one of an empty cipher_integrity_check was).
        for (Throwable open : ShadowCloseGuard.getErrors()) {
            for (StackTraceElement frame : open.getStackTrace()) {
                assertNotEquals(IntegrityCheck.class.getName(), frame.getClassName());
            }
        }
    }
}
