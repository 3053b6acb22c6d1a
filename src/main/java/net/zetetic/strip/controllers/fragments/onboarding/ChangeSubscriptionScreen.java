/*
 * Lets a signed-in user switch between the plans of a subscription product billed through Google
 * Play, then confirms the change with the cloud service. configureInterface binds the views once
 * and starts loadProducts. Products and then purchases arrive through SubscriptionService
 * callbacks, ending in allGoogleDataLoaded, which finds the current purchase token, marks the
 * current plan and shows the list. The change button runs changePlan, and a completed purchase
 * goes to confirmPurchase, which verifies it on a network executor and then stores and posts the
 * new SubscriptionStatus. Callbacks may arrive off the UI thread, so view updates go through
 * runOnUiThread.
 */
package net.zetetic.strip.controllers.fragments.onboarding;

import org.greenrobot.eventbus.EventBus;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;

import java.util.List;
import java.util.concurrent.Executor;

import net.zetetic.strip.core.Error;
import net.zetetic.strip.core.Result;
import net.zetetic.strip.core.ResultStatus;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.services.subscriptions.SubscriptionPlan;
import net.zetetic.strip.services.subscriptions.SubscriptionProduct;
import net.zetetic.strip.services.subscriptions.SubscriptionService;
import net.zetetic.strip.services.sync.codebookcloud.CodebookCloudAccountService;
import net.zetetic.strip.services.sync.codebookcloud.events.SubscriptionStatusEvent;
import net.zetetic.strip.services.sync.codebookcloud.models.SubscriptionStatus;
import net.zetetic.strip.services.sync.codebookcloud.models.VerifyPurchaseRequest;
import net.zetetic.strip.views.TouchListView;
import net.zetetic.strip.views.adapters.SubscriptionsListAdapter;
import timber.log.Timber;

public class ChangeSubscriptionScreen extends OnboardingScreen {

    private TextView loadingText;
    private ProgressBar progressBar;
    private TextView titleText;
    private Button googlePlayButton;
    private TouchListView subscriptionsListView;
    private Button continueButton;
    private TextView errorText;
    private LinearLayout confirmationLayout;
    private TextView confirmationTitleText;
    private TextView confirmationStatusText;
    private TextView renewalInfoText;
    private Button changeButton;
    /**
     * Guards the one-time view binding and product load in configureInterface.
     */
    private boolean initializedConfiguration = false;
    private SubscriptionProduct product;
    /**
     * Set by onPurchasesLoaded just before allGoogleDataLoaded reads it.
     */
    private List<Purchase> purchases;
    /**
     * Set in changePlan before the billing flow starts; it is read later to title the
     * confirmation.
     */
    private SubscriptionPlan chosenPlan;
    private SubscriptionService subscriptionService;
    private SubscriptionsListAdapter listAdapter;
    private final CodebookCloudAccountService accountService = CodebookApplication.getInstance()
            .getCloudAccountService();
    /**
     * Purchase token of the current product. It stays null until allGoogleDataLoaded finds a
     * match, and is passed to changeSubscription.
     */
    private String currentPlanPurchaseToken;

