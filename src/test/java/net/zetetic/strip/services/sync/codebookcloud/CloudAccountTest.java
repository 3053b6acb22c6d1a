/*
 * Walks the cloud account flows through the sync screen's account row and checks both what the
 * screens show and what ends up in the client, the local settings, the stored entry and the
 * server. One server serves the whole class, so each test uses its own e-mail address, and several
 * create the account through the client before any screen opens, so the screen finds it taken or
 * ready to sign in. UI steps go through click, which idles the main looper once, while anything
 * that waits on the server goes through awaitCondition, which keeps idling until the condition
 * holds or about thirty seconds pass. close() closes every activity and drops the static cached
 * user after each test.
 */
package net.zetetic.strip.services.sync.codebookcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.CategoriesActivity;
import net.zetetic.strip.controllers.Launcher;
import net.zetetic.strip.controllers.LoginActivity;
import net.zetetic.strip.controllers.SetupWizardActivity;
import net.zetetic.strip.controllers.SyncActivity;
import net.zetetic.strip.controllers.fragments.InAppWebScreen;
import net.zetetic.strip.controllers.fragments.SyncDisplay;
import net.zetetic.strip.controllers.fragments.onboarding.AccountReadyScreen;
import net.zetetic.strip.controllers.fragments.onboarding.CloudAccountDetailsScreen;
import net.zetetic.strip.controllers.fragments.onboarding.CloudCreateAccountScreen;
import net.zetetic.strip.controllers.fragments.onboarding.CloudMagicLinkScreen;
import net.zetetic.strip.controllers.fragments.onboarding.CloudSignInScreen;
import net.zetetic.strip.controllers.fragments.onboarding.CloudWelcomeScreen;
import net.zetetic.strip.controllers.fragments.onboarding.ScanQRCodeForSyncKeyScreen;
import net.zetetic.strip.controllers.fragments.onboarding.SubscriptionPurchaseScreen;
import net.zetetic.strip.controllers.onboarding.Onboarding;
import net.zetetic.strip.core.DefaultSystemClock;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.Entry;
import net.zetetic.strip.models.Field;
import net.zetetic.strip.models.SyncKey;
import net.zetetic.strip.models.SyncModeType;
import net.zetetic.strip.repositories.EntryRepository;
import net.zetetic.strip.repositories.FieldRepository;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.repositories.ZeteticSyncRepository;
import net.zetetic.strip.services.sync.codebookcloud.models.CodebookCloudUser;
import net.zetetic.strip.services.sync.codebookcloud.models.CreateAccountRequest;
import net.zetetic.strip.services.sync.codebookcloud.models.SubscriptionStatus;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The cloud account screens, reached from the sync screen outside the setup wizard, against the
 * replacement server (stubs/cloudserver): creating an account, signing in, the magic link, and the
 * account details with sign-out and the account's web pages.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountTest {
    /**
     * Password for every cloud account the tests create or sign in to, and the one fillCreateForm
     * types; the app's unlock password is Launcher.PASSWORD, a separate value.
     */
    private static final String PASSWORD = "correct horse battery staple";
    /**
     * One server for the whole class: accounts made by one test remain for the next, so each test
     * uses a different address.
     */
    @ClassRule
    public static final CloudTesting.Server cloud = new CloudTesting.Server();

    @After
    public void close() {
        // Every activity a test opened is closed, so the next test starts from none.
        Launcher.closeAll();
        // The cached user is static and would outlive this test's Application.
        CodebookCloudClient.inMemoryUser = null;
    }

    @Test
    public void createAccountSignsInAndSavesTheCredentials() throws Exception {
        // Signed out, the account row lands on the sign-in screen, which offers creating an
        // account.
        SyncActivity sync = openAccountRow();
        click(sync, R.id.lbCreateButton);
        assertTrue(Launcher.top(sync) instanceof CloudCreateAccountScreen);

        fillCreateForm(sync, "ada@example.org", "Ada", "Lovelace", true);
        click(sync, R.id.buttonCreate);
        // Creating the account goes through the server, so the test waits until the purchase
        // screen it leads to is on top.
        awaitCondition(() -> Launcher.top(sync) instanceof SubscriptionPurchaseScreen);

        CodebookCloudClient client = CodebookApplication.getInstance().getCodebookCloudClient();
        assertTrue(client.isAuthenticated());
        CodebookCloudUser user = client.getCachedUser();
        assertEquals("ada@example.org", user.getEmail());
        // Creating the account also switches the sync mode to the cloud and makes a sync key.
        assertEquals(SyncModeType.CodebookCloud, new LocalSettingsRepository().getSyncModeType());
        assertTrue(new ZeteticSyncRepository().syncKeyExists());
        // A Codebook Cloud entry keeps the credentials in order: e-mail, password, then the server
        // host, which here is the loopback address of the test server.
        Entry entry = new EntryRepository().findByName("Codebook Cloud").get();
        List<Field> fields = new FieldRepository().findByEntryIdIncludingFieldType(entry.id);
        assertEquals("ada@example.org", fields.get(0).value);
        assertEquals(PASSWORD, fields.get(1).value);
        assertEquals("127.0.0.1", fields.get(2).value);
    }

    /**
     * The e-mail check must accept a hyphen in a later domain label, both locally (no error shows)
     * and on the server (the account is made).
     */
    @Test
    public void createAccountAcceptsAnAddressWithAHyphenAfterTheFirstDomainLabel() throws Exception {
        SyncActivity sync = openAccountRow();
        click(sync, R.id.lbCreateButton);

        fillCreateForm(sync, "ada@mail.example-host.org", "Ada", "Lovelace", true);
        click(sync, R.id.buttonCreate);
        // Read right after the click: the local check has already run and shown no error.
        assertNull(text(sync, R.id.textViewEmailError));
        awaitCondition(() -> Launcher.top(sync) instanceof SubscriptionPurchaseScreen);
        assertEquals("ada@mail.example-host.org", CodebookApplication.getInstance().getCodebookCloudClient().getCachedUser().getEmail());
    }

    @Test
    public void createFormShowsItsChecksTheServersRefusalAndTheTerms() throws Exception {
        CodebookApplication application = CodebookApplication.getInstance();
        CodebookCloudClient client = application.getCodebookCloudClient();
        // The address is taken before the screen opens, for the refusal later in this test.
        client.createAccount(new CreateAccountRequest("grace@example.org", PASSWORD, "Grace", "Hopper"));
        SyncActivity sync = openAccountRow();
        click(sync, R.id.lbCreateButton);

        // An empty form with the terms switch off: every field error and the terms error show at
        // once.
        click(sync, R.id.buttonCreate);
        assertEquals(application.getString(R.string.label_email_blank), text(sync, R.id.textViewEmailError));
        assertEquals(application.getString(R.string.label_password_blank), text(sync, R.id.textViewPasswordError));
        assertEquals(application.getString(R.string.label_first_name_blank), text(sync, R.id.textViewFirstNameError));
        assertEquals(application.getString(R.string.label_last_name_blank), text(sync, R.id.textViewLastNameError));
        assertEquals(application.getString(R.string.label_tos_must_be_accepted), text(sync, R.id.textViewError));

        // Only the address is now refused; the other fields and the accepted terms pass, so their
        // errors clear.
        fillCreateForm(sync, "grace@example", "Grace", "Hopper", true);
        click(sync, R.id.buttonCreate);
        assertEquals(application.getString(R.string.label_email_invalid), text(sync, R.id.textViewEmailError));
        assertNull(text(sync, R.id.textViewPasswordError));
        assertNull(text(sync, R.id.textViewError));

        // The address is taken: the server's own message shows, and nothing is signed in.
        fillCreateForm(sync, "grace@example.org", "Grace", "Hopper", true);
        click(sync, R.id.buttonCreate);
        awaitCondition(() -> text(sync, R.id.textViewError) != null);
        // The server's own text is wrapped in fmt_cloud_access_error.
        assertEquals(application.getString(R.string.fmt_cloud_access_error, "An account with this e-mail address already exists."), text(sync, R.id.textViewError));
        // A refusal from the server is not shown as an address error.
        assertNull(text(sync, R.id.textViewEmailError));
        assertFalse(client.isAuthenticated());

        click(sync, R.id.buttonTOS);
        // The terms link opens the server's /tos page.
        assertOpensInTheBrowser(sync, cloud.server.getAddress() + "/tos");
    }

    /**
     * The password is checked locally before any request; a wrong one shows the server's message,
     * and the right one leads to the ready screen with an available but inactive subscription.
     */
    @Test
    public void signInWithCredentialsAndAWrongPassword() throws Exception {
        CodebookApplication application = CodebookApplication.getInstance();
        CodebookCloudClient client = application.getCodebookCloudClient();
        client.createAccount(new CreateAccountRequest("alan@example.org", PASSWORD, "Alan", "Turing"));
        SyncActivity sync = openAccountRow();
        // The account exists but this device is signed out, so the row opens the sign-in screen.
        assertTrue(Launcher.top(sync) instanceof CloudSignInScreen);

        ((EditText) sync.findViewById(R.id.lbEmail)).setText("alan@example.org");
        click(sync, R.id.lbSignInButton);
        // A missing password is caught without a request, so no wait is needed.
        assertEquals(application.getString(R.string.password_required), text(sync, R.id.lbErrorText));

        ((EditText) sync.findViewById(R.id.lbPassword)).setText("not the password");
        click(sync, R.id.lbSignInButton);
        awaitCondition(() -> text(sync, R.id.lbErrorText) != null);
        // This text is the server's message, compared word for word rather than through the app's
        // strings.
        assertEquals("Invalid e-mail address or password.", text(sync, R.id.lbErrorText));
        assertFalse(client.isAuthenticated());

        ((EditText) sync.findViewById(R.id.lbPassword)).setText(PASSWORD);
        click(sync, R.id.lbSignInButton);
        awaitCondition(() -> Launcher.top(sync) instanceof AccountReadyScreen);
        assertTrue(client.isAuthenticated());
        assertEquals("alan@example.org", client.getCachedUser().getEmail());
        assertEquals(SyncModeType.CodebookCloud, new LocalSettingsRepository().getSyncModeType());
        SubscriptionStatus status = application.getCloudAccountService().getSubscriptionStatus();
        assertTrue(status.isAvailable);
        assertFalse(status.isActive);
        click(sync, R.id.account_ready_continue_button);
        // After continue, the account row shows the signed-in address.
        assertEquals("alan@example.org", accountRowSubtitle(sync));
    }

    /**
     * Runs through the account service alone, with no screen open.
     */
    @Test
    public void signInWithAnAuthorizationIdFromAQrCode() {
        CodebookApplication application = CodebookApplication.getInstance();
        CodebookCloudClient client = application.getCodebookCloudClient();
        client.createAccount(new CreateAccountRequest("edsger@example.org", PASSWORD, "Edsger", "Dijkstra"));
        // Another device signed in; its QR code carries its authorization id. This one has none.
        client.authenticateWithLoginCredentials("edsger@example.org", PASSWORD);
        // Kept before the local credentials are dropped; the id is used below to sign in again.
        String otherDevice = client.getAuthorizationId();
        // Only this device's saved credentials go.
        client.deleteCredentials();

        CodebookCloudAccountService accountService = application.getCloudAccountService();
        // An id the server does not know leaves the device signed out.
        accountService.loginWithAuthorizationId("not-an-authorization");
        assertFalse(client.isAuthenticated());

        accountService.loginWithAuthorizationId(otherDevice);
        assertTrue(client.isAuthenticated());
        // Signing in with another device's id gives this device an authorization id of its own.
        assertNotEquals(otherDevice, client.getAuthorizationId());
        assertEquals("edsger@example.org", client.getCachedUser().getEmail());
        assertEquals(SyncModeType.CodebookCloud, new LocalSettingsRepository().getSyncModeType());
        // The subscription status is fetched as part of this sign-in.
        assertTrue(accountService.getSubscriptionStatus().isAvailable);
    }

    @Test
    public void aSignedInDeviceShowsQrCodesThatSignInANewDeviceWithItsSyncKey() throws Exception {
        CategoriesActivity categories = Launcher.firstRun();
        CodebookApplication application = CodebookApplication.getInstance();
        // The sync key is made before signing in, so the QR codes carry it.
        application.getCloudAccountService().generateSyncKey();
        CodebookCloudClient client = application.getCodebookCloudClient();
        // createAccount returns the new account's address, used here as the login.
        client.authenticateWithLoginCredentials(CloudTesting.createAccount(cloud.server, false), PASSWORD);
        // The id this device shows, kept to check that the new device ends up with a different
        // one.
        String showing = client.getAuthorizationId();
        SyncKey key = application.getSyncKey();
        SyncActivity sync = Launcher.open(categories, new Intent(categories, SyncActivity.class));
        click(sync, R.id.syncKeyButton);
        // The QR images are read only after this layout shows.
        Onboarding.awaitVisible(sync, R.id.progressLayout);
        // Both QR codes go into one photograph file, which the new device's camera reads below.
        File photograph = Onboarding.photographBitmaps(List.of(bitmap(sync, R.id.qrCodeImageView1), bitmap(sync, R.id.qrCodeImageView2)));

        // A new device: no database, not signed in; its setup wizard scans the codes.
        Launcher.closeAll();
        // The database file must exist and be deleted, so the app starts again as a device without
        // data.
        assertTrue(application.getCodebookApplicationDatabasePath().delete());
        application.setSyncKey(null);
        client.deleteCredentials();
        LoginActivity login = Launcher.start();
        Onboarding.tap(login, R.id.setup_wizard_button);
        // awaitStarted gives the intent the wizard button started; open runs it as the setup
        // wizard.
        SetupWizardActivity wizard = Launcher.open(login, Launcher.awaitStarted(login));
        Onboarding.await(wizard, CloudWelcomeScreen.class);
        Onboarding.tap(wizard, R.id.cloudWelcomeImportButton);
        Onboarding.await(wizard, ScanQRCodeForSyncKeyScreen.class);
        Onboarding.startCamera(wizard, photograph);
        Onboarding.awaitVisible(wizard, R.id.key_captured_label);
        // The sync key's password is the app password the first device used.
        Onboarding.type(wizard, R.id.sync_key_password_edit_text, Launcher.PASSWORD);
        Onboarding.tap(wizard, R.id.save_button);
        Onboarding.await(wizard, AccountReadyScreen.class);
        // The scanned key equals the first device's key, compared by its text form.
        assertEquals(key.toString(), application.getSyncKey().toString());
        assertTrue(client.isAuthenticated());
        assertNotEquals(showing, client.getAuthorizationId());
        // Continuing ends the setup, whose state would outlive this test.
        Onboarding.tap(wizard, R.id.account_ready_continue_button);
    }

    /**
     * Requesting a link records it on the server; the link, opened as a VIEW intent, signs in once
     * and is refused the second time.
     */
    @Test
    public void magicLinkByEmailSignsInWhenTheAppOpensWithIt() throws Exception {
        CodebookApplication application = CodebookApplication.getInstance();
        CodebookCloudClient client = application.getCodebookCloudClient();
        client.createAccount(new CreateAccountRequest("barbara@example.org", PASSWORD, "Barbara", "Liskov"));
        SyncActivity sync = openAccountRow();
        click(sync, R.id.lbMagicLinkButton);
        assertTrue(Launcher.top(sync) instanceof CloudMagicLinkScreen);
        ((EditText) sync.findViewById(R.id.tsEmail)).setText("barbara@example.org");
        click(sync, R.id.tSendEmail);
        // The progress text turns to email_sent once the server has accepted the request.
        awaitCondition(() -> application.getString(R.string.email_sent).equals(text(sync, R.id.progressText)));
        // The server keeps the last link it would have mailed to each address.
        String link = cloud.server.getLastMagicLink("barbara@example.org");

        // The link opens the launcher, and after the password the sync screen signs in with it.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // The app's manifest routes the link to the login screen.
        assertEquals(LoginActivity.class.getName(), application.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Launcher.closeAll();
        LoginActivity login = Launcher.start(view);
        // After the unlock, the link's intent leads on to the sync screen, which does the sign-in.
        SyncActivity signedIn = Launcher.open(login, Launcher.logIn(login, Launcher.PASSWORD));
        awaitCondition(() -> application.getString(R.string.authentication_successful).equals(text(signedIn, R.id.progressText)));
        // The screen closes a second later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Launcher.top(signedIn) instanceof SyncDisplay);
        assertTrue(client.isAuthenticated());
        assertEquals("barbara@example.org", client.getCachedUser().getEmail());
        assertEquals(SyncModeType.CodebookCloud, new LocalSettingsRepository().getSyncModeType());

        // The link is good once.
        Launcher.closeAll();
        // The same intent again, after restarting the app.
        LoginActivity again = Launcher.start(view);
        SyncActivity refused = Launcher.open(again, Launcher.logIn(again, Launcher.PASSWORD));
        awaitCondition(() -> text(refused, R.id.tsErrorText) != null);
        // The used link is rejected with magic_link_invalid_token.
        assertEquals(application.getString(R.string.magic_link_invalid_token), text(refused, R.id.tsErrorText));
    }

    @Test
    public void accountDetailsRefreshOpenPagesAndSignOut() throws Exception {
        CodebookApplication application = CodebookApplication.getInstance();
        CodebookCloudClient client = application.getCodebookCloudClient();
        client.createAccount(new CreateAccountRequest("katherine@example.org", PASSWORD, "Katherine", "Johnson"));
        CategoriesActivity categories = Launcher.firstRun();
        // Signed in through the service first, so the account row opens the details rather than
        // the sign-in screen.
        application.getCloudAccountService().loginWithCredentials("katherine@example.org", PASSWORD);
        SyncActivity sync = openAccountRow(categories);
        assertTrue(Launcher.top(sync) instanceof CloudAccountDetailsScreen);
        assertEquals("katherine@example.org", text(sync, R.id.textViewEmail));
        // A new account has no subscription yet.
        assertEquals(application.getString(R.string.inactive), text(sync, R.id.textViewSubscriptionStatus));

        // Only test code can give the account a subscription; the refresh shows it, renewing the
        // access token that has lapsed meanwhile before it asks.
        cloud.server.markSubscribed("katherine@example.org");
        // Every reading is the real time plus two hours, so 10:00 reads as 12:00.
        application.setClock(new DefaultSystemClock() {
            @Override
            public DateTime getCurrentDateTime() {
                return super.getCurrentDateTime().plusHours(2);
            }
        });
        List<String> requests = new CopyOnWriteArrayList<>();
        // Records each request's method and path; the list is cleared again before sign-out.
        cloud.server.onRequest(requests::add);
        // The refresh is started from the options menu.
        shadowOf(sync).clickMenuItem(R.id.action_refresh);
        awaitCondition(() -> application.getString(R.string.active).equals(text(sync, R.id.textViewSubscriptionStatus)));
        // The token renewal request was made on the way to the active status.
        assertTrue(requests.contains("POST /oauth2/token"));

        // Each page opens in the in-app web screen, and back pops it to return to the details.
        click(sync, R.id.buttonDeleteData);
        assertOpensInTheBrowser(sync, cloud.server.getAddress() + "/user/data/delete");
        back(sync);
        click(sync, R.id.buttonDeleteAccount);
        assertOpensInTheBrowser(sync, cloud.server.getAddress() + "/user/account/delete");
        back(sync);
        shadowOf(sync).clickMenuItem(R.id.action_manage_account);
        assertOpensInTheBrowser(sync, cloud.server.getAddress() + "/dashboard");
        back(sync);

        // Sign out: the grant revoked on the server, the tokens and the cookies gone here.
        String accessToken = client.credentials.getAccessToken();
        assertFalse(cookies(client).getCookies().isEmpty());
        // From here on only the requests made by the sign-out are kept.
        requests.clear();
        shadowOf(sync).clickMenuItem(R.id.action_sign_out);
        // Idling shows the confirmation dialog before its button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        Launcher.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        awaitCondition(() -> Launcher.top(sync) instanceof SyncDisplay);
        // close() does not clear the hook in this class, so it is removed here.
        cloud.server.onRequest(null);
        assertTrue(requests.contains("POST /oauth2/revoke"));
        assertFalse(client.isAuthenticated());
        // Read through a new credentials store, so the check is not on the client's own copy.
        assertFalse(new OAuthCredentialsStore().get().isAuthenticated());
        assertTrue(cookies(client).getCookies().isEmpty());
        // The old token is sent straight to the server without the client; a 401 shows the server
        // no longer accepts it.
        HttpURLConnection profile = (HttpURLConnection) new URL(cloud.server.getAddress() + "/profile").openConnection();
        profile.setRequestProperty("Authorization", "Bearer " + accessToken);
        assertEquals(401, profile.getResponseCode());
        // Signed out, the account row asks to authenticate.
        assertEquals(application.getString(R.string.tap_to_authenticate), accountRowSubtitle(sync));
    }

    /** The sync screen from the side menu, its account row tapped. */
    private static SyncActivity openAccountRow() throws Exception {
        // firstRun supplies the categories screen that the menu opens from.
        return openAccountRow(Launcher.firstRun());
    }

    /**
     * Which screen the row opens depends on the sign-in state: the sign-in screen when signed out,
     * the account details when signed in.
     */
    private static SyncActivity openAccountRow(CategoriesActivity categories) throws Exception {
        SyncActivity sync = Launcher.openMenuRow(categories, 5);
        Launcher.tap(sync.findViewById(R.id.sync_settings_list), 1);
        return sync;
    }

    private static Bitmap bitmap(SyncActivity sync, int id) {
        // The image must hold a BitmapDrawable, or the cast fails.
        return ((BitmapDrawable) ((ImageView) sync.findViewById(id)).getDrawable()).getBitmap();
    }

    private static String accountRowSubtitle(SyncActivity sync) {
        ListView options = sync.findViewById(R.id.sync_settings_list);
        // Row 1's view is built anew from the adapter with no view to reuse, so it shows the
        // adapter's current data rather than what was last drawn.
        return ((TextView) options.getAdapter().getView(1, null, options).findViewById(R.id.rowSubTitle)).getText().toString();
    }

    /**
     * The password is always PASSWORD; only the other fields and the terms switch vary.
     */
    private static void fillCreateForm(SyncActivity sync, String email, String firstName, String lastName, boolean termsAccepted) {
        ((EditText) sync.findViewById(R.id.editTextEmail)).setText(email);
        ((EditText) sync.findViewById(R.id.editTextFirstName)).setText(firstName);
        ((EditText) sync.findViewById(R.id.editTextLastName)).setText(lastName);
        ((EditText) sync.findViewById(R.id.editTextPassword)).setText(PASSWORD);
        ((SwitchCompat) sync.findViewById(R.id.switchAgreeTOS)).setChecked(termsAccepted);
    }

    /** The page screen shows the address, and its menu opens it in the browser. */
    private static void assertOpensInTheBrowser(SyncActivity sync, String url) {
        assertTrue(Launcher.top(sync) instanceof InAppWebScreen);
        // The web view's shadow gives the last address it was asked to load.
        assertEquals(url, shadowOf((WebView) sync.findViewById(R.id.webView)).getLastLoadedUrl());
        shadowOf(sync).clickMenuItem(R.id.menuOpenExternally);
        // The next started activity is taken and removed from Robolectric's record, so each check
        // sees its own intent.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
    }

    private static void back(SyncActivity sync) {
        // Pops one screen and runs what the pop posted.
        sync.getSupportFragmentManager().popBackStackImmediate();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The client's own cookie jar. */
    private static CookieStore cookies(CodebookCloudClient client) throws Exception {
        // The cookie jar sits in a private field, read by reflection.
        java.lang.reflect.Field field = CodebookCloudClient.class.getDeclaredField("cookieManager");
        field.setAccessible(true);
        return ((CookieManager) field.get(client)).getCookieStore();
    }

    private static void click(SyncActivity sync, int id) {
        sync.findViewById(id).performClick();
        // One idle runs only the main-thread work already posted; results from the server need
        // awaitCondition.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(SyncActivity sync, int id) {
        TextView view = sync.findViewById(id);
        // Hidden views read as null, so assertNull means the view is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Runs the main looper until the condition holds, while the network work goes on. */
    private static void awaitCondition(BooleanSupplier condition) throws InterruptedException {
        // At most 600 rounds of 50 ms, about thirty seconds, each idling the main looper so posted
        // results reach the views.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A last idle runs what the final round posted, then the condition decides: true passes,
        // false fails with timed out.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
