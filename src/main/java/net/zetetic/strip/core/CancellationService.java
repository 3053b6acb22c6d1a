package net.zetetic.strip.core;

public interface CancellationService extends Cancellable {
    /**
     * Request cancellation of the running operation.
     */
    void cancel();
    /**
     * Adds another Cancellable whose state also counts toward isCancelled.
     */
    void monitor(Cancellable cancellable);
}
