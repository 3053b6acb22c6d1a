/*
 * An event that tells subscribers whether sync reporting is available.
 */
package net.zetetic.strip.services.sync.codebookcloud.events;

public record SyncReportingAvailabilityEvent(boolean isAvailable) {
}
