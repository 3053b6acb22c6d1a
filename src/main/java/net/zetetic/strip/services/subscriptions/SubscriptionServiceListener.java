/*
 * Declares callbacks for the stages of connecting to Google Play, loading products and purchases,
 * and purchasing. Each error method receives an int billing response code, which
 * SubscriptionService.getTitle can turn into localized text.
 */
package net.zetetic.strip.services.subscriptions;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface SubscriptionServiceListener {
    void onConnectingGooglePlay();
    void onGooglePlayConnectionError(int response);
    void onLoadingProducts();
    void onProductsLoaded(List<SubscriptionProduct> products);
    void onLoadProductsError(int reponse);
    void onPurchaseCanceled();
    void onPurchaseError(int reponse);
    void onPurchasesLoaded(List<Purchase> purchases);
    void onLoadPurchasesError(int response);
    void onLaunchBillingFlowError(int response);
    void onCompletePurchases(List<Purchase> purchases);
}
