package net.zetetic.strip.services.sync.cloudconnect;

/**
 * Used to represent different HTTP status codes that are
 * relevant to performing requests to complete the OAuth
 * and file operations within Cloud Connect.
 */
public class HTTPStatus {
    /**
     * Callers compare against these exact values; other statuses count as failure.
     */
    public static final int NOT_FOUND = 404;
    public static final int OK = 200;
    public static final int NO_CONTENT = 204;
}
