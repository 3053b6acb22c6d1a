/*
 * Callback invoked with an AuthenticationResult once authentication completes.
 */
package net.zetetic.strip.views.listeners;

import net.zetetic.strip.models.AuthenticationResult;

public interface AuthenticationListener {
    public void authenticationCompleted(AuthenticationResult result);
}
