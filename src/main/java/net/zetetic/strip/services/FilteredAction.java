/*
 * Wraps an action so that it runs only when the sender's class matches one of the trigger classes.
 * A class matches by name once any inner-class suffix is removed, or by being the same type or a
 * subtype.
 */
package net.zetetic.strip.services;

import net.zetetic.strip.helpers.ArgumentsRunnable;

public class FilteredAction {

  private final Class[] triggeredFrom;
  private final ArgumentsRunnable action;

  // drops everything from the last $ on, e.g. an inner class suffix
  private String stripSuffix(String string) {
    String result = string;

    // Example: class a.B$1 becomes class a.B; a $ at index 0 is left alone, because the check
    // needs a position above 0.
    if (string.indexOf("$") > 0) {
      result = string.substring(0, string.lastIndexOf("$"));
    }
    return result;
  }

  public FilteredAction(Class triggeredFrom, ArgumentsRunnable action) {
    this.triggeredFrom = new Class[1];
    this.triggeredFrom[0] = triggeredFrom;
    this.action = action;
  }

  public FilteredAction(Class[] triggeredFrom, ArgumentsRunnable action) {
    this.triggeredFrom = triggeredFrom;
    this.action = action;
  }

  public void send(Object object, Object... arguments) {
    // The action runs once for each matching trigger, so a sender that matches two triggers
    // invokes it twice.
    for (Class trigger : triggeredFrom) {
      String className1 = stripSuffix(object.getClass().toString());
      String className2 = stripSuffix(trigger.toString());

      if (className1.equals(className2) || trigger.isAssignableFrom(object.getClass())) {
        action.invoke(arguments);
      }
    }
  }
}
