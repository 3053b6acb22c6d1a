package net.zetetic.strip.services.sync.core;

import net.zetetic.strip.core.Either;
import net.zetetic.strip.core.Error;
import net.zetetic.strip.core.Unit;

/**
 * Creates and restores a backup of the data source. Used to provide failure capability to the sync process.
 */
public interface SessionSyncRollbackService {
    /**
     * Creates a backup on the local filesystem
     * @return Either an Error on failure, Unit on success
     */
    Either<Error, Unit> createBackup();

    /**
     * Restores a previous backup from the local filesystem
     * @return Either an Error on failure, Unit on success
     */
    Either<Error, Unit> rollback();

    /**
     * Discards the backup if no longer needed
     */
    void discardBackup();
}
