package net.zetetic.strip.services.sync.codebookcloud.events;

/**
 * Event that requests removal of the Codebook Cloud halting error status.
 */
public record RemoveCodebookCloudHaltingErrorEvent() {
}
