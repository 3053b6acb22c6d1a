/*
 * Drives the subscription screens and the billing service through the app's own UI, against a test
 * cloud server shared by the whole class. Each test signs in and opens the account details from
 * the sync screen (accountDetails), sometimes after giving the account a Google subscription
 * status built by google, then taps with click and reads visible texts with text. Billing comes
 * either from the platform client, which here reports billing unavailable, or from Store, which
 * answers at once from lists the test fills and records every call in asked, so the order of the
 * queries can be checked. close() removes what a test put on shared objects: the billing client,
 * the purchase callback, the request hook and the cached user.
 */
package net.zetetic.strip.services.subscriptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.*;
import com.android.billingclient.api.BillingClient.BillingResponseCode;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.CategoriesActivity;
import net.zetetic.strip.controllers.LoginActivity;
import net.zetetic.strip.controllers.Launcher;
import net.zetetic.strip.controllers.SyncActivity;
import net.zetetic.strip.controllers.fragments.onboarding.ChangeSubscriptionScreen;
import net.zetetic.strip.controllers.fragments.onboarding.CloudAccountDetailsScreen;
import net.zetetic.strip.controllers.fragments.onboarding.SubscriptionPurchaseScreen;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.services.sync.codebookcloud.CloudTesting;
import net.zetetic.strip.services.sync.codebookcloud.CodebookCloudClient;
import net.zetetic.strip.services.sync.codebookcloud.models.SubscriptionStatus;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Store billing and the subscription screens, reached from the cloud account details as the app
 * reaches them, against the replacement cloud server. Play Billing has no store app here and
 * answers that billing is unavailable (unpaid); a test that needs the store's side installs
 * {@link Store}, a billing client of the tests' own.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {
    /**
     * One server rule for the whole class rather than one per test; each accountDetails call
     * creates an account on it.
     */
    @ClassRule
    public static final CloudTesting.Server cloud = new CloudTesting.Server();

    /**
     * JUnit builds a new instance of the class for each test method, so this field is read once
     * per test, when that instance is made.
     */
    private final CodebookApplication application = CodebookApplication.getInstance();

    @After
    public void close() {
        // The service is one for the process: the next test starts without a store or a purchase.
        service().setBillingClient(null);
        // Without this, a purchase callback left by this test's screens would still be reached by
        // onPurchasesUpdated calls in a later test.
        service().setOnPurchasesUpdated(null);
        // Removes any request recorder a test installed, so later requests are not added to its
        // list.
        cloud.server.onRequest(null);
        Launcher.closeAll();
        // The signed-in user is cached in a static field, which would otherwise carry this test's
        // account into the next test.
        CodebookCloudClient.inMemoryUser = null;
    }

    /**
     * Without Store the platform billing client is used: the purchase screen shows
     * BILLING_UNAVAILABLE inside the load error, shows no purchase button, and its back button
     * returns to the account details.
     */
    @Test
    public void purchaseScreenWithoutTheStoreShowsTheBillingErrorAndGoesBack() throws Exception {
        // No status is given, so the account keeps the status its sign-in left and the button
        // offers a purchase.
        SyncActivity sync = accountDetails(null);
        assertEquals(application.getString(R.string.account_purchase_subscription), text(sync, R.id.buttonSubscribe));
        click(sync, R.id.buttonSubscribe);
        assertTrue(Launcher.top(sync) instanceof SubscriptionPurchaseScreen);
        // The error appears only once billing has answered, which can come after the click has
        // settled, so the test polls for it.
        Launcher.await(() -> text(sync, R.id.subscriptionPurchaseErrorText) != null);
        assertEquals(application.getString(R.string.subscription_load_error, application.getString(R.string.BILLING_UNAVAILABLE)),
                text(sync, R.id.subscriptionPurchaseErrorText));
        // text returns null for a hidden view, so this checks that the purchase button is not
        // shown.
        assertNull(text(sync, R.id.subscriptionPurchaseButton));
        click(sync, R.id.subscriptionPurchaseBackButton);
        assertTrue(Launcher.top(sync) instanceof CloudAccountDetailsScreen);
    }

    /**
     * The store's side: purchases are looked at before the products; no product gives an error
     * instead of plans; the plans are listed and bought, and a purchase the server cannot confirm
     * leaves try-later, which goes back.
     */
    @Test
    public void purchaseScreenListsThePlansAndOffersTryLaterWhenThePurchaseIsNotConfirmed() throws Exception {
        // Store is installed before any screen opens, so the purchase screen queries it and not
        // the platform client.
        Store store = Store.install();
        SyncActivity sync = accountDetails(null);
        click(sync, R.id.buttonSubscribe);
        // Both queries are answered on the spot, in the order they are made; products is still
        // empty at this point.
        assertEquals(List.of("purchases", "products"), store.asked);
        // An empty product list is reported as ITEM_UNAVAILABLE, inside the same load error that
        // billing failures use.
        assertEquals(application.getString(R.string.subscription_load_error, application.getString(R.string.ITEM_UNAVAILABLE)),
                text(sync, R.id.subscriptionPurchaseErrorText));
        click(sync, R.id.subscriptionPurchaseBackButton);

        // Adding the product only now works because each query copies the list as it stands at the
        // time of the call.
        store.products.add(Store.product());
        click(sync, R.id.buttonSubscribe);
        ListView plans = sync.findViewById(R.id.subscriptions_list_view);
        // The one product carries two base plans, monthly and yearly, and each becomes one row.
        assertEquals(2, plans.getCount());
        // The yearly plan is at position 0, although the product's JSON lists the monthly base
        // plan first.
        assertEquals(application.getString(R.string.subscription_plan_annual_title), ((SubscriptionPlan) plans.getItemAtPosition(0)).getTitle());
        click(sync, R.id.subscriptionPurchaseButton);
        // launchBillingFlow only records the call and reports OK, so no purchase arrives by
        // itself.
        assertEquals("billing flow", store.asked.get(store.asked.size() - 1));
        // The test plays the store's part and hands the finished purchase to the service's
        // listener method, as the billing library would.
        service().onPurchasesUpdated(Store.result(BillingResponseCode.OK), List.of(Store.purchase("GPA.1")));
        Launcher.await(() -> text(sync, R.id.subscriptionPurchaseTryLater) != null);
        // The server's reason is not known to the test, so only the fixed opening of the message
        // is compared.
        assertTrue(text(sync, R.id.subscriptionPurchaseErrorText).startsWith(application.getString(R.string.failed_to_confirm_purchase, "")));
        // The order that the server did not confirm is not recorded as confirmed.
        assertFalse(service().isAlreadyConfirmed("GPA.1"));
        click(sync, R.id.subscriptionPurchaseTryLater);
        assertTrue(Launcher.top(sync) instanceof CloudAccountDetailsScreen);
    }

    /** An active Google subscription that renews is managed: its plans, the current one checked. */
    @Test
    public void changeScreenListsThePlansOnlyWhileTheSubscriptionIsActive() throws Exception {
        // The store holds the product and a purchase, and the account has an active Google
        // subscription that renews, which turns the button into manage.
        Store store = Store.install();
        store.products.add(Store.product());
        store.purchases.add(Store.purchase("GPA.2"));
        SyncActivity sync = accountDetails(google(true, true));
        assertEquals(application.getString(R.string.account_manage_subscription), text(sync, R.id.buttonSubscribe));
        click(sync, R.id.buttonSubscribe);
        ListView plans = sync.findViewById(R.id.change_subscription_plans_list);
        assertEquals(View.VISIBLE, plans.getVisibility());
        assertEquals(2, plans.getCount());
        // The status's plan id is yearly (see google) and the yearly plan is row 0, so row 0
        // starts checked.
        assertEquals(0, plans.getCheckedItemPosition());
        // While the current plan is the one chosen the change stays disabled; tapping row 1, the
        // monthly plan, enables it.
        assertFalse(sync.findViewById(R.id.change_plan_button).isEnabled());
        Launcher.tap(plans, 1);
        assertTrue(sync.findViewById(R.id.change_plan_button).isEnabled());

        // The subscription has lapsed meanwhile: said so, no plans.
        sync.getSupportFragmentManager().popBackStackImmediate();
        // A lapsed subscription that renews, the second case of the next test.
        application.getCloudAccountService().setSubscriptionStatus(google(false, true));
        ((CloudAccountDetailsScreen) Launcher.top(sync)).pushFragment(new ChangeSubscriptionScreen());
        // settle lets the new screen load before its texts are read.
        Launcher.settle();
        assertEquals(application.getString(R.string.sub_description_active), text(sync, R.id.change_subscription_error_text));
        assertEquals(View.GONE, sync.findViewById(R.id.change_subscription_plans_list).getVisibility());
    }

    /** A Google subscription that does not renew, or a lapsed one that does, opens the Google Play page. */
    @Test
    public void accountDetailsOpenGooglePlayForAGoogleSubscriptionNotManagedHere() throws Exception {
        // Active but not renewing: the button reads view in Google Play.
        SyncActivity sync = accountDetails(google(true, false));
        assertEquals(application.getString(R.string.account_view_in_google_play), text(sync, R.id.buttonSubscribe));
        assertOpensGooglePlay(sync);

        // The status changes first; the details screen is then popped and the account row tapped
        // again, so a new details screen is built after the change.
        application.getCloudAccountService().setSubscriptionStatus(google(false, true));
        sync.getSupportFragmentManager().popBackStackImmediate();
        Launcher.settle();
        // Row 1 of the sync settings list is the account row, as in accountDetails.
        Launcher.tap(sync.findViewById(R.id.sync_settings_list), 1);
        assertEquals(application.getString(R.string.account_resume_subscription), text(sync, R.id.buttonSubscribe));
        assertOpensGooglePlay(sync);
    }

    /**
     * While signed out, unlocking asks nothing of the store; once signed in, unlocking asks the
     * store for its purchases only, posts the one found to verifyGooglePurchase, and leaves it
     * unconfirmed.
     */
    @Test
    public void purchasesMadeOutsideTheAppAreSentToTheServerAfterUnlockOnlyWhenSignedIn() throws Exception {
        Store store = Store.install();
        store.purchases.add(Store.purchase("GPA.3"));
        // A concurrent list, since the server's hook fills it while the test polls it.
        List<String> requests = new CopyOnWriteArrayList<>();
        cloud.server.onRequest(requests::add);
        Launcher.firstRun();
        unlock();
        // Nothing at all was asked of the store while signed out.
        assertTrue(store.asked.isEmpty());

        // The account is signed in from test code; the purchase is sent only after the next
        // unlock.
        CloudTesting.signIn(CloudTesting.createAccount(cloud.server, false));
        unlock();
        Launcher.await(() -> requests.contains("POST /verifyGooglePurchase"));
        // Unlike the purchase screen, the unlock asks only for purchases, never for products.
        assertEquals(List.of("purchases"), store.asked);
        assertFalse(service().isAlreadyConfirmed("GPA.3"));
    }

    /** The store tells of a purchase made in the store itself while no screen waits for one. */
    @Test
    public void anUpdateTheAppDidNotStartIsIgnored() throws Exception {
        // An OK update carrying a purchase, then an ERROR update with a null list, both while no
        // purchase screen is open; neither may throw or confirm the order.
        service().onPurchasesUpdated(Store.result(BillingResponseCode.OK), List.of(Store.purchase("GPA.4")));
        service().onPurchasesUpdated(Store.result(BillingResponseCode.ERROR), null);
        assertFalse(service().isAlreadyConfirmed("GPA.4"));
    }

    /**
     * Read through the application each time, so the tests and close() all reach the same service.
     */
    private static SubscriptionService service() {
        return CodebookApplication.getInstance().getSubscriptionService();
    }

    /**
     * Builds an available Google-store status for the test product; plan id yearly matches a base
     * plan id in Store.product(), which is what lets the change screen check a row.
     */
    private static SubscriptionStatus google(boolean active, boolean autoRenew) {
        SubscriptionStatus status = new SubscriptionStatus();
        status.isAvailable = true;
        status.isActive = active;
        status.autoRenew = autoRenew;
        status.storeType = "G";
        status.productId = Store.PRODUCT;
        status.setPlanId("yearly");
        return status;
    }

    /** Signed in to a new account, the account details from the sync screen's account row. */
    private SyncActivity accountDetails(SubscriptionStatus status) throws Exception {
        // firstRun gives the categories screen that the side menu is opened from.
        CategoriesActivity categories = Launcher.firstRun();
        CloudTesting.signIn(CloudTesting.createAccount(cloud.server, false));
        if (status != null) {
            // Set after sign-in and before the screen opens, so the details screen is built with
            // it.
            application.getCloudAccountService().setSubscriptionStatus(status);
        }
        // Menu row 5 opens the sync screen; row 1 of its settings list is the account.
        SyncActivity sync = Launcher.openMenuRow(categories, 5);
        Launcher.tap(sync.findViewById(R.id.sync_settings_list), 1);
        assertTrue(Launcher.top(sync) instanceof CloudAccountDetailsScreen);
        return sync;
    }

    /** The app started again and unlocked with the password. */
    private static void unlock() throws Exception {
        // Everything is closed first, so start launches the login screen afresh.
        Launcher.closeAll();
        LoginActivity login = Launcher.start();
        // Enters Launcher.PASSWORD and opens whatever the login screen starts next.
        Launcher.open(login, Launcher.logIn(login, Launcher.PASSWORD));
    }

    private void assertOpensGooglePlay(SyncActivity sync) {
        click(sync, R.id.buttonSubscribe);
        // getNextStartedActivity hands over and removes the oldest intent Robolectric recorded, so
        // each call checks a new start.
        Intent play = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // The data must equal the Google Play URI that the status itself builds.
        assertEquals(application.getCloudAccountService().getSubscriptionStatus().getGooglePlayUri(), play.getData());
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // settle runs the work the click set off before the caller reads the screen.
        Launcher.settle();
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // Hidden views read as null; a view missing from the layout would throw here instead.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * The store's side of billing, which only tests set: connected, it answers with the purchases
     * and products it holds and notes what it is asked.
     */
    static final class Store extends BillingClient {
        /**
         * Product id shared by product(), purchase() and google(), so the status, the product and
         * the purchases all refer to one subscription.
         */
        static final String PRODUCT = "codebook.cloud.test";
        final List<Purchase> purchases = new ArrayList<>();
        final List<ProductDetails> products = new ArrayList<>();
        /**
         * Names of the calls made, in order: purchases, products, billing flow.
         */
        final List<String> asked = new ArrayList<>();

        /**
         * The service uses the Store only once it is installed here; close() sets its billing
         * client back to null.
         */
        static Store install() {
            Store store = new Store();
            service().setBillingClient(store);
            return store;
        }

        static BillingResult result(int code) {
            return BillingResult.newBuilder().setResponseCode(code).build();
        }

        /** The subscription with a monthly and a yearly base plan, as the store describes it. */
        static ProductDetails product() throws Exception {
            // The ProductDetails constructor that takes JSON is reached by reflection and made
            // accessible before use.
            Constructor<ProductDetails> fromJson = ProductDetails.class.getDeclaredConstructor(String.class);
            fromJson.setAccessible(true);
            // The monthly plan comes first in subscriptionOfferDetails, the yearly one second.
            return fromJson.newInstance("{\"productId\":\"" + PRODUCT + "\",\"type\":\"subs\",\"subscriptionOfferDetails\":["
                    + plan("monthly", "P1M", 4990000) + "," + plan("yearly", "P1Y", 39990000) + "]}");
        }

        private static String plan(String id, String period, long micros) {
            // %1$s reuses the id for the offer token without moving the ordinary argument index,
            // so the next %s takes the period; for monthly, 4990000 micros divided by 1e6 gives
            // 4.99, formatted as $4.99, and the token becomes offer-monthly.
            return String.format("{\"basePlanId\":\"%s\",\"offerIdToken\":\"offer-%1$s\",\"pricingPhases\":[{\"billingPeriod\":\"%s\","
                    + "\"priceAmountMicros\":%d,\"formattedPrice\":\"$%.2f\",\"priceCurrencyCode\":\"USD\",\"recurrenceMode\":1}]}",
                    id, period, micros, micros / 1e6);
        }

        /** A purchase of the subscription, made and not yet acknowledged. */
        static Purchase purchase(String orderId) throws Exception {
            // Each order id also names its purchase token, so two purchases with different order
            // ids never share one.
            return new Purchase("{\"orderId\":\"" + orderId + "\",\"productIds\":[\"" + PRODUCT + "\"],\"purchaseState\":0,"
                    + "\"purchaseToken\":\"token-" + orderId + "\",\"acknowledged\":false}", "");
        }

        /**
         * Always ready and connected, so the client reports itself usable without any connection
         * step.
         */
        @Override public boolean isReady() { return true; }
        @Override public int getConnectionState() { return ConnectionState.CONNECTED; }
        /**
         * There is no connection to close.
         */
        @Override public void endConnection() { }

        @Override
        public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
            asked.add("purchases");
            // The listener is called at once on the caller's thread, with a copy of the list, so
            // later changes by the test do not alter what was delivered.
            listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), new ArrayList<>(purchases));
        }

        @Override
        public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
            asked.add("products");
            // Same as for purchases: answered at once with a copy of the products list as it
            // stands.
            listener.onProductDetailsResponse(result(BillingResponseCode.OK), new ArrayList<>(products));
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            asked.add("billing flow");
            // No purchase UI exists; the caller gets OK and the test delivers the result itself.
            return result(BillingResponseCode.OK);
        }

        /**
         * The remaining methods throw, so a test fails at once if the code under test reaches any
         * of them; startConnection is among them, so these tests rely on isReady returning true.
         */
        @Override public BillingResult isFeatureSupported(String feature) { throw new UnsupportedOperationException(); }
        @Override public BillingResult showAlternativeBillingOnlyInformationDialog(Activity a, AlternativeBillingOnlyInformationDialogListener l) { throw new UnsupportedOperationException(); }
        @Override public BillingResult showExternalOfferInformationDialog(Activity a, ExternalOfferInformationDialogListener l) { throw new UnsupportedOperationException(); }
        @Override public BillingResult showInAppMessages(Activity a, InAppMessageParams p, InAppMessageResponseListener l) { throw new UnsupportedOperationException(); }
        @Override public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) { throw new UnsupportedOperationException(); }
        @Override public void consumeAsync(ConsumeParams p, ConsumeResponseListener l) { throw new UnsupportedOperationException(); }
        @Override public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener l) { throw new UnsupportedOperationException(); }
        @Override public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener l) { throw new UnsupportedOperationException(); }
        @Override public void getBillingConfigAsync(GetBillingConfigParams p, BillingConfigResponseListener l) { throw new UnsupportedOperationException(); }
        @Override public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener l) { throw new UnsupportedOperationException(); }
        @Override public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener l) { throw new UnsupportedOperationException(); }
        @Override public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams p, PurchaseHistoryResponseListener l) { throw new UnsupportedOperationException(); }
        @Override public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener l) { throw new UnsupportedOperationException(); }
        @Override public void queryPurchasesAsync(String type, PurchasesResponseListener l) { throw new UnsupportedOperationException(); }
        @Override public void querySkuDetailsAsync(SkuDetailsParams p, SkuDetailsResponseListener l) { throw new UnsupportedOperationException(); }
        @Override public void startConnection(BillingClientStateListener l) { throw new UnsupportedOperationException(); }
    }
}
