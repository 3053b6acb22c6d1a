/*
 * Runs repository edits against a store whose session stops are recorded, then checks that each
 * stop hands back a csn. It also checks that the sync evaluator replays the queued changesets into
 * a second keyed database, honouring the conflict authority it is given. Setup saves a fresh sync
 * key after the first run and opens the second database with that same key, so the queue and both
 * databases share one key. Teardown closes the second database before all the others. The last two
 * tests build outdated database files by hand and reopen them, so the migration stores upgrade
 * them in place.
 */
package net.zetetic.strip.repositories;

import static org.junit.Assert.assertEquals;

import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.strip.core.Either;
import net.zetetic.strip.core.Error;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.migrations.ApplicationMigrationStore;
import net.zetetic.strip.migrations.ChangesetsOutputMigrationStore;
import net.zetetic.strip.models.Category;
import net.zetetic.strip.models.ConflictAuthority;
import net.zetetic.strip.models.SyncKey;
import net.zetetic.strip.services.sync.cloud.CloudSessionSyncContext;
import net.zetetic.strip.services.sync.cloud.CloudSessionSyncEvaluator;
import net.zetetic.strip.services.sync.core.SessionSyncEvaluator;
import net.sqlcipher.database.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Edits made through the repositories are captured into sync/changesets.db, and the sync code
 * replays that queue into another database. Older files of both kinds are brought to the current
 * schema as they are opened.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTrackingTest {
    private final CodebookApplication application = CodebookApplication.getInstance();
    /**
     * A new key for each test instance; setup saves it, hands it to the context and uses it to
     * open the other database.
     */
    private final SyncKey syncKey = SyncKey.generateNew();
    /** The csn each stop of the repositories' sessions returned. */
    private final List<Optional<Long>> stops = new ArrayList<>();
    /**
     * Wraps the real stop so that each csn it returns is appended to stops in call order, while
     * the callers still get the same result.
     */
    private final DataStore store = new DefaultDataStore() {
        @Override
        public Optional<Long> stopSessionTracking() {
            Optional<Long> csn = super.stopSessionTracking();
            stops.add(csn);
            return csn;
        }
    };
    private CloudSessionSyncContext context;
    private SessionSyncEvaluator<?> evaluator;
    /** Another database of the app's schema, opened with the sync key as the sync code opens strip-temp.db. */
    private DataStore other;

    @Before
    public void unlockWithASyncKey() {
        Databases.firstRun();
        new ZeteticSyncRepository().save(syncKey);
        context = new CloudSessionSyncContext();
        context.setBlobLiteralSyncKey(syncKey.getBlobLiteralSyncKey());
        // Only the application, the store and the context are supplied; the tests reach the
        // evaluator through applyChangeset alone.
        evaluator = new CloudSessionSyncEvaluator(application, null, store, context, null, null, null, null, null);
        // Opened with the same blob-literal key the context carries, so the replay target shares
        // the key of the queue.
        other = new DefaultDataStore(application.getDatabasePath("strip-temp.db").getAbsolutePath(), syncKey.getBlobLiteralSyncKey(),
                new ApplicationMigrationStore(false));
    }

    @After
    public void close() {
        other.close();
        Databases.closeAll();
    }

    @Test
    public void editsAreCapturedOnStopAndReplayedIntoAnotherDatabase() {
        Category category = new Category();
        category.name = "Travel";
        category.image = Category.DEFAULT_IMAGE;
        CategoryRepository categories = new CategoryRepository(store);
        categories.save(category);
        category.name = "Journeys";
        categories.save(category);
        // Each save ran in its own tracked session, so the two stops yield csn 1 and then csn 2.
        assertEquals(List.of(Optional.of(1L), Optional.of(2L)), stops);

        // As the cloud sync replays downloaded changesets into its temporary database.
        Either<Error, Long> applied = evaluator.applyChangeset(application.getChangesetsFilename(), context, other, Optional.absent());
        // After both sessions are replayed into the fresh database, the result is 2, the csn of
        // the last queued changeset.
        assertEquals(Long.valueOf(2), applied.getValue());
        assertEquals("Journeys", new CategoryRepository(other).findById(category.id).get().name);
    }

    @Test
    public void aConflictKeepsTheLocalValueUnderLocalAuthorityAndTakesTheChangesetsUnderRemote() {
        Category category = new Category();
        category.name = "Travel";
        new CategoryRepository(store).save(category);
        // The first replay gives the other database the row as Travel, before the two sides
        // diverge.
        evaluator.applyChangeset(application.getChangesetsFilename(), context, other, Optional.absent());
        // Changing the row straight in the other database, outside any tracked session, makes the
        // next replay of the rename to Journeys meet a conflicting value.
        other.executeNonQuery("UPDATE categories SET name = ? WHERE id = ?;", new Object[] { "Holidays", category.id });
        category.name = "Journeys";
        new CategoryRepository(store).save(category);

        // The same queue file is replayed twice: under Local the other database keeps Holidays,
        // and then under Remote the queued Journeys wins.
        evaluator.applyChangeset(application.getChangesetsFilename(), context, other, Optional.of(ConflictAuthority.Local));
        assertEquals("Holidays", new CategoryRepository(other).findById(category.id).get().name);
        evaluator.applyChangeset(application.getChangesetsFilename(), context, other, Optional.of(ConflictAuthority.Remote));
        assertEquals("Journeys", new CategoryRepository(other).findById(category.id).get().name);

        // A session without changes queues nothing and keeps the csn.
        assertEquals(Optional.absent(), store.stopSessionTracking());
        // The csn stays at 2, the value the second save's session left.
        assertEquals(Long.valueOf(2), store.queryScalar("SELECT local_queue_csn FROM zetetic_sync;"));
    }

    /** A database from before the categories and types rebuilds, as an update of the app finds it. */
    @Test
    public void anUpgradedDatabaseKeepsItsIndexesAndRecordsCategoryDeletes() {
        String path = application.getDatabasePath("strip-old.db").getAbsolutePath();
        String key = syncKey.getBlobLiteralSyncKey();
        // Create a file at the current schema, then rewind its user version to 29 so that the next
        // open runs every migration after it.
        new DefaultDataStore(path, key, new ApplicationMigrationStore(false)).close();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, key, null);
        old.setVersion(29);
        old.close();

        DataStore upgraded = new DefaultDataStore(path, key, new ApplicationMigrationStore(false));
        // All four category and type indexes are counted by name, so the rebuilt tables must still
        // carry each one of them.
        assertEquals(Long.valueOf(4), upgraded.queryScalar("SELECT count(*) FROM sqlite_master WHERE type = 'index' AND name IN "
                + "('categories_name_id', 'categories_idx_idx', 'types_mode_idx', 'types_idx_idx');"));
        Category category = new Category();
        category.name = "Travel";
        new CategoryRepository(upgraded).save(category);
        // The delete bypasses the repository, so the tombstone row can only come from the database
        // itself recording deletes from categories.
        upgraded.executeNonQuery("DELETE FROM categories WHERE id = ?;", new Object[] { category.id });
        assertEquals("categories", upgraded.queryScalar("SELECT table_name FROM tombstone_deletes WHERE id = ?;", new Object[] { category.id }));
        upgraded.close();
    }

    /** A queue that has its csn column but not yet chunk_index keeps its sequence numbers. */
    @Test
    public void aQueueUpgradedForItsChunkIndexKeepsItsSequenceNumbers() {
        String path = application.getDatabasePath("changesets-old.db").getAbsolutePath();
        String key = syncKey.getBlobLiteralSyncKey();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, key, null);
        // A queue table laid out without chunk_index, holding one row at csn 7 with user version
        // 3, is what ChangesetsOutputMigrationStore has to upgrade.
        old.execSQL("CREATE TABLE changeset_queue ( id INTEGER PRIMARY KEY AUTOINCREMENT, occurred_at TEXT, "
                + "changeset BLOB NOT NULL, is_inverted INTEGER NOT NULL DEFAULT 0, csn INTEGER);");
        old.execSQL("INSERT INTO changeset_queue(changeset, csn) VALUES(x'00', 7);");
        old.setVersion(3);
        old.close();

        DataStore queue = new DefaultDataStore(path, key, new ChangesetsOutputMigrationStore());
        // The migration must carry the existing csn across, so a rebuilt table that lost it fails
        // here.
        assertEquals(Long.valueOf(7), queue.queryScalar("SELECT csn FROM changeset_queue;"));
        queue.close();
    }
}
