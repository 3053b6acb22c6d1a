/*
 * Drives the authentication service as the app uses it after a first run. A wrong password leaves
 * nothing cached or open, while the right one opens the database with its schema and starts
 * session tracking. After a password change only the new password opens the database, and it still
 * holds the same entries. The change is tried once with the cached password in place and once with
 * it cleared. The lock helper closes every database and clears the cached password, so each check
 * starts from the state of a restart.
 */
package net.zetetic.strip.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.Category;
import net.zetetic.strip.models.Entry;
import net.zetetic.strip.models.FieldType;
import net.zetetic.strip.models.SyncKey;
import net.zetetic.strip.repositories.CategoryRepository;
import net.zetetic.strip.repositories.Databases;
import net.zetetic.strip.repositories.DefaultDataStore;
import net.zetetic.strip.repositories.EntryRepository;
import net.zetetic.strip.repositories.FieldRepository;
import net.zetetic.strip.repositories.FieldTypeRepository;
import net.zetetic.strip.repositories.SchemaManager;
import net.zetetic.strip.repositories.ZeteticSyncRepository;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The master password as the login screen uses the service: set on first run, checked on unlock,
 * changed in settings.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest {
    private final CodebookApplication application = CodebookApplication.getInstance();
    private final AuthenticationService service = new DefaultAuthenticationService();

    @After
    public void close() {
        Databases.closeAll();
    }

    @Test
    public void setPasswordCreatesTheDatabaseAtSchema31WithDefaultTypesAndSampleData() {
        Databases.firstRun();

        List<String> types = new ArrayList<>();
        for (FieldType type : new FieldTypeRepository().findAll()) {
            types.add(type.mode);
        }
        // The default field types in the order findAll returns them; adding or reordering a type
        // changes this list.
        assertEquals(List.of("password", "pin", "field", "note", "url", "number", "email", "phone", "totp", "date", "saaction"), types);
        List<String> categories = new ArrayList<>();
        for (Category category : new CategoryRepository().findAll()) {
            categories.add(category.name + ":" + category.childEntries);
        }
        // Each sample category is listed as its localized name and its child entry count, with one
        // entry in each.
        assertEquals(List.of(application.getString(R.string.category_logins) + ":1", application.getString(R.string.category_notes) + ":1"), categories);
        Entry login = new EntryRepository().findByName(application.getString(R.string.sample_data_entry_2)).get();
        // The sample login entry is found by its localized name and must carry eight fields.
        assertEquals(8, new FieldRepository().findByEntryId(login.id).size());
    }

    @Test
    public void rightPasswordOpensAndStartsSessionTrackingWrongPasswordIsRefused() {
        Databases.firstRun();
        // The sync key is saved before locking; the final assert expects the unlock to have
        // started a tracked session.
        new ZeteticSyncRepository().save(SyncKey.generateNew());
        lock();

        assertFalse(service.authenticate("not the password"));
        assertNull(application.getCachedPassword());
        assertNull(SchemaManager.getInstance().getDatabase());

        assertTrue(service.authenticate(Databases.PASSWORD));
        assertTrue(new DefaultDataStore().verifyApplicationSchemaApplied());
        // One change inside the session gives the stop something to queue, so it returns csn 1
        // rather than absent.
        new DefaultDataStore().executeNonQuery("UPDATE entries SET is_favorite = 0;", new Object[0]);
        // Going to the background stops the session that the open started.
        assertEquals(Optional.of(1L), application.stopSessionTracking());
    }

    @Test
    public void changingThePasswordWithACachedPasswordRekeys() {
        Databases.firstRun();
        List<String> before = entryNames();

        assertTrue(service.changePassword("a new password"));

        assertOnlyTheNewPasswordOpens("a new password", before);
    }

    @Test
    public void changingThePasswordWithoutACachedPasswordExports() {
        Databases.firstRun();
        List<String> before = entryNames();
        // Clearing the cached password is the only difference from the test above.
        application.setCachedPassword(null);

        assertTrue(service.changePassword("a new password"));

        assertOnlyTheNewPasswordOpens("a new password", before);
    }

    private void assertOnlyTheNewPasswordOpens(String password, List<String> before) {
        lock();
        // The old password must now fail, and the new one must open a database whose schema checks
        // out and whose sorted entry names match those read before the change.
        assertFalse(service.authenticate(Databases.PASSWORD));
        assertTrue(service.authenticate(password));
        assertTrue(new DefaultDataStore().verifyApplicationSchemaApplied());
        assertEquals(before, entryNames());
    }

    /** The state after a restart: nothing open, no password cached. */
    private void lock() {
        Databases.closeAll();
        application.setCachedPassword(null);
    }

    private static List<String> entryNames() {
        List<String> names = new ArrayList<>();
        for (Entry entry : new EntryRepository().findAll()) {
            names.add(entry.name);
        }
        // Sorting by natural order makes the comparison independent of the order in which findAll
        // returns entries.
        names.sort(null);
        return names;
    }
}
