/*
 * Tests one item against a text constraint; implementations define the matching rule.
 */
package net.zetetic.strip.views.adapters;

public interface FilterPredicate<T> {
    boolean filter(T item, String constraint);
}
