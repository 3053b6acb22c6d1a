/*
 * Holds the classes given to FilterEvents.from, and thenInvoke pairs them with an
 * ArgumentsRunnable in a new FilteredAction.
 */
package net.zetetic.strip.helpers;

import net.zetetic.strip.services.FilteredAction;

public class FilteredActionBuilder {
    private final Class[] filterClasses;

    public FilteredActionBuilder(Class filterClass) {
        this.filterClasses = new Class[] { filterClass };
    }

    /**
     * The array is stored as passed, not copied.
     */
    public FilteredActionBuilder(Class[] filterClasses) {
        this.filterClasses = filterClasses;
    }

    public FilteredAction thenInvoke(ArgumentsRunnable action) {
        return new FilteredAction(filterClasses, action);
    }
}
