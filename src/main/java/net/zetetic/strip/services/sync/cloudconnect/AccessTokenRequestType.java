package net.zetetic.strip.services.sync.cloudconnect;

/**
 * Used to specify the behavior of requesting either an access token or new
 * access token using a refresh token.
 */
public enum AccessTokenRequestType {
    /**
     * Selects which parameter format AccessTokenRequest posts to the token URL.
     */
    AccessToken,
    RefreshAccessToken
}
