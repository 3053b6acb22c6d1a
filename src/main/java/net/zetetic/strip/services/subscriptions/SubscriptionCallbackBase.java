/*
 * Declares an empty abstract class with no fields or methods, for other types to extend.
 */
package net.zetetic.strip.services.subscriptions;

public abstract class SubscriptionCallbackBase {}
