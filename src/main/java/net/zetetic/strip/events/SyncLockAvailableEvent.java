/*
 * Immutable single-flag record whose canonical constructor only stores isAvailable.
 */
package net.zetetic.strip.events;

public record SyncLockAvailableEvent(boolean isAvailable) {

    public SyncLockAvailableEvent(boolean isAvailable) {
        this.isAvailable = isAvailable;
    }
}
