/*
 * Sends an error message tagged with the sync mode it came from.
 */
package net.zetetic.strip.services.sync;

public interface SyncErrorNotifier {
    void sendError(String syncMode, String message);
}
