/*
 * Starts a fluent chain: from(...) wraps one or more classes in a FilteredActionBuilder.
 */
package net.zetetic.strip.helpers;

public class FilterEvents {
    public static FilteredActionBuilder from(Class filterClass) {
        return new FilteredActionBuilder(filterClass);
    }
    public static FilteredActionBuilder from(Class... filterClass) {
        return new FilteredActionBuilder(filterClass);
    }
}
