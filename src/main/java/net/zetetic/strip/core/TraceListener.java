/*
 * Declares trace, taking a category and message, and flush, taking a byte-array Consumer.
 */
package net.zetetic.strip.core;

public interface TraceListener {

    public void flush(Consumer<byte[]> consumer);

    public void trace(String category, String message);
}
