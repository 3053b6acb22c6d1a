/*
 * RequestSyncMonitor serialises this sync request with Gson into SyncWorker's input data, and
 * SyncWorker reads the fields back from that JSON. The shorter constructors set the
 * remote-restored and user-initiated flags to false.
 */
package net.zetetic.strip.services.sync.codebookcloud.events;

import net.zetetic.strip.models.SyncOperation;

public class PerformSyncEvent {
  private final SyncOperation syncOperation;
  private final boolean remoteDatabaseRestored;
  /**
   * When this is true, RequestSyncMonitor asks WorkManager to expedite the job.
   */
  private final boolean userInitiated;

  public PerformSyncEvent(SyncOperation syncOperation) {
    this(syncOperation, false);
  }

  public SyncOperation getSyncOperation() {
    return syncOperation;
  }
  public boolean isRemoteDatabaseRestored() {
    return this.remoteDatabaseRestored;
  }
  public boolean isUserInitiated() { return this.userInitiated; }
  public PerformSyncEvent(SyncOperation operation, boolean databaseRestored) {
    this(operation, databaseRestored, false);
  }

  public PerformSyncEvent(SyncOperation operation, boolean databaseRestored, boolean userInitiated) {
    this.syncOperation = operation;
    this.remoteDatabaseRestored = databaseRestored;
    this.userInitiated = userInitiated;
  }
}
