/*
 * Checks under Robolectric that every id ImageRepository lists names a drawable in the app's
 * resources, and that the list holds exactly 205 ids.
 */
package net.zetetic.strip;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Resources;


import net.zetetic.strip.repositories.ImageRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The icon list's ids name drawables of the linked resource package. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceIdsTest {

    @Test
    public void everyImageRepositoryIdIsADrawable() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        for (int id : new ImageRepository().getImageResources()) {
            // getResourceTypeName throws Resources.NotFoundException for an id the resources lack,
            // so an unknown id fails here too.
            assertEquals("drawable", resources.getResourceTypeName(id));
        }
        // A second ImageRepository is built for the count, so ids added or dropped change the
        // result.
        assertEquals(205, new ImageRepository().getImageResources().size());
    }
}
