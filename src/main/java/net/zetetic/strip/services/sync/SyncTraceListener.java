package net.zetetic.strip.services.sync;

import net.zetetic.strip.core.Clock;
import net.zetetic.strip.core.Consumer;
import net.zetetic.strip.core.TraceListener;
import net.zetetic.strip.helpers.CodebookApplication;

/**
 * Collects trace lines in memory until flush hands them out.
 */
public class SyncTraceListener implements TraceListener {
    private final StringBuffer buffer = new StringBuffer();
    private final Clock clock = CodebookApplication.getInstance().getClock();

    /**
     * The buffer is cleared even when byteConsumer is null, so those lines are dropped. getBytes
     * uses the platform default charset.
     */
    @Override
    public void flush(Consumer<byte[]> byteConsumer) {
        if (byteConsumer != null) {
            byteConsumer.accept(buffer.toString().getBytes());
        }
        buffer.delete(0, buffer.length());
    }

    @Override
    public void trace(String tag, String message) {
        // Each entry is one line: date stamp, tag, then message.
        String traceMessage = String.format("%s %s: %s\n", clock.getCurrentDateStamp(), tag, message);
        buffer.append(traceMessage);
    }
}
