package net.zetetic.strip.services.sync.core;

/**
 * Reports progress for file transfers
 */
public interface NetworkTransferProgressReporter {
    /**
     * Reports a progress change
     * @param progress the latest progress in bytes transferred
     */
    void reportProgress(long progress);
}
