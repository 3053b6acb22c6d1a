package net.zetetic.strip.services.sync.cloudconnect;

import java.io.InputStream;

/**
 * Used to read data from the response of an HTTP request.
 */
public interface HTTPResponseReader {
    /**
     * Declares no checked exceptions, so implementations handle IOException themselves.
     */
    void read(InputStream input);
}
