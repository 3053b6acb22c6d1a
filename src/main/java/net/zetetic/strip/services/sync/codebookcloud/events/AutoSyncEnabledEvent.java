/*
 * An event that tells subscribers whether automatic sync has been switched on or off.
 */
package net.zetetic.strip.services.sync.codebookcloud.events;

public class AutoSyncEnabledEvent {
  private final boolean isEnabled;

  public AutoSyncEnabledEvent(boolean isEnabled) {
    this.isEnabled = isEnabled;
  }

  public boolean isEnabled() {
    return isEnabled;
  }
}
