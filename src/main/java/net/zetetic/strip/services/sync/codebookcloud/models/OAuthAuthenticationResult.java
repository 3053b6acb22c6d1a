/*
 * Outcome of an OAuth sign-in, built only through two factories. Success gives Authenticated with
 * a null error. Failure gives UnAuthenticated and wraps its message in an Error. The private
 * constructor and setter keep the status and the error paired.
 */
package net.zetetic.strip.services.sync.codebookcloud.models;

import net.zetetic.strip.core.Error;

public class OAuthAuthenticationResult {
    private final AuthenticationStatus authenticationStatus;
    private Error error;
    private OAuthAuthenticationResult(AuthenticationStatus authenticationStatus) {
        this.authenticationStatus = authenticationStatus;
    }

    public static OAuthAuthenticationResult Success() {
        return new OAuthAuthenticationResult(AuthenticationStatus.Authenticated);
    }

    public static OAuthAuthenticationResult Failure(String error) {
        var result = new OAuthAuthenticationResult(AuthenticationStatus.UnAuthenticated);
        result.setError(new Error(error));
        return result;
    }

    private void setError(Error error) {
        this.error = error;
    }

    public AuthenticationStatus getAuthenticationStatus() {
        return authenticationStatus;
    }

    /**
     * Null for a successful result, so check the status before reading it.
     */
    public Error getError() {
        return error;
    }
}
