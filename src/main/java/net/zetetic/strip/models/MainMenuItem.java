/*
 * Main menu entries, each with a fixed integer value from 0 to 5 that follows declaration order.
 */
package net.zetetic.strip.models;

public enum MainMenuItem {
    Categories(0),
    Favorites(1),
    Recents(2),
    Search(3),
    Settings(4),
    Sync(5);

    private final int value;

    MainMenuItem(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
