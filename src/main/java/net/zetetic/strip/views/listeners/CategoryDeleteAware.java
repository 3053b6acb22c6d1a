/*
 * Callback that CategoryDeleteListener notifies after deleting a category.
 */
package net.zetetic.strip.views.listeners;

public interface CategoryDeleteAware {
    public void categoryDeleted();
}
