package net.zetetic.strip.services.sync.core;

/**
 * Evaluates the remote path for each type of required file in the sync process
 */
public interface SessionSyncDirectoryLocator {
    /**
     * The path used to store changesets on the remote
     *
     * @return the well-known remote path to store and retrieve changesets
     */
    String getChangesetsFilenamePath();

    /**
     * Retrieves the directory containing codebook metadata
     *
     * @return the directory containing codebook metadata instances
     */
    String getCodebookMetadataDirectoryPath();

    /**
     * Retrieves the location where codebook metadata should be stored
     *
     * @return the remote path to store codebook metadata
     */
    String getCodebookMetadataRemoteStoragePath();

    /**
     * Retrieves the root remote directory
     * @return the root remote directory
     */
    String getSynchronizationRootDirectoryPath();

    /**
     * The path used to store the changesets output
     *
     * @return the path of the changesets output file
     */
    String getChangesetsOutputFilenamePath();
}
