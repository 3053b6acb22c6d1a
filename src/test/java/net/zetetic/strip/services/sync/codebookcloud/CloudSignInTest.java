package net.zetetic.strip.services.sync.codebookcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import cloudserver.CloudServer;

import net.zetetic.strip.core.Clock;
import net.zetetic.strip.core.Result;
import net.zetetic.strip.core.ResultStatus;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.DateFormatter;
import net.zetetic.strip.services.sync.SyncPort;
import net.zetetic.strip.services.sync.codebookcloud.models.AuthenticationStatus;
import net.zetetic.strip.services.sync.codebookcloud.models.ChangesetStats;
import net.zetetic.strip.services.sync.codebookcloud.models.CodebookCloudUser;
import net.zetetic.strip.services.sync.codebookcloud.models.CreateAccountRequest;
import net.zetetic.strip.services.sync.codebookcloud.models.OAuthAuthenticationResult;
import net.zetetic.strip.services.sync.codebookcloud.models.SubscriptionStatus;

import org.joda.time.DateTime;
import org.joda.time.Instant;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The app's cloud client, as the Application builds it, against the replacement server
 * (stubs/cloudserver) reached through strip.cloud.server: registration, the OAuth sign-in with
 * consent, a second sign-in whose code comes back through the app's listener on 127.0.0.1:57419,
 * the profile, the subscription status, and a 401 that refreshes the token once and resends.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSignInTest {
    /** The sign-in's listener port, shared with other test classes. */
    @ClassRule
    public static final TestRule port = SyncPort.lock();
    /** How far the clock shared by the app and the server runs ahead of real time. */
    private static final AtomicLong ahead = new AtomicLong();
    private static CloudServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Set before the Application starts, which builds the client from the property.
        server = new CloudServer(0, () -> System.currentTimeMillis() + ahead.get()).start();
        System.setProperty("strip.cloud.server", server.getAddress());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("strip.cloud.server");
        server.stop();
    }

    @Test
    public void registerSignInReadProfileAndRefreshOn401() throws Exception {
        CodebookApplication application = CodebookApplication.getInstance();
        application.setClock(new SharedClock());
        CodebookCloudClient client = application.getCodebookCloudClient();
        assertEquals(server.getAddress() + "/profile", client.getUrlForPath("/profile"));

        String email = "ada@example.org";
        String password = "correct horse battery staple";
        assertFalse(client.accountExists(email));
        assertEquals(ResultStatus.Success, client.createAccount(new CreateAccountRequest(email, password, "Ada", "Lovelace")).getStatus());
        assertTrue(client.accountExists(email));
        Result<Boolean> taken = client.createAccount(new CreateAccountRequest(email, password, "Ada", "Lovelace"));
        assertEquals(ResultStatus.Failure, taken.getStatus());
        assertEquals("An account with this e-mail address already exists.", taken.getError().getMessage());

        OAuthAuthenticationResult wrongPassword = client.authenticateWithLoginCredentials(email, "not the password");
        assertEquals(AuthenticationStatus.UnAuthenticated, wrongPassword.getAuthenticationStatus());
        assertEquals("Invalid e-mail address or password.", wrongPassword.getError().getMessage());

        // First sign-in: authorize, perform_login, the consent step, then the token grant.
        List<String> requests = new CopyOnWriteArrayList<>();
        server.onRequest(requests::add);
        CodebookCloudAccountService accountService = application.getCloudAccountService();
        assertEquals(ResultStatus.Success, accountService.loginWithCredentials(email, password).getStatus());
        assertTrue(requests.contains("GET /oauth2/consent"));
        assertTrue(requests.contains("POST /oauth2/token"));
        assertTrue(client.isAuthenticated());
        CodebookCloudUser user = client.getCachedUser();
        assertEquals(email, user.getEmail());
        SubscriptionStatus status = accountService.getSubscriptionStatus();
        assertTrue(status.isAvailable);
        assertFalse(status.isActive);

        // Second sign-in: consent is remembered, so the redirect chain ends at the app's listener.
        String firstAuthorization = client.getAuthorizationId();
        requests.clear();
        assertEquals(AuthenticationStatus.Authenticated, client.authenticateWithLoginCredentials(email, password).getAuthenticationStatus());
        assertFalse(requests.contains("GET /oauth2/consent"));
        assertTrue(requests.contains("GET /oauth2/authorize/resume"));
        assertNotEquals(firstAuthorization, client.getAuthorizationId());
        assertEquals(user.getId(), client.getProfile().getValue().getUserId());

        // The token lapses while a storage request is on its way: 401, one refresh, one resend.
        server.markSubscribed(email);
        String accessToken = client.credentials.getAccessToken();
        requests.clear();
        // (The sync service, started by the sign-in, may poll the server meanwhile: only these count.)
        server.onRequest(request -> {
            if (request.equals("GET /storage/codebook/partCount/0") || request.equals("POST /oauth2/token")) {
                requests.add(request);
                if (requests.size() == 1) ahead.addAndGet(2 * 60 * 60 * 1000L);
            }
        });
        Result<ChangesetStats> stats = client.getChangesetStats(0);
        assertEquals(ResultStatus.Success, stats.getStatus());
        assertEquals(0, stats.getValue().partCount);
        assertEquals(List.of("GET /storage/codebook/partCount/0", "POST /oauth2/token", "GET /storage/codebook/partCount/0"), requests);
        assertNotEquals(accessToken, client.credentials.getAccessToken());
        server.onRequest(null);
    }

    /** The app's clock on the same time as the server's. */
    private static class SharedClock implements Clock {
        @Override
        public String getCurrentDateStamp() {
            return DateFormatter.currentDateToString();
        }

        @Override
        public DateTime getCurrentDateTime() {
            return new DateTime(System.currentTimeMillis() + ahead.get());
        }

        @Override
        public Instant now() {
            return new Instant(System.currentTimeMillis() + ahead.get());
        }

        @Override
        public Date getCurrentDate() {
            return new Date(System.currentTimeMillis() + ahead.get());
        }
    }
}
