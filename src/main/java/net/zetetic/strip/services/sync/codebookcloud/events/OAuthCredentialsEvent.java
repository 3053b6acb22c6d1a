/*
 * An event that carries a set of OAuth credentials to subscribers.
 */
package net.zetetic.strip.services.sync.codebookcloud.events;

import net.zetetic.strip.services.sync.codebookcloud.models.OAuthCredentials;

public record OAuthCredentialsEvent(OAuthCredentials credentials) {}
