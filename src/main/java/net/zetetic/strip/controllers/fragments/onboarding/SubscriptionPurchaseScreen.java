/*
 * Sells a subscription through the Play billing client and confirms it with the cloud server.
 * configureInterface binds the views once and starts initializePurchasing, which first looks for a
 * completed, unacknowledged purchase that is not yet confirmed. If it finds one it goes straight
 * to confirmPurchase; otherwise loadProducts fills the plan list from the first product. The
 * purchase button runs purchaseSelectedItem, whose callback routes to onCompletePurchases or
 * onPurchaseError. A successful verification shows the confirmation layout, and
 * continueAfterPurchase then picks the next screen from the setup wizard state and the
 * showAccountReady flag.
 */
package net.zetetic.strip.controllers.fragments.onboarding;

import org.greenrobot.eventbus.EventBus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.HashMap;
import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.core.Error;
import net.zetetic.strip.core.Result;
import net.zetetic.strip.core.ResultStatus;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.services.SetupWizardService;
import net.zetetic.strip.services.subscriptions.SubscriptionPlan;
import net.zetetic.strip.services.subscriptions.SubscriptionProduct;
import net.zetetic.strip.services.subscriptions.SubscriptionService;
import net.zetetic.strip.services.sync.codebookcloud.CodebookCloudClient;
import net.zetetic.strip.services.sync.codebookcloud.events.SubscriptionStatusEvent;
import net.zetetic.strip.services.sync.codebookcloud.models.SubscriptionStatus;
import net.zetetic.strip.services.sync.codebookcloud.models.VerifyPurchaseRequest;
import net.zetetic.strip.views.TouchListView;
import net.zetetic.strip.views.adapters.SubscriptionsListAdapter;

import timber.log.Timber;

public class SubscriptionPurchaseScreen extends OnboardingScreen {
    private TextView titleText;
    private TextView subtitleText;
    private TextView loadingText;
    private TextView errorText;
    private ProgressBar progressBar;
    private TouchListView subscriptionsListView;
    private Button purchaseButton;
    private SubscriptionsListAdapter listAdapter;
    /**
     * Guards configureInterface so that views are bound, listeners attached and purchasing started
     * only once per instance, however often it is called.
     */
    private boolean initializedConfiguration = false;
    private SubscriptionService subscriptionService;
    /**
     * Set only by onProductsLoaded; it stays null when the startup check jumps straight to
     * confirmPurchase, and confirmPurchase tests for that.
     */
    private SubscriptionProduct product;
    /**
     * Set only in purchaseSelectedItem, so it is null on the startup confirmation path and
     * confirmPurchase then shows a generic title.
     */
    private SubscriptionPlan chosenPlan;
    private TextView selectedItemDescription;
    private TextView selectedItemIntroOffer;
    private TextView selectedSubscriptionLabel;
    private TextView subscriptionIncludesLabel;
    private TextView subscriptionBenefitsLabel;
    private Button tryAgainLaterButton;
    /**
     * Read only in onCreateOptionsMenu, so it affects only a menu created after it is set.
     */
    private boolean showSetupLater = false;
    /**
     * Used only outside the setup wizard: true pushes AccountReadyScreen, false pops this screen.
     */
    private boolean showAccountReady = false;

    private LinearLayout confirmationLayout;
    private TextView confirmationTitleText;
    private TextView confirmationStatusText;
    private Button continueButton;

    public void setShowSetupLater(boolean showSetupLater) {
        this.showSetupLater = showSetupLater;
    }

    public void setShowAccountReady(boolean showAccountReady) {
        this.showAccountReady = showAccountReady;
    }

