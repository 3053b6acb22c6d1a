package net.zetetic.strip.services.sync.cloudconnect;

/**
 * Used to notify the listener of when OAuth token payload (access and refresh tokens)
 * have been retrieved from the server.
 */
public interface OAuthTokenListener {
    /**
     * tokens is null when the request failed or its response could not be parsed.
     */
    void tokensAcquired(OAuthTokenPair tokens);
}
