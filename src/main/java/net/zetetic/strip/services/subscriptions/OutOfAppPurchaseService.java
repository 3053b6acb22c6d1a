/*
 * Finds Google Play purchases made outside the app and verifies them with the cloud service. run
 * returns early unless the cloud client is authenticated; otherwise requestPurchases asks the
 * subscription service to load purchases and hands a successful result to processPurchases. Each
 * eligible purchase goes to confirmPurchase, which sends its token and first product to
 * verifyGooglePurchase. For a verified purchase, confirmPurchase records the order id, stores the
 * returned status and posts both events on the default EventBus. A failure posts an
 * OutOfAppPurchaseEvent carrying the error.
 */
package net.zetetic.strip.services.subscriptions;

import com.android.billingclient.api.Purchase;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import net.zetetic.strip.core.Result;
import net.zetetic.strip.core.ResultStatus;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.services.sync.codebookcloud.events.OutOfAppPurchaseEvent;
import net.zetetic.strip.services.sync.codebookcloud.events.SubscriptionStatusEvent;
import net.zetetic.strip.services.sync.codebookcloud.models.SubscriptionStatus;
import net.zetetic.strip.services.sync.codebookcloud.models.VerifyPurchaseRequest;

import timber.log.Timber;

public class OutOfAppPurchaseService {
    private final String TAG = getClass().getSimpleName();
    private final CodebookApplication application;

    public OutOfAppPurchaseService(CodebookApplication application) {
        this.application = application;
    }

    /**
     * Assumes getProducts() returns at least one element; an empty list throws. On success the getOrderId() value is
     * recorded before the status is stored and events are posted. On failure nothing is recorded,
     * so the purchase is tried again on the next run.
     */
    protected void confirmPurchase(Purchase purchase) {
        VerifyPurchaseRequest request = new VerifyPurchaseRequest(purchase.getPurchaseToken(), purchase.getProducts().get(0));
        Result<SubscriptionStatus> verification = application.getCodebookCloudClient().verifyGooglePurchase(request);
        if(verification.getStatus() == ResultStatus.Success) {
            Timber.tag(TAG).i("Confirmed purchase, updating subscription status");
            application.getSubscriptionService().addToConfirmedPurchases(purchase.getOrderId());
            SubscriptionStatus subscriptionStatus = verification.getValue();
            application.getCloudAccountService().setSubscriptionStatus(subscriptionStatus);
            // SubscriptionStatusEvent is posted before OutOfAppPurchaseEvent, and both come after
            // setSubscriptionStatus has been called.
            raiseSubscriptionStatusEvent(subscriptionStatus);
            raiseOutOfAppPurchaseEvent(verification);
        } else {
            raiseFailureToVerifyPurchase(verification.getError());
        }
    }

    /**
     * Purchases are handled one at a time in list order. confirmPurchase gets its verification
     * result as a return value before the next purchase is checked.
     */
    protected void processPurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            // A purchase is verified only when isAcknowledged() is false, getPurchaseState() equals 1, and its getOrderId() value has
            // not already been recorded as confirmed.
            if(!purchase.isAcknowledged() && purchase.getPurchaseState() == 1 && !application.getSubscriptionService().isAlreadyConfirmed(purchase.getOrderId())) {
                Timber.tag(TAG).i("Unacknowledged purchase identified, orderId: %s, purchaseToken: %s", purchase.getOrderId(), purchase.getPurchaseToken());
                confirmPurchase(purchase);
            }
        }
    }

    /**
     * Success and failure reach listeners as the same OutOfAppPurchaseEvent type; a failure wraps
     * the error in Result.Failure.
     */
    protected void raiseFailureToVerifyPurchase(net.zetetic.strip.core.Error error) {
        Timber.tag(TAG).e("Failure verifying google purchase: %s", error);
        raiseOutOfAppPurchaseEvent(Result.Failure(error));
    }

    protected void raiseOutOfAppPurchaseEvent(Result<SubscriptionStatus> result) {
        EventBus.getDefault().post(new OutOfAppPurchaseEvent(result));
    }

    protected void raiseSubscriptionStatusEvent(SubscriptionStatus subscriptionStatus) {
        EventBus.getDefault().post(new SubscriptionStatusEvent(subscriptionStatus));
    }

    protected void requestPurchases() {
        // The loaded list arrives in this callback. A failed load is only logged, so nothing is
        // verified until run is called again.
        application.getSubscriptionService().loadPurchases(loadPurchasesResult -> {
            if (loadPurchasesResult.getStatus() == ResultStatus.Success) {
                Timber.tag(TAG).i("Load purchases request succeeded");
                List<Purchase> purchases = loadPurchasesResult.getValue();
                processPurchases(purchases);
            } else {
                Timber.tag(TAG).e("Unable to load purchases: %s", loadPurchasesResult.getError());
            }
        });
    }

    public void run() {
        Timber.tag(TAG).i("Beginning out-of-app purchases routine");
        if (!application.getCodebookCloudClient().isAuthenticated()) {
            Timber.tag(TAG).d("Unable to process external purchases, client is not authenticated, quitting early");
            return;
        }

        requestPurchases();
    }

    /**
     * Raises a successful out-of-app purchase event with a fixed, active subscription status.
     */
    protected void testRun() {
        // Nothing is loaded, verified or stored; only the event is posted.
        SubscriptionStatus subscriptionStatus = new SubscriptionStatus();
        subscriptionStatus.isAvailable = true;
        subscriptionStatus.isActive = true;
        subscriptionStatus.autoRenew = true;
        subscriptionStatus.expiration = 1718819326079L;
        raiseOutOfAppPurchaseEvent(Result.Success(subscriptionStatus));
    }
}
