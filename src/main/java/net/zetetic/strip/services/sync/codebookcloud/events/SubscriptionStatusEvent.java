/*
 * An event that carries a subscription status to subscribers.
 */
package net.zetetic.strip.services.sync.codebookcloud.events;

import net.zetetic.strip.services.sync.codebookcloud.models.SubscriptionStatus;

public record SubscriptionStatusEvent(SubscriptionStatus status) {}
