package net.zetetic.strip.services.sync.codebookcloud.events;

import net.zetetic.strip.core.Result;
import net.zetetic.strip.services.sync.codebookcloud.models.SubscriptionStatus;

/**
 * Event carrying the subscription status result of a purchase made outside the app.
 */
public record OutOfAppPurchaseEvent(Result<SubscriptionStatus> subscriptionStatusResult) {}
