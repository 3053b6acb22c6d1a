package net.zetetic.strip.repositories;

import net.zetetic.strip.services.DefaultAuthenticationService;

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
}
