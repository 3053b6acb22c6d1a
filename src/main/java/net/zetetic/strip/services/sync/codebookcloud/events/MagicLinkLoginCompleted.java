package net.zetetic.strip.services.sync.codebookcloud.events;

import net.zetetic.strip.services.sync.codebookcloud.models.OAuthAuthenticationResult;

/**
 * Event class that contains the results from a magic link login request
 */
public record MagicLinkLoginCompleted(OAuthAuthenticationResult result) { }
