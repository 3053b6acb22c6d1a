/*
 * Three sync operation kinds valued 0 to 2, separate from SyncOperation's values of 1 to 4.
 */
package net.zetetic.strip.models;

public enum SyncOperationType {
    Sync(0),
    Overwrite(1),
    Restore(2);

    private final int value;

    SyncOperationType(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }
}
