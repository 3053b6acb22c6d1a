package net.zetetic.strip.repositories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.FileHelper;
import net.zetetic.strip.models.DatabaseInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseInfoRepositoryTest {

    @After
    public void close() {
        Databases.closeAll();
    }

    @Test
    public void reportsTheRecordCountsSizesAndVersions() {
        Databases.firstRun();

        DatabaseInfo info = new DatabaseInfoRepository().getDatabaseInfo();

        assertEquals(2, info.Categories);
        assertEquals(2, info.Entries);
        assertEquals(9, info.Fields);
        assertEquals(0, info.Attachments);
        assertEquals(31, info.UserVersion);
        assertEquals(FileHelper.getFileLengthAsString(CodebookApplication.getInstance().getDatabasePath("strip.db").length()), info.OnDisk);
        assertFalse(info.InMemory.isEmpty());
        assertFalse(info.SQLCipherVersion.isEmpty());
    }
}
