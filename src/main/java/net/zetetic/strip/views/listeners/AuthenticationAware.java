/*
 * Callback through which an implementer receives a Boolean authentication outcome.
 */
package net.zetetic.strip.views.listeners;

public interface AuthenticationAware {
    public void sendAuthenticationResults(Boolean authenticationSucceeded);
}
