/*
 * Abstract holder of two static notification methods. Both bodies are empty, so calling either one
 * has no effect on the listener.
 */
package net.zetetic.strip.services.subscriptions;

import java.util.List;

public abstract class SubscriptionListenerNotifier {

    public static void notifyError(SubscriptionServiceListener listener, int response) {
    }

    public static void notifyPurchases(SubscriptionServiceListener listener, List purchases){

    }

}
