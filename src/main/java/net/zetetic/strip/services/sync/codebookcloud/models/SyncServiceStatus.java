/*
 * Immutable value describing the cloud sync state for display: a message, an icon, a foreground
 * color, whether to animate, and whether the state halts syncing or needs a subscription.
 */
package net.zetetic.strip.services.sync.codebookcloud.models;

public record SyncServiceStatus(String message, SyncServiceStatusIcon icon, int imageForegroundColor,
                                boolean animated, boolean isHaltingError, boolean isSubscriptionNeeded) {
}
