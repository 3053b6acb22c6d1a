/*
 * An event with no payload; subscribers match on its type alone.
 */
package net.zetetic.strip.services.sync.codebookcloud.events;

public class CancelSyncEvent {
  public CancelSyncEvent() {
  }
}
