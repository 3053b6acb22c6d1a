/*
 * Wraps another progress reporter and forwards only error reports to it. Every progress, connect,
 * begin, complete and disable event is dropped, so a caller gets errors without progress updates.
 */
package net.zetetic.strip.services.sync;

import net.zetetic.strip.services.sync.core.ProgressReporter;

public class ErrorReporter implements ProgressReporter {
    private final ProgressReporter reporter;

    public ErrorReporter(ProgressReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public void setDisabled() {
        // no-op
    }

    @Override
    public void raiseProgressUpdate(String format, Object... arguments) {
        // no-op
    }

    @Override
    public void raiseProgressUpdate(int remaining, String format, Object... arguments) {
        // no-op
    }

    @Override
    public void raiseBeginSync() {
        // no-op
    }

    @Override
    public void raiseComplete() {
        // no-op
    }

    @Override
    public void raiseConnect() {
        // no-op
    }

    @Override
    public void raiseError(String format, Object... arguments) {
        // A null wrapped reporter silences errors as well.
        if(reporter != null) {
            reporter.raiseError(format, arguments);
        }
    }
}
