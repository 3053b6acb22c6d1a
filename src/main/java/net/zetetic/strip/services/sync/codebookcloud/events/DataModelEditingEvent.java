/*
 * Reports whether the data model is being edited; RequestSyncMonitor ignores automatic sync
 * requests while this is true.
 */
package net.zetetic.strip.services.sync.codebookcloud.events;

public class DataModelEditingEvent {
  private final boolean editing;

  public DataModelEditingEvent(boolean editing) {
    this.editing = editing;
  }

  public boolean isEditing() {
    return editing;
  }
}
