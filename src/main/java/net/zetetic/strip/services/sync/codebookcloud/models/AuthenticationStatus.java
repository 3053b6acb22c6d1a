/*
 * Two-valued outcome of an OAuth sign-in, set by OAuthAuthenticationResult's factories.
 */
package net.zetetic.strip.services.sync.codebookcloud.models;

public enum AuthenticationStatus {
UnAuthenticated,
Authenticated,
}
