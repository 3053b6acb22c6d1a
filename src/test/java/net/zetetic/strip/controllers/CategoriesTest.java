/*
 * Drives the categories screen through Launcher and checks the outcome against CategoryRepository,
 * which reads the database the screen writes. The first test starts from first-run data, where row
 * 0 is Logins with one entry. It adds a category, edits it, opens it and deletes it. The second
 * test saves a category behind the screen's back and then posts a SyncAppliedChangesEvent on the
 * default EventBus. The third rotates the screen while a delete confirmation is showing.
 */
package net.zetetic.strip.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.fragments.CategoriesList;
import net.zetetic.strip.controllers.fragments.EntriesList;
import net.zetetic.strip.models.Category;
import net.zetetic.strip.repositories.CategoryRepository;
import net.zetetic.strip.services.sync.codebookcloud.events.SyncAppliedChangesEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Categories (CategoriesList in CategoriesActivity): the list with entry counts, a category added
 * with an icon picked in ImageSelector, renamed, opened, and deleted, and the list reloaded when a
 * sync applied changes.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

    /**
     * Used to check saved rows directly, without relying on what the list shows.
     */
    private final CategoryRepository categories = new CategoryRepository();

    @After
    public void close() {
        Launcher.closeAll();
    }

    @Test
    public void addRenameOpenAndDeleteACategory() throws Exception {
        // firstRun returns the categories screen already populated with the first-run data checked
        // in the next two lines.
        CategoriesActivity screen = Launcher.firstRun();
        assertEquals("Logins", rowText(screen, 0, R.id.category_row_name));
        assertEquals("1", rowText(screen, 0, R.id.category_row_child_count));

        shadowOf(screen).clickMenuItem(R.id.AddCategoryMenu);
        ((EditText) screen.findViewById(R.id.edit_category_name)).setText("Banking");
        screen.findViewById(R.id.category_image_button).performClick();
        ((GridView) screen.findViewById(R.id.imageGrid)).performItemClick(null, 2, 0);
        Launcher.settle();
        shadowOf(screen).clickMenuItem(R.id.menu_save_edit_category);
        Launcher.settle();
        // findByName returns an Optional; get throws if the save stored nothing named "Banking".
        Category banking = categories.findByName("Banking").get();
        assertEquals("icon_building_house.png", banking.image);
        // A saved category opens its (empty) entries list.
        assertEquals(banking.id, ((EntriesList) Launcher.top(screen)).categoryId);
        assertEquals("Banking", screen.getSupportActionBar().getTitle());

        screen.onBackPressed();
        Launcher.settle();
        // Row 0 is now the new category, as the check on the editor's text confirms.
        Launcher.contextMenu(Launcher.list(screen), 0, "Edit");
        EditText name = screen.findViewById(R.id.edit_category_name);
        assertEquals("Banking", name.getText().toString());
        name.setText("Bank");
        shadowOf(screen).clickMenuItem(R.id.menu_save_edit_category);
        Launcher.settle();
        screen.onBackPressed();
        Launcher.settle();
        assertEquals("Bank", categories.findById(banking.id).get().name);

        // An empty category goes at once; one with entries only once the deletion is confirmed.
        Launcher.contextMenu(Launcher.list(screen), 0, "Delete");
        assertFalse(categories.findById(banking.id).isPresent());
        Launcher.contextMenu(Launcher.list(screen), 0, "Delete");
        Launcher.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(categories.findByName("Logins").isPresent());
        // With both deleted, Notes moves up to row 0.
        assertEquals("Notes", rowText(screen, 0, R.id.category_row_name));

        // Tapping Notes opens its entries list under that name.
        Launcher.tap(Launcher.list(screen), 0);
        assertEquals("Notes", ((EntriesList) Launcher.top(screen)).categoryName);
    }

    @Test
    public void theListReloadsWhenASyncAppliedChanges() throws Exception {
        CategoriesActivity screen = Launcher.firstRun();
        Category travel = new Category();
        travel.name = "Travel";
        categories.save(travel);
        // A save made outside the screen leaves the shown list at two rows until something reloads
        // it.
        assertEquals(2, Launcher.list(screen).getCount());

        // After the event and a settle, the same fragment type is on top and now shows all three
        // categories.
        EventBus.getDefault().post(new SyncAppliedChangesEvent());
        Launcher.settle();
        assertTrue(Launcher.top(screen) instanceof CategoriesList);
        assertEquals(3, Launcher.list(screen).getCount());
    }

    /** A confirmation shown through a rotation is built again in the new screen, and still deletes. */
    @Test
    public void theDeleteConfirmationComesBackInTheRecreatedScreen() throws Exception {
        CategoriesActivity screen = Launcher.firstRun();
        Launcher.contextMenu(Launcher.list(screen), 0, "Delete");
        // recreate gives a new activity instance, as a rotation does.
        CategoriesActivity rotated = Launcher.recreate(screen);

        // The dialog's context may be wrapped, so base contexts are unwrapped until an activity is
        // reached; assertSame proves it is the new one.
        Context context = ShadowDialog.getLatestDialog().getContext();
        while (!(context instanceof CategoriesActivity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        assertSame(rotated, context);
        Launcher.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(categories.findByName("Logins").isPresent());
    }

    /**
     * getChildAt counts only laid-out children, so the position is relative to the first visible
     * row.
     */
    private static String rowText(MainActivity screen, int position, int id) {
        ListView list = Launcher.list(screen);
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }
}
