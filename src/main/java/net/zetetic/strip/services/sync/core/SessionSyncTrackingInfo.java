package net.zetetic.strip.services.sync.core;

import net.zetetic.strip.models.SyncKey;

/**
 * Represents an attached database that should be tracked during a Codebook Session Sync
 * session.
 */
public class SessionSyncTrackingInfo {
    /**
     * All three values are set once in the constructor and never checked, so a null key or alias
     * is passed on as given.
     */
    private final String databaseAlias;
    private final String databasePath;
    private final SyncKey syncKey;

    /**
     * Creates an instance of SessionSyncTrackingInfo
     * @param databasePath the path to the datastore on disk
     * @param databaseAlias the datastore alias expected in the data source
     * @param syncKey the synchronization key value of the source
     */
    public SessionSyncTrackingInfo(String databasePath, String databaseAlias, SyncKey syncKey){
        // The parameter order is path, alias, key. The first two are both Strings, so swapped
        // arguments still compile.
        this.databasePath = databasePath;
        this.databaseAlias = databaseAlias;
        this.syncKey = syncKey;
    }

    /**
     * The alias of the attached database
     * @return the datastore alias
     */
    public String getDatabaseAlias() {
        return databaseAlias;
    }

    /**
     * The path to the datastore on disk
     * @return the file path to the datastore
     */
    public String getDatabasePath() {
        return databasePath;
    }

    /**
     * The synchronization key of the datastore
     * @return the synchronization key
     */
    public SyncKey getSyncKey() {
        return syncKey;
    }
}
