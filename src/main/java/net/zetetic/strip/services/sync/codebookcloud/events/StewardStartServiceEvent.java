/*
 * An event with no payload; subscribers react to its type alone.
 */
package net.zetetic.strip.services.sync.codebookcloud.events;

public class StewardStartServiceEvent {
  public StewardStartServiceEvent() {
  }
}
