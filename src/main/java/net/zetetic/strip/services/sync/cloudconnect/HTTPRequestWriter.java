package net.zetetic.strip.services.sync.cloudconnect;

import java.io.OutputStream;

/**
 * Used to write data to the output stream of an HTTP request.
 */
public interface HTTPRequestWriter {
    /**
     * Declares no checked exceptions, so implementations handle IOException themselves.
     */
    void write(OutputStream output);
}
