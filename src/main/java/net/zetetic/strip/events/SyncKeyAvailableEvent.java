/*
 * Immutable record holding one flag; the constructor only assigns it.
 */
package net.zetetic.strip.events;

public record SyncKeyAvailableEvent(boolean available) {

    public SyncKeyAvailableEvent(boolean available) {
        this.available = available;
    }
}
