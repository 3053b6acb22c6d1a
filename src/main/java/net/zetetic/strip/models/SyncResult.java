/*
 * Outcome of a sync run: its result type and, when one occurred, the exception. getException wraps
 * the exception in a Guava Optional.
 */
package net.zetetic.strip.models;

import com.google.common.base.Optional;

public class SyncResult {
    private final SyncResultType type;
    private final Exception exception;

    public SyncResult(SyncResultType type) {
        this(type, null);
    }

    public SyncResult(SyncResultType type, Exception exception) {
        this.type = type;
        this.exception = exception;
    }

    public Optional<Exception> getException() {
        // A null exception maps to absent, so callers never receive null from this method.
        return (this.exception == null) ? Optional.absent() : Optional.of(this.exception);
    }

    public SyncResultType getSyncResultType() {
        return type;
    }
}