    @Override
    public void configureInterface() {
        this.setTitle(R.string.app_subscriptions);
        if (!this.initializedConfiguration) {
            this.titleText = (TextView) this.findViewById(R.id.subscriptionPurchaseTitle);
            this.subtitleText = (TextView) this.findViewById(R.id.subscriptionPurchaseSubtitle);
            this.loadingText = (TextView) this.findViewById(R.id.subscriptionPurchaseLoadingText);
            this.progressBar = (ProgressBar) this.findViewById(R.id.subscriptions_progress_bar);
            this.subscriptionsListView = (TouchListView) this.findViewById(R.id.subscriptions_list_view);
            this.purchaseButton = (Button) this.findViewById(R.id.subscriptionPurchaseButton);
            this.selectedItemDescription = (TextView) this.findViewById(R.id.subscriptions_selected_item_description);
            this.selectedItemIntroOffer = (TextView) this.findViewById(R.id.subscriptionsSelectedItemIntroOffer);

            // Plan details stay hidden until updateSelectedItemDisplay has a selected plan to
            // describe.
            this.selectedItemDescription.setVisibility(View.GONE);
            this.selectedItemIntroOffer.setVisibility(View.GONE);

            // Hidden until onProductsLoaded has a list to buy from.
            this.purchaseButton.setVisibility(View.GONE);
            this.purchaseButton.setOnClickListener((v) -> {
                purchaseSelectedItem();
            });

            this.errorText = (TextView) this.findViewById(R.id.subscriptionPurchaseErrorText);
            this.errorText.setVisibility(View.GONE);

            this.selectedSubscriptionLabel = (TextView) this.findViewById(R.id.subscriptions_selected_subscription_label);
            this.selectedSubscriptionLabel.setVisibility(View.GONE);

            this.subscriptionIncludesLabel = (TextView) this.findViewById(R.id.subscriptions_subscription_includes_label);
            this.subscriptionIncludesLabel.setVisibility(View.GONE);

            this.subscriptionBenefitsLabel = (TextView) this.findViewById(R.id.subscriptions_subscription_benefits_label);
            this.subscriptionBenefitsLabel.setVisibility(View.GONE);

            this.tryAgainLaterButton = (Button) this.findViewById(R.id.subscriptionPurchaseTryLater);
            this.tryAgainLaterButton.setVisibility(View.GONE);
            this.tryAgainLaterButton.setOnClickListener((v) -> {
                setupLater();
            });

            this.confirmationLayout = (LinearLayout) this.findViewById(R.id.subscriptionPurchaseConfirmationLayout);
            this.confirmationTitleText = (TextView) this.findViewById(R.id.subscriptionPurchaseConfirmationTitleText);
            this.confirmationStatusText = (TextView) this.findViewById(R.id.subscriptionPurchaseConfirmationStatusText);
            this.continueButton = (Button) this.findViewById(R.id.subscriptionPurchaseContinue);
            this.continueButton.setOnClickListener((v -> {
                continueAfterPurchase();
            }));
            // Back goes through setupLater, so leaving here during the wizard also queues the
            // abort event.
            Button backButton = (Button) this.findViewById(R.id.subscriptionPurchaseBackButton);
            backButton.setOnClickListener((v) -> {
                setupLater();
            });

            // The confirmation layout appears only after confirmPurchase gets a successful
            // verification.
            hideConfirmationUI();
            this.initializedConfiguration = true;

            // Started only after every view is bound, because the load and confirm callbacks write
            // to these views.
            this.initializePurchasing();
        }
    }

    /**
     * Also reached through setupLater, so skipping the purchase follows the same routing. Wizard
     * in progress goes to MasterPasswordScreen; otherwise it goes to AccountReadyScreen or pops,
     * depending on showAccountReady.
     */
    private void continueAfterPurchase() {
        if (SetupWizardService.getInstance().setupInProgress) {
            Timber.tag(TAG).i("Setup Wizard moving on to the Master Password setup");
            pushFragment(new MasterPasswordScreen());
        } else {
            if (this.showAccountReady) {
                pushFragment(new AccountReadyScreen());
            } else {
                popFragment();
            }
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        subscriptionService = CodebookApplication.getInstance().getSubscriptionService();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.screen_subscription_purchase, container, false);
    }

