/*
 * An event whose flag, false by default, tells subscribers whether the current operation should be
 * cancelled as well.
 */
package net.zetetic.strip.services.sync.codebookcloud.events;

public class StewardStopServiceEvent {
    private final boolean shouldCancelOperation;
    public StewardStopServiceEvent() {
        this(false);
    }
    public boolean getShouldCancelOperation() {
        return this.shouldCancelOperation;
    }
    public StewardStopServiceEvent(boolean shouldCancelOperation) {
        this.shouldCancelOperation = shouldCancelOperation;
    }
}