    /**
     * Runs once both products and purchases are loaded; all of its work is posted to the UI
     * thread.
     */
    private void allGoogleDataLoaded() {
        runOnUiThread(() -> {
            endFeedback();
            subscriptionsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            SubscriptionStatus status = accountService.getSubscriptionStatus();
            if (status.isCodebookCloudSyncAvailable()) {
                // A purchase matches when its first product id equals the loaded product's id, and
                // the first match wins.
                for (Purchase purchase : purchases) {
                    if (purchase.getProducts().get(0).equals(product.getProductId())) {
                        currentPlanPurchaseToken = purchase.getPurchaseToken();
                        break;
                    }
                }

                // Without a token for the current product the change cannot proceed. An error is
                // shown and the plan list stays hidden.
                if (currentPlanPurchaseToken == null) {
                    String errorMessage = getString(2131820606, getString(2131820639));
                    showErrorWithMessage(errorMessage);
                    return;
                }
                List<SubscriptionPlan> plans = product.getPlans();
                // Stays -1 when no plan's base plan id equals the status plan id. For example,
                // plans [monthly, yearly] with status plan yearly gives 1.
                int checkedPosition = -1;
                for (int i = 0; i < plans.size(); i++) {
                    if (plans.get(i).getBasePlanId().equals(status.getPlanId())) {
                        checkedPosition = i;
                        break;
                    }
                }
                int currentSelection = checkedPosition;
                if (checkedPosition == -1) {
                    Timber.tag(TAG).w("Product ID %s for current status does not match any available plans!", status.getProductId());
                    currentSelection = checkedPosition;
                }

                // checkedPosition goes to the adapter and is also recorded as the current plan
                // index, which updateSelectedItemDisplay compares against the selection.
                listAdapter = new SubscriptionsListAdapter(CodebookApplication.getInstance(), product.getPlans(), checkedPosition);
                listAdapter.setCurrentPlanIndex(currentSelection);
                subscriptionsListView.setAdapter(listAdapter);
                // A tap checks the row, records it as the adapter's selection and redraws the list
                // so the rows restyle. It then re-evaluates the change button.
                subscriptionsListView.setOnItemClickListener((adapterView, view, i, l) -> {
                    subscriptionsListView.setItemChecked(i, true);
                    listAdapter.setSelectedItem(i);
                    listAdapter.notifyDataSetChanged();
                    updateSelectedItemDisplay();
                });

                // setItemChecked is skipped for -1, which is not a list position.
                if (checkedPosition > -1) {
                    subscriptionsListView.setItemChecked(checkedPosition, true);
                }
                updateSelectedItemDisplay();
                showPurchaseUI();
            } else {
                // When sync is unavailable, a remote error gets its own message; any other status
                // shows its own display description.
                if (status.equals(SubscriptionStatus.remoteError())) {
                    String errorMessage = getString(2131820667);
                    showErrorWithMessage(errorMessage);
                } else {
                    showErrorWithMessage(status.getDisplayStatusDescription());
                }
            }
        });
    }

    /**
     * The button is disabled so the billing flow can't be started twice. The adapter's selected
     * position picks chosenPlan. On success the result goes to onCompletePurchases; on failure it
     * goes to onPurchaseError, which re-enables the button.
     */
    private void changePlan() {
        startFeedbackWithMessage(getString(2131821395));
        changeButton.setEnabled(false);
        errorText.setVisibility(View.GONE);
        String externalAccountId = CodebookApplication.getInstance().getCodebookCloudClient().getAccountId();
        int position = listAdapter.getSelectedItem();
        chosenPlan = product.getPlans().get(position);
        Timber.tag(TAG).i("Beginning subscription purchase flow");
        subscriptionService.changeSubscription(product, chosenPlan, getActivity(),
                externalAccountId, currentPlanPurchaseToken, result -> {
                    if (result.getStatus() == ResultStatus.Success) {
                        onCompletePurchases(result.getValue());
                    } else {
                        onPurchaseError(result.getError());
                    }
                });
    }

    /**
     * Verification is a network call, so it runs on the networkIO executor, and its result is
     * applied back on the UI thread.
     */
    private void confirmPurchase(Purchase purchase) {
        loadingText.setText(2131820928);
        hidePurchaseUI();
        String purchaseToken = purchase.getPurchaseToken();
        Timber.tag(TAG).i("Received purchaseToken");

        Executor executor = CodebookApplication.getInstance()
                .getApplicationExecutors()
                .networkIO();

        executor.execute(() -> {
            Result<SubscriptionStatus> result = CodebookApplication.getInstance()
                    .getCodebookCloudClient()
                    .verifyGooglePurchase(new VerifyPurchaseRequest(purchaseToken, product.getProductId()));
            runOnUiThread(() -> {
                endFeedback();
                if (result.getStatus() == ResultStatus.Success) {
                    // On success the order id is recorded with the service and the status is
                    // cached in the account service. The status is then posted as a sticky event,
                    // so subscribers that register later still receive the latest one.
                    subscriptionService.addToConfirmedPurchases(purchase.getOrderId());
                    SubscriptionStatus status = result.getValue();
                    CodebookApplication.getInstance().getCloudAccountService().setSubscriptionStatus(status);
                    EventBus.getDefault().postSticky(new SubscriptionStatusEvent(status));
                    hidePurchaseUI();
                    titleText.setText(2131820665);
                    confirmationTitleText.setText(getString(2131821511, chosenPlan.getTitle()));
                    confirmationStatusText.setText(status.getDisplayStatusDescription());
                    showConfirmationUI();
                } else {
                    // On failure the purchase UI stays hidden and only an error message with the
                    // error text remains.
                    Error error = result.getError();
                    String errorMessage = getString(2131821034, error);
                    showTryAgainLaterWithError(errorMessage);
                }
            });
        });
    }