    private void initializePurchasing() {
        Timber.tag(TAG).i("Checking for purchases already made that need to be confirmed...");
        this.runOnUiThread(() -> {
            startFeedbackWithMessage(getString(R.string.loading_message));
        });
        // A failed check does not block the screen: the else branch logs it and still loads
        // products.
        this.subscriptionService.loadPurchases((checkPurchasesResult) -> {
            if (checkPurchasesResult.getStatus() == ResultStatus.Success) {
                Purchase purchaseToConfirm = null;
                for (Purchase purchase : checkPurchasesResult.getValue()) {
                    // A purchase qualifies only if isAcknowledged() is false, its state is PURCHASED and its
                    // getOrderId() key is not yet in the confirmed set.
                    if (!purchase.isAcknowledged() && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !subscriptionService.isAlreadyConfirmed(purchase.getOrderId())) {
                        // Only the first unconfirmed completed purchase is confirmed
                        purchaseToConfirm = purchase;
                        break;
                    }
                }
                if (purchaseToConfirm != null) {
                    confirmPurchase(purchaseToConfirm);
                } else {
                    loadProducts();
                }
            } else {
                Timber.tag(TAG).e("Initial check for purchases failed: %s", checkPurchasesResult.getError());
                Timber.tag(TAG).w("Attempting to load products anyway...");
                loadProducts();
            }
        });
    }

    /**
     * Shows the loading feedback again, because this is also the path taken after the purchase
     * check finds nothing to confirm.
     */
    private void loadProducts() {
        Timber.tag(TAG).i("Loading subscription products...");
        this.runOnUiThread(() -> {
            startFeedbackWithMessage(getString(R.string.loading_message));
        });
        this.subscriptionService.loadProducts((listResult) -> {
            Timber.tag(TAG).i("Subscription products loaded");
            if (listResult.getStatus() == ResultStatus.Success) {
                this.onProductsLoaded(listResult.getValue());
            } else {
                this.onLoadProductsError(listResult.getError());
            }
        });
    }

    /**
     * The purchase button stays hidden, so after this the screen offers no purchase path.
     */
    public void onLoadProductsError(Error error) {
        this.runOnUiThread(() -> {
            endFeedback();
            this.errorText.setText(getString(R.string.subscription_load_error, error));
            this.errorText.setVisibility(View.VISIBLE);
        });
    }

