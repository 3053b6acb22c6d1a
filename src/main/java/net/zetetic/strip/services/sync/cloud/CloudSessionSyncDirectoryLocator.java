/*
 * Maps each sync file role to a path. The two changeset working databases sit under the
 * application's root synchronization directory. The metadata file sits under the application cloud
 * directory locally and under a fixed relative path on the remote store.
 */
package net.zetetic.strip.services.sync.cloud;

import net.zetetic.strip.core.ApplicationContext;
import net.zetetic.strip.core.Path;
import net.zetetic.strip.services.sync.core.SessionSyncDirectoryLocator;

/**
 * Encapsulates the locations of the local and remote files used when synchronizing
 * with a user's cloud storage provider.
 */
public class CloudSessionSyncDirectoryLocator implements SessionSyncDirectoryLocator {
    private final ApplicationContext applicationContext;
    private final String CodebookMetadataFile;
    private final String RemoteShardsDirectory;

    public CloudSessionSyncDirectoryLocator(ApplicationContext applicationContext) {
        // Relative remote folder, joined below to give "Zetetic/Shards/codebook-metadata.db".
        RemoteShardsDirectory = "Zetetic/Shards";
        CodebookMetadataFile = "codebook-metadata.db";
        this.applicationContext = applicationContext;
    }

    @Override
    public String getChangesetsFilenamePath() {
        // The directory is asked of applicationContext on every call, so a changed root is picked
        // up at once.
        return Path.combine(applicationContext.getRootSynchronizationDirectory(), "changesets.db");
    }

    @Override
    public String getChangesetsOutputFilenamePath() {
        return Path.combine(applicationContext.getRootSynchronizationDirectory(), "changesets-output.db");
    }


    // Cloud specific stuff
    @Override
    public String getCodebookMetadataDirectoryPath() {
        return Path.combine(applicationContext.getApplicationCloudDirectory(), CodebookMetadataFile);
    }

    @Override
    public String getCodebookMetadataRemoteStoragePath() {
        // Joined with a literal "/" instead of Path.combine, so the remote separator stays the
        // same whatever the local file system uses.
        return String.format("%s/%s", RemoteShardsDirectory, CodebookMetadataFile);
    }

    @Override
    public String getSynchronizationRootDirectoryPath() {
        return applicationContext.getApplicationCloudDirectory();
    }

}
