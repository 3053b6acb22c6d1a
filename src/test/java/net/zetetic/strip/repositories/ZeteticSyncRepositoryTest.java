/*
 * Walks the sync key through its life in the repository: absent after the first run, then saved
 * twice so the second save replaces the first. It is read back from both the repository and the
 * application, then deleted, and the deletion is checked for its side effects.
 */
package net.zetetic.strip.repositories;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.SyncKey;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZeteticSyncRepositoryTest {

    @After
    public void close() {
        Databases.closeAll();
    }

    @Test
    public void theSyncKeyIsSavedReplacedReadAndDeleted() {
        Databases.firstRun();
        CodebookApplication application = CodebookApplication.getInstance();
        ZeteticSyncRepository repository = new ZeteticSyncRepository();
        assertFalse(repository.syncKeyExists());

        repository.save(SyncKey.generateNew());
        SyncKey replacement = SyncKey.generateNew();
        repository.save(replacement);
        assertTrue(repository.syncKeyExists());
        // Both the repository and the application return the second key's raw bytes, so the later
        // save replaced the first.
        assertArrayEquals(replacement.getRawKey(), repository.getSyncKey().getRawKey());
        assertArrayEquals(replacement.getRawKey(), application.getSyncKey().getRawKey());

        // Attaching the session-tracking database first means the delete must also detach it as
        // local and remove the changesets file.
        new DefaultDataStore().attachSessionTrackingDatabase();
        repository.deleteSyncKey();
        assertFalse(repository.syncKeyExists());
        assertNull(application.getSyncKey());
        assertFalse(new DefaultDataStore().isDatabaseAttached("local"));
        assertFalse(new File(application.getChangesetsFilename()).exists());
    }
}
