/*
 * Immutable pair of a progress percent and a message. The percent is stored as given, with no
 * range check.
 */
package net.zetetic.strip.models;

public class ProgressValue {
    private final int percent;
    private final String message;

    public ProgressValue(int percent, String message) {
        this.percent = percent;
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }

    public int getPercent() {
        return this.percent;
    }
}
