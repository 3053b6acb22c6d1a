package net.zetetic.strip.services.sync;

import net.zetetic.strip.core.Clock;
import net.zetetic.strip.core.Consumer;
import net.zetetic.strip.core.TraceListener;
import net.zetetic.strip.helpers.CodebookApplication;

/**
 * Collects the trace lines of one run in memory. Each flush hands out every line so far, so the
 * last store of the trace holds the whole run, also when a nested run stored it before.
 */
public class SyncTraceListener implements TraceListener {
    private final StringBuffer buffer = new StringBuffer();
    private final Clock clock = CodebookApplication.getInstance().getClock();

    /**
     * getBytes uses the platform default charset.
     */
    @Override
    public void flush(Consumer<byte[]> byteConsumer) {
        if (byteConsumer != null) {
            byteConsumer.accept(buffer.toString().getBytes());
        }
    }

    @Override
    public void trace(String tag, String message) {
        // Each entry is one line: date stamp, tag, then message.
        String traceMessage = String.format("%s %s: %s\n", clock.getCurrentDateStamp(), tag, message);
        buffer.append(traceMessage);
    }
}
