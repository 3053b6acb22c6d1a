/*
 * Timber tree that keeps only INFO and ERROR messages. It formats each one as date, tag, message
 * and, if present, the throwable's toString. It then appends the line to a shared InMemoryLogStore
 * and passes it to an optional listener.
 */
package net.zetetic.strip.helpers;

import java.util.Locale;

import timber.log.Timber;

public class InMemoryLoggingTree extends Timber.Tree {
    private final InMemoryLogStore logs;
    private LogListener logListener;

    public interface LogListener {
        void logReceived(String logEntry);
    }

    public InMemoryLoggingTree(InMemoryLogStore store) {
        logs = store;
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable throwable) {
        DateFormatter.currentDateToString();
        // The try drops any exception, including one from the listener, so a log call never throws
        // back to its caller.
        try {
            tag = StringHelper.isNullOrEmpty(tag) ? "[unspecified-tag]" : tag;
            String logStatement = throwable != null ?
                    String.format(Locale.getDefault(), "%s %s %s %s",
                            DateFormatter.currentDateToString(), tag, message, throwable.toString()) :
                    String.format(Locale.getDefault(), "%s %s %s",
                            DateFormatter.currentDateToString(), tag, message);
            // Locking the store keeps check, eviction and add together, so two loggers can't both
            // see room and overfill it.
            synchronized (logs) {
                if (logs.remainingCapacity() == 0) {
                    logs.removeFirst();
                }
                logs.add(logStatement);
            }
            if (logListener != null) {
                logListener.logReceived(logStatement);
            }
        } catch(Exception ex) {}
    }

    @Override
    protected boolean isLoggable(String tag, int priority) {
        return priority == android.util.Log.ERROR || priority == android.util.Log.INFO;
    }

    public void setLogListener(LogListener listener) {
        logListener = listener;
    }
}
