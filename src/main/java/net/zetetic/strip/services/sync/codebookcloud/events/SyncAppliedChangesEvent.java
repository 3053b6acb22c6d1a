/*
 * An event with no payload; only its type matters to subscribers.
 */
package net.zetetic.strip.services.sync.codebookcloud.events;

public class SyncAppliedChangesEvent {
  public SyncAppliedChangesEvent() {}
}
