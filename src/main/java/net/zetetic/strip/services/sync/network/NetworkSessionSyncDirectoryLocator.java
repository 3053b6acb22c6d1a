/*
 * Builds the paths used by network sync. The output and metadata files sit under the local network
 * directory, which is read once when the object is built. The changesets file sits under the root
 * synchronization directory, which is read from the context on every call. The remote metadata
 * path is relative.
 */
package net.zetetic.strip.services.sync.network;

import net.zetetic.strip.core.ApplicationContext;
import net.zetetic.strip.core.Path;
import net.zetetic.strip.services.sync.core.SessionSyncDirectoryLocator;

public class NetworkSessionSyncDirectoryLocator implements SessionSyncDirectoryLocator {

    private static final String RemoteShardsDirectory = "Zetetic/Shards";
    private static final String CodebookMetadataFile = "codebook-metadata.db";

    final ApplicationContext applicationContext;
    private final String rootDirectoryPath;

    public NetworkSessionSyncDirectoryLocator(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
        // Captured once, so a later change to the context's local network directory is not seen
        // here. getChangesetsFilenamePath, by contrast, queries its directory on every call.
        this.rootDirectoryPath = applicationContext.getLocalNetworkDirectory();
    }

    @Override
    public String getChangesetsFilenamePath() {
        return Path.combine(this.applicationContext.getRootSynchronizationDirectory(), "changesets.db");
    }

    @Override
    public String getChangesetsOutputFilenamePath() {
        return Path.combine(this.rootDirectoryPath, "changesets-output.db");
    }

    @Override
    public String getCodebookMetadataDirectoryPath() {
        // Returns the path of the metadata file itself inside the root directory, not a directory.
        return Path.combine(rootDirectoryPath, CodebookMetadataFile);
    }

    @Override
    public String getCodebookMetadataRemoteStoragePath() {
        // Relative, with no leading slash: the shards folder joined with the metadata file name.
        return  Path.combine(RemoteShardsDirectory, CodebookMetadataFile);
    }

    @Override
    public String getSynchronizationRootDirectoryPath() {
        return rootDirectoryPath;
    }
}
