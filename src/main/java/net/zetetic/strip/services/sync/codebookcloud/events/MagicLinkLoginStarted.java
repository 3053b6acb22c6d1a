package net.zetetic.strip.services.sync.codebookcloud.events;

/**
 * Event class that signals that magic link login has been initiated
 */
public record MagicLinkLoginStarted() {
}
