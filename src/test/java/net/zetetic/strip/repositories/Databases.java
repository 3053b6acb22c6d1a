package net.zetetic.strip.repositories;

import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.Category;
import net.zetetic.strip.services.DefaultAuthenticationService;

import java.io.File;

/**
 * Shared steps of the data tests. The pool of open databases is static and so outlives the
 * Application of one test under Robolectric: each test starts from an empty pool.
 */
public final class Databases {
    public static final String PASSWORD = "correct horse battery";

    private Databases() {
    }

    /** Closes the pooled connection to strip.db, as a restart of the process does. */
    public static void closeAll() {
        SchemaManager manager = SchemaManager.getInstance();
        manager.close();
        SchemaManager.removeInstance(manager);
    }

    /** First run as the login screen does it: the password set, then the schema checked on display. */
    public static void firstRun() {
        closeAll();
        if (!new DefaultAuthenticationService().setPassword(PASSWORD) || !new DefaultDataStore().verifyApplicationSchemaApplied()) {
            throw new AssertionError("first run failed");
        }
    }

    /** The app's databases folder: strip.db and the sync working folders beside it. */
    public static File databases() {
        return CodebookApplication.getInstance().getDatabasePath(CodebookApplication.DATABASE_NAME).getParentFile();
    }

    public static void addCategory(String name) {
        Category category = new Category();
        category.name = name;
        new CategoryRepository().save(category);
    }

    public static boolean hasCategory(String name) {
        return new CategoryRepository().findByName(name).isPresent();
    }

    /**
     * Devices as app data folders. Under Robolectric one process runs one app, so the devices take
     * turns in it: a switch closes the database as a restart does, parks the running device's
     * databases folder (strip.db with the sync key and the sync bookkeeping, and the sync working
     * folders beside it) and puts the other device's folder in its place.
     */
    public static final class Devices {
        private final File parked;
        private String running;

        public Devices(File parked) {
            this.parked = parked;
        }

        /** Runs the named device: a new one with a first run, a known one unlocked; true if new. */
        public boolean switchTo(String device) {
            CodebookApplication application = CodebookApplication.getInstance();
            closeAll();
            File live = databases();
            File folder = new File(parked, device);
            boolean known = folder.exists();
            // The first device keeps the folder the app started with.
            if (running != null && (!live.renameTo(new File(parked, running)) || !(known ? folder.renameTo(live) : live.mkdirs()))) {
                throw new AssertionError("cannot switch from " + running + " to " + device);
            }
            running = device;
            application.setSyncKey(null);
            application.createBackupDirectory();
            application.createSyncDirectories();
            if (!known) {
                firstRun();
            } else if (!new DefaultAuthenticationService().authenticate(PASSWORD) || !new DefaultDataStore().verifyApplicationSchemaApplied()) {
                throw new AssertionError("unlock failed on " + device);
            }
            return !known;
        }
    }
}
