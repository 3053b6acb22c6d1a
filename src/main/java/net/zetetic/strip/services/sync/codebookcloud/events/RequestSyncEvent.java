/*
 * Asks for an automatic sync. RequestSyncMonitor turns it into a PerformSyncEvent with the Sync
 * operation only when auto-sync is on, no edit is in progress and no sync is running. Both flags
 * default to false.
 */
package net.zetetic.strip.services.sync.codebookcloud.events;

public class RequestSyncEvent {
  private final boolean remoteDatabaseRestored;
  private final boolean userInitiated;
  public RequestSyncEvent() {
    this(false, false);
  }
  public boolean isRemoteDatabaseRestored() {
    return this.remoteDatabaseRestored;
  }
  public boolean isUserInitiated() { return this.userInitiated; }
  public RequestSyncEvent(boolean remoteDatabaseRestored) {
    this(remoteDatabaseRestored, false);
  }

  public RequestSyncEvent(boolean remoteDatabaseRestored, boolean userInitiated) {
    this.remoteDatabaseRestored = remoteDatabaseRestored;
    this.userInitiated = userInitiated;
  }
}