    /**
     * An empty product list becomes an error built from the ITEM_UNAVAILABLE response title, so
     * the user sees the same error text as a failed load.
     */
    public void onProductsLoaded(List<SubscriptionProduct> products) {
        Timber.tag(TAG).i("Subscription products loaded!");
        if (products.isEmpty()) {
            this.onLoadProductsError(new Error(SubscriptionService.getTitle(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)));
            return;
        }
        this.product = products.get(0); // Only the first product is shown

        this.runOnUiThread(() -> {
            this.endFeedback();

            this.subscriptionsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            this.listAdapter = new SubscriptionsListAdapter(CodebookApplication.getInstance(), this.product.getPlans(), 0);
            this.subscriptionsListView.setAdapter(this.listAdapter);
            // A tap updates both the ListView check state and the adapter's selected index.
            // purchaseSelectedItem and updateSelectedItemDisplay both read the adapter's selected
            // index.
            this.subscriptionsListView.setOnItemClickListener(((parent, view, position, id) -> {
                this.subscriptionsListView.setItemChecked(position, true);
                this.listAdapter.setSelectedItem(position);
                this.listAdapter.notifyDataSetChanged();
                this.updateSelectedItemDisplay();
            }));
            // Checks the first row so a plan is highlighted before any tap.
            this.subscriptionsListView.setItemChecked(0, true);

            // Set up the initial display
            this.updateSelectedItemDisplay();

            this.purchaseButton.setVisibility(View.VISIBLE);
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The setup-later menu is added only when showSetupLater was set; otherwise this screen
        // adds no menu items.
        if (this.showSetupLater) {
            inflater.inflate(R.menu.setup_later_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        final int itemId = item.getItemId();
        // Other menu ids return false so they are left to other handlers.
        if (itemId == R.id.menu_setup_later) {
            setupLater();
            return true;
        }
        return false;
    }

    /**
     * Navigates first, then, during the setup wizard, queues an AbortSyncSetup event tagged with
     * step "subscription".
     */
    private void setupLater() {
        continueAfterPurchase();
        if (SetupWizardService.getInstance().setupInProgress) {
            HashMap<String, String> data = new HashMap<>();
            data.put("step", "subscription");
            CodebookApplication.getInstance().queueEvent("AbortSyncSetup", data);
        }
    }

    /**
     * Looks up the plan at the adapter's selected index. For example, a tap on row 1 shows
     * plans.get(1)'s description. The intro offer is hidden again when the new plan has none, so
     * an earlier plan's offer does not stay on screen.
     */
    private void updateSelectedItemDisplay() {
        int selectedItem = this.listAdapter.getSelectedItem();
        SubscriptionPlan selectedPlan = this.product.getPlans().get(selectedItem);

        this.selectedSubscriptionLabel.setVisibility(View.VISIBLE);
        this.subscriptionIncludesLabel.setVisibility(View.VISIBLE);
        this.subscriptionBenefitsLabel.setVisibility(View.VISIBLE);

        this.selectedItemDescription.setText(selectedPlan.getDescription());
        this.selectedItemDescription.setVisibility(View.VISIBLE);

        if (selectedPlan.isIntroOfferAvailable()) {
            this.selectedItemIntroOffer.setText(selectedPlan.getFormattedIntroOffer());
            this.selectedItemIntroOffer.setVisibility(View.VISIBLE);
        } else {
            this.selectedItemIntroOffer.setVisibility(View.GONE);
        }
    }

    /**
     * Called directly from the button handler and, from background callbacks, inside
     * runOnUiThread.
     */
    private void startFeedbackWithMessage(String message) {
        loadingText.setText(message);
        loadingText.setVisibility(View.VISIBLE);
        if (this.progressBar.getVisibility() != View.VISIBLE) {
            this.progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void endFeedback() {
        loadingText.setVisibility(View.GONE);
        this.progressBar.setVisibility(View.GONE);
    }

    /**
     * Disables the button so a second purchase flow cannot start. onPurchaseError and
     * onPurchaseCanceled re-enable it; the try-later path leaves it disabled. The chosen plan is
     * saved for the confirmation title, and the cloud account id is passed along with the
     * purchase.
     */
    private void purchaseSelectedItem() {
        startFeedbackWithMessage(getString(R.string.connecting_google_pay_message));
        this.purchaseButton.setEnabled(false);
        this.errorText.setVisibility(View.GONE);
        String accountId = CodebookApplication.getInstance().getCodebookCloudClient().getAccountId();
        Timber.tag(TAG).i("Beginning subscription purchase flow");

        int selectedItem = this.listAdapter.getSelectedItem();
        this.chosenPlan = this.product.getPlans().get(selectedItem);

        this.subscriptionService.purchase(this.product, this.chosenPlan, this.getActivity(), accountId, (listResult) -> {
            if (listResult.getStatus() == ResultStatus.Success) {
                this.onCompletePurchases(listResult.getValue());
            } else {
                this.onPurchaseError(listResult.getError());
            }
        });
    }

    /**
     * Reached for any state other than PURCHASED. PENDING gets the still-processing message; every
     * other state gets the not-acknowledged message.
     */
    private void incompletePurchase(Purchase purchase) {
        String errorMessage;
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            errorMessage = getString(R.string.payment_still_processing_error);
        } else {
            errorMessage = getString(R.string.purchase_not_acknowledged_error);
        }
        this.showTryAgainLaterWithError(errorMessage);
    }

    private void missingPurchaseInformationError() {
        this.showTryAgainLaterWithError(getString(R.string.missing_purchase_information_error));
    }

    /**
     * Replaces the plan UI with the error and a try-later button that runs setupLater. The
     * purchase button is not re-enabled, so this ends the purchase attempt on this screen.
     */
    private void showTryAgainLaterWithError(String errorMessage) {
        this.runOnUiThread(() -> {
            hidePurchaseUI();
            endFeedback();
            this.errorText.setText(errorMessage);
            this.errorText.setVisibility(View.VISIBLE);
            this.tryAgainLaterButton.setVisibility(View.VISIBLE);
        });
    }

    private void hidePurchaseUI() {
        this.subscriptionsListView.setVisibility(View.GONE);
        this.purchaseButton.setVisibility(View.GONE);
        this.selectedSubscriptionLabel.setVisibility(View.GONE);
        this.subscriptionIncludesLabel.setVisibility(View.GONE);
        this.subscriptionBenefitsLabel.setVisibility(View.GONE);
        this.selectedItemDescription.setVisibility(View.GONE);
        this.selectedItemIntroOffer.setVisibility(View.GONE);
        this.purchaseButton.setVisibility(View.GONE);
        this.subtitleText.setVisibility(View.GONE);
    }

    private void hideConfirmationUI() {
        this.confirmationLayout.setVisibility(View.GONE);
    }

    private void showConfirmationUI() {
        this.confirmationLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the cancel notice in the loading text rather than the error text, and lets the user
     * try the purchase again.
     */
    public void onPurchaseCanceled() {
        this.runOnUiThread(() -> {
            endFeedback();
            loadingText.setText(R.string.subscription_purchase_canceled);
            loadingText.setVisibility(View.VISIBLE);
            this.purchaseButton.setEnabled(true);
        });
    }

    public void onPurchaseError(Error error) {
        this.runOnUiThread(() -> {
            endFeedback();
            this.errorText.setText(getString(R.string.subscription_purchase_error, error));
            this.errorText.setVisibility(View.VISIBLE);
            this.purchaseButton.setEnabled(true);
        });
    }

    /**
     * An empty result list is treated as a cancellation. Otherwise only the first purchase is
     * examined: PURCHASED is confirmed, and any other state is reported through
     * incompletePurchase.
     */
    public void onCompletePurchases(List<Purchase> purchases) {
        if (purchases.isEmpty()) {
            this.onPurchaseCanceled();
        } else {
            this.runOnUiThread(() -> {
                Purchase purchase = purchases.get(0);

                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    confirmPurchase(purchase);
                } else {
                    this.incompletePurchase(purchase);
                }
            });
        }
    }

    /**
     * Changes only the loading message; both callers have already shown the loading feedback. The
     * verification request runs on the networkIO executor, and its result is applied to the views
     * through runOnUiThread.
     */
    private void confirmPurchase(Purchase purchase) {
        this.hidePurchaseUI();
        loadingText.setText(R.string.confirming_purchase_message);
        String purchaseToken = purchase.getPurchaseToken();
        Timber.tag(TAG).i("Received purchaseToken: %s", purchaseToken);
        CodebookApplication.getInstance().getApplicationExecutors().networkIO().execute(() -> {
            CodebookCloudClient cloudClient = CodebookApplication.getInstance().getCodebookCloudClient();
            // Without a loaded product, as in the startup confirmation, the first entry of getProducts() is
            // sent as the product id.
            Result<SubscriptionStatus> verifyResult = cloudClient.verifyGooglePurchase(new VerifyPurchaseRequest(purchaseToken, this.product == null ? purchase.getProducts().get(0) : this.product.getProductId()));
            this.runOnUiThread(() -> {
                endFeedback();
                if (verifyResult.getStatus() == ResultStatus.Success) {
                    // The getOrderId() key is recorded as confirmed only after the server accepts it, so a
                    // failed verification is offered again at the next start.
                    subscriptionService.addToConfirmedPurchases(purchase.getOrderId());
                    SubscriptionStatus subscriptionStatus = verifyResult.getValue();
                    // The new status is stored on the cloud account service and posted on the
                    // default EventBus, so subscribers receive the updated subscription state.
                    CodebookApplication.getInstance().getCloudAccountService().setSubscriptionStatus(subscriptionStatus);
                    EventBus.getDefault().post(new SubscriptionStatusEvent(subscriptionStatus));
                    this.titleText.setText(R.string.subscription_purchase_successful);
                    // chosenPlan is null when this confirmation came from the startup purchase
                    // check rather than a purchase made on this screen.
                    if (this.chosenPlan == null) {
                        this.confirmationTitleText.setText(R.string.subscription_purchase_successful_title);
                    } else {
                        String planTitle = chosenPlan.getTitle();
                        this.confirmationTitleText.setText(getString(R.string.subscription_successfully_activated, planTitle));
                    }
                    this.confirmationStatusText.setText(subscriptionStatus.getDisplayStatusDescription());
                    this.showConfirmationUI();
                } else {
                    // On failure the order id is not recorded, and the try-later UI replaces the
                    // plan list.
                    this.showTryAgainLaterWithError(getString(R.string.failed_to_confirm_purchase, verifyResult.getError()));
                }
            });
        });
    }


}
