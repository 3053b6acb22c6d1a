package net.zetetic.strip.core;

/**
 * Polled by running work to learn whether it should stop.
 */
public interface Cancellable {

    /**
     * Checks if cancellable operation has been cancelled
     * @return true if cancellable is cancelled
     */
    boolean isCancelled();
}
