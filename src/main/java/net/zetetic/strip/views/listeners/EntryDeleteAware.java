/*
 * Callback notified by EntryDeleteListener once an entry deletion finishes.
 */
package net.zetetic.strip.views.listeners;

public interface EntryDeleteAware {
    void entryDeleted();
}
