/*
 * Registry that maps each event name to one FilteredAction and forwards fired events to it. A
 * second registration under the same name replaces the first. Unknown names are ignored, and reset
 * discards all registrations.
 */
package net.zetetic.strip.services;

import java.util.HashMap;
import java.util.Map;

public class EventService {

  private static EventService instance;

  public static EventService getInstance() {
    if (instance == null) {
      instance = new EventService();
    }
    return instance;
  }

  private Map<String, FilteredAction> eventActions = new HashMap<>();

  public void fireEvent(Object object, String eventName, Object... eventArguments) {
    final FilteredAction filteredAction = eventActions.get(eventName);
    if (filteredAction != null) {
      filteredAction.send(object, eventArguments);
    }
  }

  public void registerForEvent(String eventName, FilteredAction filteredAction) {
    eventActions.put(eventName, filteredAction);
  }

  public void reset() {
    eventActions = new HashMap<>();
  }
}
