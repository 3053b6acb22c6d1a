package net.zetetic.strip.helpers;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import net.zetetic.strip.models.Entry;
import net.zetetic.strip.repositories.Databases;
import net.zetetic.strip.repositories.DefaultDataStore;
import net.zetetic.strip.repositories.ImageRepository;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/**
 * Icon names: every icon name the database holds after the first run (the sample data's), and the
 * default entry and note icons, name a drawable of ImageRepository's icon list, the list the icon
 * picker offers and whose names it stores.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageResourceTest {

    @After
    public void close() {
        Databases.closeAll();
    }

    @Test
    public void storedIconNamesResolveToTheIconList() {
        Databases.firstRun();
        Set<String> listed = new HashSet<>();
        for (int id : new ImageRepository().getImageResources()) {
            listed.add(ImageResource.getImageNameByResource(id));
        }
        Set<String> stored = new HashSet<>();
        stored.add(Entry.Images.DefaultEntryImage);
        stored.add(Entry.Images.DefaultNoteImage);
        Cursor cursor = new DefaultDataStore().executeQuery("SELECT image FROM categories UNION SELECT image FROM entries;");
        while (cursor.moveToNext()) {
            stored.add(cursor.getString(0));
        }
        cursor.close();
        for (String name : stored) {
            assertTrue(name, listed.contains(name));
            assertNotNull(name, ImageResource.getDrawableFrom(name));
        }
    }
}