    private void endFeedback() {
        loadingText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    private void hideConfirmationUI() {
        confirmationLayout.setVisibility(View.GONE);
    }

    private void hidePurchaseUI() {
        subscriptionsListView.setVisibility(View.GONE);
        renewalInfoText.setVisibility(View.GONE);
        changeButton.setVisibility(View.GONE);
    }

    /**
     * A pending purchase gets a different message from other non-purchased states; both end in the
     * try-again error state.
     */
    private void incompletePurchase(Purchase purchase) {
        int purchaseState = purchase.getPurchaseState();
        String message;
        if (purchaseState == Purchase.PurchaseState.PENDING) {
            message = getString(2131821409);
        } else {
            message = getString(2131821410);
        }
        showTryAgainLaterWithError(message);
    }

    /**
     * The loading message is posted to the UI thread, then products are requested. The callback
     * sends success to onProductsLoaded and failure to onLoadProductsError.
     */
    private void loadProducts() {
        Timber.tag(TAG).i("Loading subscription products...");
        runOnUiThread(() -> {
            String message = getString(2131821201);
            startFeedbackWithMessage(message);
        });
        subscriptionService.loadProducts(result -> {
            if (result.getStatus() == ResultStatus.Success) {
                this.onProductsLoaded(result.getValue());
            } else {
                this.onLoadProductsError(result.getError());
            }
        });
    }

    /**
     * Only store type "G" opens the status's Google Play URI; any other store type is only logged.
     */
    private void manageInGooglePlay() {
        SubscriptionStatus status = accountService.getSubscriptionStatus();
        String type = status.storeType;
        if (type.equals("G")) {
            Intent manageIntent = new Intent(Intent.ACTION_VIEW, status.getGooglePlayUri());
            startActivity(manageIntent);
        } else {
            Timber.tag(TAG).e("manageSubscription() should not be called if the subscription is not from the Google Play store");
        }
    }

    private void missingPurchaseInformationError() {
        String errorMessage = getString(2131821408);
        showTryAgainLaterWithError(errorMessage);
    }

    private void showConfirmationUI() {
        confirmationLayout.setVisibility(View.VISIBLE);
    }

    private void showErrorWithMessage(String message) {
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }

    private void showPurchaseUI() {
        subscriptionsListView.setVisibility(View.VISIBLE);
        renewalInfoText.setVisibility(View.VISIBLE);
        changeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Posts itself to the UI thread, so it can be called from any thread. It hides the purchase UI
     * as well as the feedback, leaving only the error visible.
     */
    private void showTryAgainLaterWithError(String message) {
        runOnUiThread(() -> {
            hidePurchaseUI();
            endFeedback();
            errorText.setText(message);
            errorText.setVisibility(View.VISIBLE);
        });
    }

    /**
     * The loading text is always updated, but the progress bar's visibility is set only when it
     * isn't already visible.
     */
    private void startFeedbackWithMessage(String message) {
        loadingText.setText(message);
        loadingText.setVisibility(View.VISIBLE);
        if (progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The button is enabled only when the selection differs from the current plan. For example,
     * current 1 and selected 0 enables it; selected 1 disables it.
     */
    private void updateSelectedItemDisplay() {
        int selectedItem = listAdapter.getSelectedItem();
        int currentSelection = listAdapter.getCurrentPlanIndex();
        if (selectedItem == currentSelection) {
            changeButton.setEnabled(false);
        } else {
            changeButton.setEnabled(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(2131492923, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service is fetched in onCreate so it exists before configureInterface calls
        // loadProducts.
        subscriptionService = CodebookApplication.getInstance().getSubscriptionService();
    }

    @Override
    public void configureInterface() {
        setTitle(2131820869);

        // Views are bound and products loaded only on the first call
        if (!initializedConfiguration) {
            titleText = findViewById(2131296483);
            loadingText = findViewById(2131296832);
            progressBar = findViewById(2131297213);
            subscriptionsListView = findViewById(2131297212);
            renewalInfoText = findViewById(2131297055);
            changeButton = findViewById(2131296482);
            changeButton.setOnClickListener(v -> changePlan());
            // The change button starts disabled until a plan other than the current one is
            // selected.
            changeButton.setEnabled(false);
            hidePurchaseUI();
            errorText = findViewById(2131297029);
            errorText.setVisibility(View.GONE);
            confirmationLayout = findViewById(2131296527);
            confirmationTitleText = findViewById(2131296529);
            confirmationStatusText = findViewById(2131296528);
            continueButton = findViewById(2131296535);
            // Continue closes this screen once a change has been confirmed.
            continueButton.setOnClickListener(view -> popFragment());
            hideConfirmationUI();
            googlePlayButton = findViewById(2131296750);
            googlePlayButton.setOnClickListener(v -> manageInGooglePlay());
            initializedConfiguration = true;
            // Called last, after every view is bound, because its callbacks write to those views.
            loadProducts();
        }
    }

    public void onLoadProductsError(Error error) {
        runOnUiThread(() -> {
            endFeedback();
            errorText.setText(getString(2131821404, error));
            errorText.setVisibility(View.VISIBLE);
        });
    }

    public void onProductsLoaded(List<SubscriptionProduct> products) {
        Timber.tag(TAG).i("Subscription products loaded!");
        // Only the first loaded product is used. Next the loading text changes and purchases are
        // requested, with success going to onPurchasesLoaded.
        product = products.get(0);
        runOnUiThread(() -> loadingText.setText(2131820626));
        subscriptionService.loadPurchases(result -> {
            if (result.getStatus() == ResultStatus.Success) {
                onPurchasesLoaded(result.getValue());
            } else {
                onLoadPurchasesError(result.getError());
            }
        });
    }

    public void onLoadPurchasesError(Error error) {
        runOnUiThread(() -> {
            endFeedback();
            String errorMessage = getString(2131820606, error);
            errorText.setText(errorMessage);
            errorText.setVisibility(View.VISIBLE);
        });
    }

    public void onPurchasesLoaded(List<Purchase> purchases) {
        this.purchases = purchases;
        allGoogleDataLoaded();
    }

    /**
     * Treated as a cancel: the message is shown in the loading-text slot, and the button is
     * re-enabled so the user can try again.
     */
    public void onPurchaseCanceled() {
        runOnUiThread(() -> {
            endFeedback();
            loadingText.setText(2131821407);
            loadingText.setVisibility(View.VISIBLE);
            changeButton.setEnabled(true);
        });
    }

    public void onPurchaseError(Error error) {
        runOnUiThread(() -> {
            endFeedback();
            String message = getString(2131821035, error);
            errorText.setText(message);
            errorText.setVisibility(View.VISIBLE);
            changeButton.setEnabled(true);
        });
    }

    /**
     * An empty purchase list counts as a cancellation. Otherwise only the first purchase is
     * inspected: PURCHASED goes to verification, and any other state goes to incompletePurchase.
     */
    public void onCompletePurchases(List<Purchase> purchases) {
        if (purchases.isEmpty()) {
            onPurchaseCanceled();
        } else {
            runOnUiThread(() -> {
                Purchase purchase = purchases.get(0);
                int purchaseState = purchase.getPurchaseState();
                if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                    confirmPurchase(purchase);
                } else {
                    incompletePurchase(purchase);
                }
            });
        }
    }
}
