/*
 * Wraps a Google Play BillingClient in one lazily created shared instance. It loads subscription
 * product details and owned subscription purchases, launches purchase and plan-change flows, and
 * reports each outcome as a Result passed to an Action callback. loadProducts and loadPurchases
 * use the client directly when it is ready. Otherwise they go through connect, which builds a
 * fresh client and retries failed setup a bounded number of times. Purchase outcomes arrive later
 * through onPurchasesUpdated, which forwards them to the single stored callback. Failures carry
 * the localized title that getTitle picks for the billing response code.
 */
package net.zetetic.strip.services.subscriptions;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.core.Result;
import net.zetetic.strip.core.generic.Action;
import net.zetetic.strip.helpers.CodebookApplication;

import org.joda.time.DateTime;

import timber.log.Timber;

public class SubscriptionService
implements PurchasesUpdatedListener, DefaultLifecycleObserver {

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile SubscriptionService INSTANCE;
    private final String TAG = this.getClass().getSimpleName();
    private final Application application;
    /**
     * Only one callback is held at a time. Each purchase or changeSubscription call replaces it,
     * so results always go to the most recent caller. Updates that arrive before any such call
     * are ignored.
     */
    private Action<Result<List<Purchase>>>  onPurchasesUpdated;
    /**
     * Null until connect or setBillingClient runs, and each connect replaces it with a new client.
     * purchase and changeSubscription use it without connecting, so a connection must already have
     * been made.
     */
    private BillingClient billingClient;
    /**
     * Counts setup retries in the current chain. connect resets it to 0 before any non-retry
     * attempt, so the starting value of 1 is only visible through getConnectionRetryAttempts
     * before the first connect.
     */
    private int connectionRetryAttempts = 1;
    /**
     * Set while billingClientSetupFinished drives a retry, so connect does not reset the counter
     * partway through the chain.
     */
    private boolean attemptingConnectionRetry = false;
    private static final int MaxConnectionRetryAttempts = 3;

    /**
     * Order ids recorded by addToConfirmedPurchases and checked by isAlreadyConfirmed. The list is
     * held only in memory, duplicate adds are stored again, and access is not synchronized.
     */
    private final List<String> confirmedPurchaseOrderIds = new ArrayList<>();

    private SubscriptionService(Application application) { this.application = application; }

    /**
     * Builds the instance on the first call under a class lock, checking for null again inside the
     * lock so two racing threads still create only one. The application passed on any later call
     * is ignored.
     */
    public static SubscriptionService getInstance(Application application) {
        if (INSTANCE == null) {
            synchronized(SubscriptionService.class) {
                if (INSTANCE == null) {
                    INSTANCE = new SubscriptionService(application);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Maps a billing response code to a localized string resource. The resources come from
     * CodebookApplication.getInstance(), so the method needs no instance. OK has its own title,
     * and any code not listed falls back to the DEFAULT string.
     */
    public static String getTitle(int response) {

        Resources resources = CodebookApplication.getInstance().getResources();

        switch (response) {
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return resources.getString(R.string.BILLING_UNAVAILABLE);
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return resources.getString(R.string.DEVELOPER_ERROR);
            case BillingClient.BillingResponseCode.ERROR:
                return resources.getString(R.string.ERROR);
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return resources.getString(R.string.FEATURE_NOT_SUPPORTED);
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return resources.getString(R.string.ITEM_ALREADY_OWNED);
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return resources.getString(R.string.ITEM_NOT_OWNED);
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return resources.getString(R.string.ITEM_UNAVAILABLE);
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
                return resources.getString(R.string.NETWORK_ERROR);
            case BillingClient.BillingResponseCode.OK:
                return resources.getString(R.string.OK);
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return resources.getString(R.string.SERVICE_DISCONNECTED);
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return resources.getString(R.string.SERVICE_UNAVAILABLE);
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return resources.getString(R.string.USER_CANCELED);
            default:
                return resources.getString(R.string.DEFAULT);
        }
    }

    /**
     * Every billing failure in this class is surfaced as this Error, carrying the localized title
     * for its code.
     */
    protected static net.zetetic.strip.core.Error googleError(int response) {
        return new net.zetetic.strip.core.Error(SubscriptionService.getTitle(response));
    }

    public void addToConfirmedPurchases(final String orderIdentifier) {
        confirmedPurchaseOrderIds.add(orderIdentifier);
    }

    /**
     * Handles the setup result for connect: OK reports success, and any other code retries while
     * the counter is below the limit. Trace from a fresh connect at count 0: failures at counts 0,
     * 1 and 2 each bump the counter and reconnect. A fourth failure, at count 3, resets the flags
     * and reports the error. A caller therefore waits through at most four setup attempts before
     * onLoaded receives a Failure.
     */
    protected void billingClientSetupFinished(BillingResult setupBillingResult, Action<Result<Boolean>> onLoaded) {
        int googlePlayBillingResponseCode = setupBillingResult.getResponseCode();
        if (googlePlayBillingResponseCode == BillingClient.BillingResponseCode.OK) {
            Timber.tag(TAG).i("Billing client connection established");
            onLoaded.invoke(Result.Success(true));
        } else if (connectionRetryAttempts < MaxConnectionRetryAttempts){
            Timber.tag(TAG).w("Unable to connect to Google Play, retrying");
            attemptingConnectionRetry = true;
            connectionRetryAttempts++;
            // Each retry is a full connect, which builds another BillingClient and reuses the same
            // onLoaded callback.
            connect(onLoaded);
        } else {
            Timber.tag(TAG).e("Google Play connection retry attempts exceeded, giving up");
            resetConnectionRetryFlags();
            onLoaded.invoke(Result.Failure(googleError(googlePlayBillingResponseCode)));
        }
    }

    /**
     * Replaces the caller's existing subscription with the given plan. The callback is stored
     * before launching so that an immediate launch failure and the later asynchronous outcome both
     * reach it.
     */
    public void changeSubscription(final SubscriptionProduct existingProduct, final SubscriptionPlan toSubscriptionPlan, final Activity activity, final String strongboxId, final String existingPurchaseToken, final Action<Result<List<Purchase>>> onPurchasesUpdated) {

        this.onPurchasesUpdated = onPurchasesUpdated;

        BillingFlowParams params = getUpgradeBillingFlowParams(existingProduct, toSubscriptionPlan, strongboxId, existingPurchaseToken);

        // OK here only means the billing screen was launched. The purchase result comes later
        // through onPurchasesUpdated.
        int result = billingClient.launchBillingFlow(activity, params).getResponseCode();

        if(result != BillingClient.BillingResponseCode.OK){
            this.onPurchasesUpdated.invoke(Result.Failure(googleError(result)));
        }

    }

    /**
     * Starts a connection on a newly built client and passes the setup result to
     * billingClientSetupFinished. onReady is invoked asynchronously once setup succeeds or the
     * retries give up.
     */
    protected void connect(Action<Result<Boolean>> onReady) {
        // Outside a retry chain the counter is reset, so each caller-initiated connect gets the
        // full retry budget.
        if(!attemptingConnectionRetry) { resetConnectionRetryFlags(); }
        createNewBillingClient();
        billingClient.startConnection(new BillingClientStateListener(){
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                billingClientSetupFinished(billingResult, onReady);
            }
            // A disconnect is only logged and nothing reconnects here. A later loadProducts or
            // loadPurchases connects again once isBillingClientReady reports false.
            @Override
            public void onBillingServiceDisconnected() {
                Timber.tag(TAG).i("Billing client has disconnected");
            }
        });
    }

    /**
     * Registers this object as the purchases listener, so purchase and plan-change results from
     * any client built here go to onPurchasesUpdated.
     */
    protected void createNewBillingClient() {
        billingClient = BillingClient.newBuilder(application)
            .setListener(this)
            .enablePendingPurchases()
            .build();
    }

    /**
     * If PackageManager cannot find this package, the error is logged and the current time is
     * returned in place of the install time.
     */
    public DateTime firstInstallTime() {
        try {
            PackageInfo info = application.getPackageManager()
                    .getPackageInfo(application.getPackageName(), 0);
            return new DateTime(info.firstInstallTime);
        }
        catch (PackageManager.NameNotFoundException e) {
            Timber.tag(TAG)
                    .e(e, "Unable to retrieve PackageInfo for firstInstallTime," +
                            " returning now instead");
            return new DateTime();
        }
    }

    protected BillingClient getBillingClient() {
        return billingClient;
    }

    protected int getConnectionRetryAttempts() {
        return connectionRetryAttempts;
    }

    protected BillingFlowParams getPurchaseBillingFlowParams(ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList, String obfuscatedAccountId){
        return BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .setObfuscatedAccountId(obfuscatedAccountId)
                .build();
    }

    /**
     * The product details come from the existing product, while the offer token comes from the
     * target plan. The old purchase token names the subscription being replaced.
     */
    protected BillingFlowParams getUpgradeBillingFlowParams(final SubscriptionProduct existingProduct, final SubscriptionPlan toSubscriptionPlan, final String strongboxId, final String purchaseToken) {

        return BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(existingProduct.getProductDetails())
                                .setOfferToken(toSubscriptionPlan.getOfferToken())
                                .build()))
                .setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        .setOldPurchaseToken(purchaseToken)
                        // Replacement mode depends on whether the new plan is yearly
                        .setSubscriptionReplacementMode(toSubscriptionPlan.getBasePlanId().contains("yearly") ?
                            3 :
                            5)
                        .build())
                .setObfuscatedAccountId(strongboxId)
                .build();

    }

    /**
     * Uses List.contains, an equals match, over the ids recorded by addToConfirmedPurchases.
     */
    public boolean isAlreadyConfirmed(final String orderId) {
        return confirmedPurchaseOrderIds.contains(orderId);
    }

    protected boolean isAttemptingConnectionRetry() { return attemptingConnectionRetry; }

    /**
     * False before any client exists and whenever the client reports it is not connected.
     * loadProducts and loadPurchases rely on this to decide whether to connect first.
     */
    protected boolean isBillingClientReady() {
        return billingClient != null && billingClient.isReady();
    }

    /**
     * isBefore is strict, so an install exactly at the cutoff instant does not count as legacy.
     * The fallback in firstInstallTime feeds the current time into the same comparison.
     */
    public boolean isLegacyCustomer() {
        DateTime legacyEnd = new DateTime(1726175494715L);
        DateTime firstInstalledAt = this.firstInstallTime();
        return firstInstalledAt.isBefore(legacyEnd);
    }

    /**
     * Queries subscription details for a single product id and converts each ProductDetails into a
     * SubscriptionProduct. A connection failure is passed to onCompleted with its original error.
     */
    public void loadProducts(final Action<Result<List<SubscriptionProduct>>> onCompleted) {

        Action<Result<Boolean>> onProductsLoaded = result -> {
            if(result.getStatus() == net.zetetic.strip.core.ResultStatus.Failure) {
                onCompleted.invoke(Result.Failure(result.getError()));
                return;
            }

            final String productId = SubscriptionService.this.isLegacyCustomer() ?
                    "codebook.cloud.loyal" :
                    "codebook.cloud.test";

            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(
                                    ImmutableList.of(
                                            QueryProductDetailsParams.Product.newBuilder()
                                                    .setProductId(productId)
                                                    .setProductType(BillingClient.ProductType.SUBS)
                                                    .build()
                                    )
                            )
                            .build();

            // Runs asynchronously. An OK response with no matching products yields a Success
            // holding an empty list, and any other code yields a Failure from googleError.
            billingClient.queryProductDetailsAsync(queryProductDetailsParams, (productBillingResult, productDetailsList) -> {
                int result1 = productBillingResult.getResponseCode();
                Result subscriptionProductResult = null;
                if (result1 == BillingClient.BillingResponseCode.OK) {
                    final List<SubscriptionProduct> products = new ArrayList<>();
                    for (ProductDetails d : (List<ProductDetails>) productDetailsList) {
                        products.add(new SubscriptionProduct(d));
                    }
                    subscriptionProductResult = Result.Success(products);
                } else {
                    subscriptionProductResult = Result.Failure(googleError(result1));
                }
                onCompleted.invoke(subscriptionProductResult);
            });
        };

        // When the client is already connected, the continuation runs synchronously on this
        // thread. Otherwise it runs after connect's setup, including any retries.
        if (this.isBillingClientReady()) {
            onProductsLoaded.invoke(Result.Success(true));
        } else {
            this.connect(onProductsLoaded);
        }

    }

    /**
     * Fetches the subscription purchases the client reports, after the same ready-or-connect step
     * as loadProducts. On OK the returned list is passed through as the Success value.
     */
    public void loadPurchases(final Action<Result<List<Purchase>>> onCompleted) {
        Action<Result<Boolean>> onProductsLoaded = result -> {
            if(result.getStatus() == net.zetetic.strip.core.ResultStatus.Failure) {
                onCompleted.invoke(Result.Failure(result.getError()));
                return;
            }
            QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
            billingClient.queryPurchasesAsync(params, (r, list)-> {
                int result2 = r.getResponseCode();
                onCompleted.invoke(result2 == BillingClient.BillingResponseCode.OK ?
                        Result.Success(list) : Result.Failure(googleError(result2)));
            });
        };

        if (this.isBillingClientReady()) {
            onProductsLoaded.invoke(Result.Success(true));
        } else {
            this.connect(onProductsLoaded);
        }
    }

    /**
     * This override, like onPause, onResume, onStart and onStop, only calls the interface default,
     * which does nothing.
     */
    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
    }

    /**
     * Ends the connection only if the client is ready. The reference is kept, so a later load
     * finds a client that is not ready and connects again with a new one.
     */
    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        Timber.tag(TAG).d("onDestroy: checking if we need to shutdown billingClient");
        if(isBillingClientReady()) {
            Timber.tag(TAG).d("Shutting down billingClient");
            billingClient.endConnection();
        }
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
    }

    /**
     * OK forwards the purchases list as given, which may be null. A user cancel is reported as a
     * Success with an empty list rather than a Failure. Every other code becomes a Failure
     * carrying its localized title.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
       // Nothing clears the callback after it fires, so any further update is delivered to it
       // again.
       if(onPurchasesUpdated == null) {
           Timber.tag(TAG).w("Purchases updated without a purchase or change in progress, ignoring");
           return;
       }
       if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
           onPurchasesUpdated.invoke(Result.Success(purchases));
       }
        else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
           onPurchasesUpdated.invoke(Result.Success(Collections.emptyList()));
       }
        else {
           onPurchasesUpdated.invoke(Result.Failure(googleError(billingResult.getResponseCode())));
       }
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
    }

    /**
     * Launches the purchase screen for one plan of a product, tagged with the given account id.
     * Like changeSubscription, it stores the callback first and needs a billingClient created by
     * an earlier connect.
     */
    public void purchase(final SubscriptionProduct subscriptionProduct, final SubscriptionPlan subscriptionPlan,   final Activity activity, final String strongboxId, final Action<Result<List<Purchase>>> onPurchasesUpdated){
        this.onPurchasesUpdated = onPurchasesUpdated;
        BillingFlowParams params = getPurchaseBillingFlowParams(ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(subscriptionProduct.getProductDetails())
                                .setOfferToken(subscriptionPlan.getOfferToken())
                                .build()), strongboxId);
        int result = billingClient.launchBillingFlow(activity, params).getResponseCode();
        if(result != BillingClient.BillingResponseCode.OK){
            this.onPurchasesUpdated.invoke(Result.Failure(googleError(result)));
        }
    }

    protected void resetConnectionRetryFlags() {
        attemptingConnectionRetry = false;
        connectionRetryAttempts = 0;
    }

    /**
     * Swaps in a client without connecting it or passing through createNewBillingClient. Purchase
     * updates then go to whichever listener that client was built with.
     */
    protected void setBillingClient(BillingClient billingClient) { this.billingClient = billingClient; }

    protected void setOnPurchasesUpdated(Action<Result<List<Purchase>>> onPurchasesUpdated) {
        this.onPurchasesUpdated = onPurchasesUpdated;
    }
}
