/*
 * Client for a remote sync and account service, built on OkHttp with Gson for JSON bodies. It runs
 * three OAuth sign-in paths: an authorization id, a username and password login, and a magic-link
 * token. The last two need a CSRF token and a session cookie, and they catch the code either
 * through a local loopback listener or from a redirect that is not followed. The `credentials`
 * field is loaded lazily by verifyCredentialsAcquired, replaced and saved by
 * handleSuccessfulAuthenticationResult, and read whenever a Bearer header is built, so calls to
 * protected endpoints verify first. Changesets go up as base64 chunks of one transaction and come
 * back as parts that are rebuilt into one file per CSN.
 */
package net.zetetic.strip.services.sync.codebookcloud;

import okhttp3.JavaNetCookieJar;

import org.joda.time.DateTimeZone;

import org.joda.time.format.DateTimeFormat;

import android.net.Uri;

import com.google.android.vending.licensing.util.Base64;
import com.google.gson.Gson;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import net.zetetic.strip.R;
import net.zetetic.strip.core.ApplicationContext;
import net.zetetic.strip.core.AutoResetEvent;
import net.zetetic.strip.core.Either;
import net.zetetic.strip.core.Error;
import net.zetetic.strip.core.FileSystem;
import net.zetetic.strip.core.Func;
import net.zetetic.strip.core.Path;
import net.zetetic.strip.core.Result;
import net.zetetic.strip.core.ResultStatus;
import net.zetetic.strip.core.Timing;
import net.zetetic.strip.core.generic.Action;
import net.zetetic.strip.core.io.Base64FileWriter;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.DeviceName;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.services.sync.codebookcloud.models.AccountExistsRequest;
import net.zetetic.strip.services.sync.codebookcloud.models.AuthenticationStatus;
import net.zetetic.strip.services.sync.codebookcloud.models.ChangesetChunk;
import net.zetetic.strip.services.sync.codebookcloud.models.ChangesetFile;
import net.zetetic.strip.services.sync.codebookcloud.models.ChangesetPayload;
import net.zetetic.strip.services.sync.codebookcloud.models.ChangesetStats;
import net.zetetic.strip.services.sync.codebookcloud.models.CodebookCloudUser;
import net.zetetic.strip.services.sync.codebookcloud.models.CreateAccountRequest;
import net.zetetic.strip.services.sync.codebookcloud.models.HighWaterMarkStatus;
import net.zetetic.strip.services.sync.codebookcloud.models.NewDeviceAccessTokenRequest;
import net.zetetic.strip.services.sync.codebookcloud.models.OAuthAuthenticationResult;
import net.zetetic.strip.services.sync.codebookcloud.models.OAuthCredentials;
import net.zetetic.strip.services.sync.codebookcloud.models.OAuthError;
import net.zetetic.strip.services.sync.codebookcloud.models.OAuthTokenResponse;
import net.zetetic.strip.services.sync.codebookcloud.models.ProductListing;
import net.zetetic.strip.services.sync.codebookcloud.models.ProfileResponse;
import net.zetetic.strip.services.sync.codebookcloud.models.PushChangesetValue;
import net.zetetic.strip.services.sync.codebookcloud.models.SubscriptionStatus;
import net.zetetic.strip.services.sync.codebookcloud.models.UpdateRemoteCsnRequest;
import net.zetetic.strip.services.sync.codebookcloud.models.VerifyPurchaseRequest;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Instant;

import timber.log.Timber;

/**
 * Its dependencies are wired up in the constructor, and each can be swapped through a protected
 * setter. Both OkHttp clients share one cookie jar, so cookies set by one request are sent with
 * the next, whichever client makes it.
 */
public class CodebookCloudClient {
	/**
	 * Vendor JSON media type, used for the Accept and Content-Type headers of most service
	 * endpoints. It is also the body type for the JSON request models.
	 */
	private static final MediaType codebookJSONMediaType = MediaType.get("application/vnd.example.codebook-v1+json");
	private static final MediaType applicationJsonMediaType = MediaType.get("application/json");
	/**
	 * Used as the OAuth client_id, as the user half of the Basic client credentials and as the
	 * first word of the User-Agent header. It is also written as the `client` field of each
	 * uploaded chunk.
	 */
	private static final String clientID = "Codebook for Android";
	private static final String clientSecret = "CLIENT_SECRET";
	/**
	 * Scope string sent on the authorize GET; the consent form instead sends the same two scopes
	 * as separate form fields.
	 */
	private static final String defaultScope = "subscription codebook";
	/**
	 * Used only to resolve string resources for log and error messages.
	 */
	private ApplicationContext application;
	private FileSystem fileSystem;
	/**
	 * Writes a base64 form of a raw changeset file before upload; see encodeChangesetToBase64File.
	 */
	private Base64FileWriter encoder;
	private OAuthCredentialsStore credentialsStore;
	private UserStore userStore;
	private final CodebookCloudServer server;
	private final OkHttpClient client;
	private final OkHttpClient noFollowClient;
	private final Gson gson = new Gson();
	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Starts as the unauthenticated value, becomes null after deleteCredentials, and is reloaded
	 * from credentialsStore by verifyCredentialsAcquired in either case.
	 */
	protected OAuthCredentials credentials = OAuthCredentials.Unauthenticated();
	/**
	 * Kept as a field so that unlink can empty its cookie store. Doing so drops the login session
	 * cookies for both clients.
	 */
	private final CookieManager cookieManager;
	/**
	 * Static, so one cached user is shared by every instance; refreshUser sets it, getUser fills
	 * it from userStore and clearCachedUser resets it.
	 */
	public static CodebookCloudUser inMemoryUser;
	private final String deviceName;
	/**
	 * Chunk size in bytes for uploads: 10 × 1024 × 1024 = 10,485,760. It is read through
	 * GetUploadChunkSize, so a subclass can change it.
	 */
	public final int UPLOAD_CHUNK_SIZE = 10 * 1024 * 1024;
	/**
	 * Progress threshold of 1000 × 1024 = 1,024,000 bytes. Uploads above it report per-part
	 * progress, and so do downloads whose stats report a totalSize above it.
	 */
	public final int MIN_FILE_SIZE_IN_BYTES_FOR_PROGRESS_REPORTING = 1000 * 1024;

	public CodebookCloudClient(CodebookCloudServer server){
		this.server = server;

		cookieManager = new CookieManager();
		// ACCEPT_ALL lets the CSRF and session cookies from the authorize, login and consent
		// requests be stored and sent back on the next step.
		cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
		JavaNetCookieJar cookieJar = new JavaNetCookieJar(cookieManager);

		OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
		clientBuilder.cookieJar(cookieJar);
		// Connect, read and write timeouts are each 30 seconds, and both clients get them.
		clientBuilder.connectTimeout(30, TimeUnit.SECONDS);
		clientBuilder.readTimeout(30, TimeUnit.SECONDS);
		clientBuilder.writeTimeout(30, TimeUnit.SECONDS);
		// client is built before the builder is changed again, so only noFollowClient gets the
		// followRedirects(false) setting; both share the cookie jar and the settings above.
		client = clientBuilder.build();
		noFollowClient = clientBuilder.followRedirects(false).build();
		// The device name is read once and sent with the new-device token request, the authorize
		// URL and each uploaded chunk.
		deviceName = DeviceName.preferredName();
		this.setCredentialsStore(new OAuthCredentialsStore());
		this.setUserStore(new UserStore());

		// Default dependencies come from the application singleton, so the constructor needs it to
		// be set up already.
		this.setFileSystem(CodebookApplication.getInstance().getFileSystem());
		this.setEncoder(new Base64FileWriter());
		this.setApplication(CodebookApplication.getInstance());
	}

	/**
	 * Reads a header, falling back to defaultValue when the header is absent, and converts it. If
	 * the conversion throws, the default is converted instead. For example, a header "serverHWM:
	 * abc" makes Long::parseLong throw, so parseLong("0") gives 0. An exception from converting
	 * the default itself is not caught.
	 */
	private <T> T getHeaderValue(Response response, String headerName, String defaultValue, Func<String,T> convertFunction){
		try{
			return convertFunction.invoke(response.header(headerName, defaultValue));
		}catch (Exception e){
			return convertFunction.invoke(defaultValue);
		}
	}

	protected void setApplication(ApplicationContext application){
		this.application = application;
	}

	protected void setCredentialsStore(OAuthCredentialsStore credentialsStore){
		this.credentialsStore = credentialsStore;
	}

	protected void setUserStore(UserStore userStore){
		this.userStore = userStore;
	}

	protected void setFileSystem(FileSystem fileSystem){
		this.fileSystem = fileSystem;
	}

	protected void setEncoder(Base64FileWriter encoder){
		this.encoder = encoder;
	}

	public CodebookCloudServer getServer(){
		return server;
	}

	/**
	 * Gives "<clientID> <app version>", sent as the User-Agent on most requests that are not part
	 * of a login flow.
	 */
	protected String getUserAgent(){
		return String.format("%s %s", CodebookCloudClient.clientID, CodebookApplication.getInstance().getVersion());
	}

	/**
	 * Reads `credentials` directly, so callers run verifyCredentialsAcquired first to make sure
	 * the field is loaded and not expired.
	 */
	protected String getAuthorizationWithAccessToken(){
		return String.format("Bearer %s", credentials.getAccessToken());
	}

	/**
	 * HTTP Basic client authentication: "clientID:clientSecret", encoded with the platform default
	 * charset, then base64-encoded. It is used on token, registration, revoke and other
	 * client-level endpoints, not on user-scoped storage calls.
	 */
	protected String getAuthorization(){
		String clientCredentialsString = String.format("%s:%s", clientID, clientSecret);
		String encodedCredentials = Base64.encode(clientCredentialsString.getBytes());
		return String.format("Basic %s", encodedCredentials);
	}

	protected String getUrlForPath(String path){
		// Puts an already-encoded path on the server's base URL builder. Query parameters are
		// added afterwards by callers that wrap the result in HttpUrl.
		return server.baseUriBuilder().encodedPath(path).build().toString();
	}

	/**
	 * Plain execute on the redirect-following client, with no retry; the caller owns and closes
	 * the Response.
	 */
	private Response performRequest(Request request)throws IOException{
		Response response = client.newCall(request).execute();
		return response;
	}

	/**
	 * Sends the request once, and on a 401 sends it one more time. If
	 * verifyCredentialsAcquired(true) succeeds, the first response is closed and the request is
	 * rebuilt with a fresh Bearer header from the current credentials. Only one retry is made, and
	 * the second response is returned whatever its code. If verification fails, the original 401
	 * response is returned open.
	 */
	private Response performRequestWithAuthenticationRetrySupport(Request request) throws IOException {
		Response response = client.newCall(request).execute();

		if(response.code() == HttpStatusCode.Unauthorized) {
			Timber.tag(TAG).i("Response returned status code %s, attempting to refresh credentials", response.code());

			Result<Boolean> initialCredVerification = this.verifyCredentialsAcquired(true);
			if(initialCredVerification.getStatus() == ResultStatus.Success){
				Timber.tag(TAG).i("Refresh credentials successful, performing initial request again");
				Request updatedRequest = request.newBuilder()
						.header("Authorization", getAuthorizationWithAccessToken())
						.build();
				response.close();
				response = client.newCall(updatedRequest).execute();
			}
		}
		return response;
	}

	/**
	 * Returns true for 200 and false for 404. Any other status, or an IOException, is thrown as
	 * CodebookCloudClientException, so callers can tell "no account" apart from "could not check".
	 */
	public boolean accountExists(String email)throws CodebookCloudClientException{
		String requestUrl = getUrlForPath("/rest/account_exists");
		AccountExistsRequest body = new AccountExistsRequest(email);

		Request request = new Request.Builder()
				.url(requestUrl)
				.header("User-Agent", this.getUserAgent())
				.header("Authorization", this.getAuthorization())
				.post(RequestBody.create(gson.toJson(body), codebookJSONMediaType))
				.build();
		try(Response response = client.newCall(request).execute()){
			if(response.code() == HttpStatusCode.OK) return true;
			if(response.code() == HttpStatusCode.NotFound) return false;
			throw new CodebookCloudClientException(String.format("HTTP status %s", response.code()));
		}catch(IOException e){
			throw new CodebookCloudClientException(e);
		}
	}

	/**
	 * Trades a previously issued authorization id, trimmed of surrounding whitespace, for OAuth
	 * tokens tied to this device. On 200 the tokens are parsed and saved by
	 * handleSuccessfulAuthenticationResult. Any other status returns the raw response body as the
	 * failure text, or an empty string if there is no body.
	 */
	public OAuthAuthenticationResult authenticateWithAuthorizationId(String authorizationId){
		String url = getUrlForPath("rest/new_device_access_token");
		NewDeviceAccessTokenRequest model = new NewDeviceAccessTokenRequest(authorizationId.trim(), deviceName);

		RequestBody body = RequestBody.create(gson.toJson(model), codebookJSONMediaType);
		Request request = new Request.Builder()
				.url(url)
				.header("Authorization", getAuthorization())
				.post(body)
				.build();

		try (Response response = performRequest(request)){
			if (response.code() == HttpStatusCode.OK) {
				return handleSuccessfulAuthenticationResult(response);
			} else {
				String responseBody;
				if(response.body() == null){
					responseBody = "";
				}else{
					responseBody = response.body().string();
				}
				// The resource string is used as a format with the response body as its argument.
				Timber.tag(TAG).e(getString(R.string.new_device_access_token_failure), responseBody);
				return OAuthAuthenticationResult.Failure(responseBody);
			}
		}catch(IOException e){
			Timber.tag(TAG).e(e);
			return OAuthAuthenticationResult.Failure(getString(R.string.authorization_error));
		}
	}

	/**
	 * Authorization-code login in three stages. A GET on oauth2/authorize gets a CSRF token and
	 * session cookie. A POST of the credentials to perform_login follows redirects. Finally the
	 * auth code is exchanged at oauth2/token. The code comes either from a loopback callback or
	 * from the Location of the consent form's 302. Every exception is logged and turned into a
	 * generic authorization failure instead of being thrown.
	 */
	public OAuthAuthenticationResult authenticateWithLoginCredentials(String username, String password){
		try {
			int port = LocalHttpAuthCodeListener.DefaultPort;
			String redirectUri = String.format(Locale.US, "http://127.0.0.1:%d/authorize/", port);
			HttpUrl oauthAuthorizeUrl = HttpUrl.get(getUrlForPath("oauth2/authorize"))
					.newBuilder()
					.addQueryParameter("response_type", "code")
					.addQueryParameter("client_id", clientID)
					.addQueryParameter("username", username)
					.addQueryParameter("redirect_uri", redirectUri)
					.addQueryParameter("scope", defaultScope)
					.addQueryParameter("device_name", deviceName)
					.build();
			Request csrfRequest = new Request.Builder()
					.url(oauthAuthorizeUrl)
					.header("Accept", codebookJSONMediaType.toString())
					.get()
					.build();
			try (Response response = performRequest(csrfRequest)){
				if(response.code() == HttpStatusCode.OK){
					// The login form's _csrf value is taken from this response header, not from a
					// cookie or page body; it is empty if the header is missing.
					String customCsrf = response.header("X-CSRF-TOKEN", "");
					String post = getUrlForPath("perform_login");
					FormBody formBody = new FormBody.Builder()
							.add("_csrf", customCsrf)
							.add("username", username)
							.add("password", password)
							.build();
					Request postRequest = new Request.Builder()
							.url(post)
							.header("Accept", "text/html")
							.header("Content-Type", "application/x-www-form-urlencoded")
							.post(formBody)
							.build();
					// The AtomicReference and event are shared with the listener's callback, which
					// may run on another thread, so the value set there is seen here after waitOne
					// returns.
					AtomicReference<String> authCode = new AtomicReference<>("");
					AutoResetEvent authCodeReceived = new AutoResetEvent(false);
					// The listener is created before the login POST; its callback stores the
					// received code and signals the event that the non-consent branch waits on.
					NanoHTTPD httpServer = new LocalHttpAuthCodeListener((value) -> {
						Timber.tag(TAG).i("Received auth code");
						authCode.set(value);
						authCodeReceived.set();
					});

					// Post to perform_login

					try (Response postResponse = performRequest(postRequest)){
						// A non-empty error-message header on the login response means the
						// credentials were rejected, and its text is returned as the failure
						// reason.
						String errorMessageHeader = postResponse.header("error-message", "");
						if(!StringHelper.isNullOrEmpty(errorMessageHeader)){
							httpServer.stop();
							return OAuthAuthenticationResult.Failure(errorMessageHeader);
						}else{
							// The client follows redirects, so request().url() here is the URL of
							// the final hop, which tells whether the server ended on its consent
							// page.
							String location = postResponse.request().url().toString();
							if(location.contains("consent")){
								// The consent page gives a new CSRF token and the OAuth state in
								// response headers; both must be echoed in the consent form.
								customCsrf = postResponse.header("X-CSRF-TOKEN", "");
								String locationState = postResponse.header("state", "");
								formBody = new FormBody.Builder()
										.add("_csrf", customCsrf)
										.add("client_id", clientID)
										.add("scope", "subscription")
										.add("scope", "codebook")
										.add("state", locationState)
										.build();
								String oauthAuthorizePost = getUrlForPath("oauth2/authorize");
								Request finalRequest = new Request.Builder()
										.url(oauthAuthorizePost)
										.header("Content-Type", "application/x-www-form-urlencoded")
										.header("Accept", codebookJSONMediaType.toString())
										.post(formBody)
										.build();
								String codeLocation;
								// noFollowClient is needed so the 302 is returned instead of
								// followed, which lets the code be read from its Location header
								// without reaching the loopback listener.
								try(Response oauthFormResponse = noFollowClient.newCall(finalRequest).execute()){
									if(oauthFormResponse.code() == HttpStatusCode.FOUND){
										codeLocation = oauthFormResponse.headers().get("Location");
									}else{
										return OAuthAuthenticationResult.Failure(oauthFormResponse.message());
									}
								}
								// Takes the `code` query parameter from the redirect target; for
								// example, .../authorize/?code=abc yields "abc".
								authCode.set(Uri.parse(codeLocation).getQueryParameter("code"));
							}else{
								// If the redirect location does not contain consent then we should wait for authCodeReceived.waitOne to obtain the authCode from the callback uri
								// if the redirect location contains consent, we can immediately set code to authCode.
								authCodeReceived.waitOne();
							}
						}
					} finally {
						// Stop the HTTP server once the auth code step has ended
						httpServer.stop();
					}

					// Post to oauth2/token and save the auth tokens from the response
					formBody = new FormBody.Builder()
							.add("grant_type", "authorization_code")
							.add("code", authCode.get())
							.add("redirect_uri", redirectUri)
							.build();
					String tokenUrl = getUrlForPath("oauth2/token");
					try (Response authTokenResponse = performRequest(new Request.Builder()
							.url(tokenUrl)
							.header("Authorization", getAuthorization())
							.header("Content-Type", "application/x-www-form-urlencoded")
							.header("Accept", "application/json")
							.post(formBody)
							.build()
					)){
						if(authTokenResponse.code() == HttpStatusCode.OK){
							return handleSuccessfulAuthenticationResult(authTokenResponse);
						}else{
							return OAuthAuthenticationResult.Failure(authTokenResponse.message());
						}
					}
				}else{
					Timber.tag(TAG).e("Failed request for CSRF token, status code:%d", response.code());
					// A non-200 CSRF response fails with its body text.
					return OAuthAuthenticationResult.Failure(response.body().string());
				}
			}
		} catch (Exception e){
			Timber.tag(TAG).e(e);
			return OAuthAuthenticationResult.Failure(getString(R.string.authorization_error));
		}
	}

	/**
	 * Same three-stage flow as the password login, except the second stage posts a magic-link
	 * token to magic-link/login in place of a username and password. The authorize URL also
	 * carries no username. A missing CSRF header fails at once instead of posting an empty _csrf.
	 */
	public OAuthAuthenticationResult authenticateWithMagicLink(String token){
		try {
			int port = LocalHttpAuthCodeListener.DefaultPort;
			String redirectUri = String.format(Locale.US, "http://127.0.0.1:%d/authorize/", port);
			HttpUrl oauthAuthorizeUrl = HttpUrl.get(getUrlForPath("oauth2/authorize"))
					.newBuilder()
					.addQueryParameter("response_type", "code")
					.addQueryParameter("client_id", clientID)
					.addQueryParameter("redirect_uri", redirectUri)
					.addQueryParameter("scope", defaultScope)
					.addQueryParameter("device_name", deviceName)
					.build();
			Request csrfRequest = new Request.Builder()
					.url(oauthAuthorizeUrl)
					.header("Accept", codebookJSONMediaType.toString())
					.get()
					.build();
			try (Response response = performRequest(csrfRequest)){
				if(response.code() == HttpStatusCode.OK){
					String customCsrf = response.header("X-CSRF-TOKEN", "");
					if (customCsrf == null || customCsrf.isEmpty()){
						Timber.tag(TAG).e("Magic link request for CSRF succeeded, but value from header is blank!");
						return OAuthAuthenticationResult.Failure(getString(R.string.authorization_error));
					}

					String post = getUrlForPath("magic-link/login");
					FormBody formBody = new FormBody.Builder()
							.add("_csrf", customCsrf)
							.add("token", token)
							.build();
					// Unlike the password flow, this login POST also sends the User-Agent header.
					Request postRequest = new Request.Builder()
							.url(post)
							.header("User-Agent", getUserAgent())
							.header("Accept", "text/html")
							.header("Content-Type", "application/x-www-form-urlencoded")
							.post(formBody)
							.build();
					AtomicReference<String> authCode = new AtomicReference<>("");
					AutoResetEvent authCodeReceived = new AutoResetEvent(false);
					NanoHTTPD httpServer = new LocalHttpAuthCodeListener((value) -> {
						Timber.tag(TAG).i("Received auth code");
						authCode.set(value);
						authCodeReceived.set();
					});

					// Post to magic-link/login

					try (Response postResponse = performRequest(postRequest)){
						String errorMessageHeader = postResponse.header("error-message", "");
						// Server error text is not passed through: a header containing "invalid
						// token", in any letter case, maps to the invalid-token message, and
						// anything else maps to the generic authorization error.
						if(!StringHelper.isNullOrEmpty(errorMessageHeader)){
							httpServer.stop();
							return OAuthAuthenticationResult.Failure(
									errorMessageHeader.toLowerCase().contains("invalid token") ?
											getString(R.string.magic_link_invalid_token) :
											getString(R.string.authorization_error));
						}else{
							String location = postResponse.request().url().toString();
							if(location.contains("consent")){
								customCsrf = postResponse.header("X-CSRF-TOKEN", "");
								String locationState = postResponse.header("state", "");
								formBody = new FormBody.Builder()
										.add("_csrf", customCsrf)
										.add("client_id", clientID)
										.add("scope", "subscription")
										.add("scope", "codebook")
										.add("state", locationState)
										.build();
								String oauthAuthorizePost = getUrlForPath("oauth2/authorize");
								Request finalRequest = new Request.Builder()
										.url(oauthAuthorizePost)
										.header("Content-Type", "application/x-www-form-urlencoded")
										.header("Accept", codebookJSONMediaType.toString())
										.post(formBody)
										.build();
								String codeLocation;
								try(Response oauthFormResponse = noFollowClient.newCall(finalRequest).execute()){
									if(oauthFormResponse.code() == HttpStatusCode.FOUND){
										codeLocation = oauthFormResponse.headers().get("Location");
									}else{
										return OAuthAuthenticationResult.Failure(oauthFormResponse.message());
									}
								}
								authCode.set(Uri.parse(codeLocation).getQueryParameter("code"));
							}else{
								// If the redirect location does not contain consent then we should wait for authCodeReceived.waitOne to obtain the authCode from the callback uri
								// if the redirect location contains consent, we can immediately set code to authCode.
								authCodeReceived.waitOne();
							}
						}
					} finally {
						// Stop the HTTP server once the auth code step has ended
						httpServer.stop();
					}

					// Post to oauth2/token and save the auth tokens from the response
					formBody = new FormBody.Builder()
							.add("grant_type", "authorization_code")
							.add("code", authCode.get())
							.add("redirect_uri", redirectUri)
							.build();
					String tokenUrl = getUrlForPath("oauth2/token");
					try (Response authTokenResponse = performRequest(new Request.Builder()
							.url(tokenUrl)
							.header("Authorization", getAuthorization())
							.header("Content-Type", "application/x-www-form-urlencoded")
							.header("Accept", "application/json")
							.post(formBody)
							.build()
					)){
						if(authTokenResponse.code() == HttpStatusCode.OK){
							return handleSuccessfulAuthenticationResult(authTokenResponse);
						}else{
							return OAuthAuthenticationResult.Failure(authTokenResponse.message());
						}
					}
				}else{
					Timber.tag(TAG).e("Failed request for CSRF token, status code: %d", response.code());
					// Falls back to "Status code: <code>" when there is no body to report.
					return OAuthAuthenticationResult.Failure(response.body() != null ? response.body().string() : "Status code: " + response.code());
				}
			}
		}catch (Exception e){
			Timber.tag(TAG).e(e);
			return OAuthAuthenticationResult.Failure(getString(R.string.authorization_error));
		}
	}

	/**
	 * Clears both the persisted and the static in-memory user, so the next getUser goes to the
	 * network.
	 */
	public void clearCachedUser(){
		userStore.delete();
		inMemoryUser = null;
	}

	/**
	 * Posts the registration model as vendor JSON with client Basic auth. A 400 or 429 with a body
	 * uses that body as the error text, so the server's validation or rate-limit message reaches
	 * the caller. Other statuses become "HTTP status <code>", and IO errors return their message.
	 */
	public Result<Boolean> createAccount(CreateAccountRequest request){
		try {
			String createAccountUrl = getUrlForPath("/rest/registration");
			RequestBody body = RequestBody.create(gson.toJson(request), codebookJSONMediaType);
			Request createAccountRequest = new Request.Builder()
					.url(createAccountUrl)
					.header("User-Agent", getUserAgent())
					.header("Authorization", getAuthorization())
					.post(body)
					.build();
			try (Response response = client.newCall(createAccountRequest).execute()) {
				if (response.code() == HttpStatusCode.OK) {
					return Result.Success(true);
				} else {
					Error error;
					if((response.code() == HttpStatusCode.BadRequest || response.code() == HttpStatusCode.TooManyRequests) && response.body() != null){
						// Bad Request or Rate Limiting
						error = new Error(response.body().string());
					}else {
						error = new Error(String.format("HTTP status %s", response.code()));
					}
					Timber.tag(TAG).e("Error response on create account: %s", error);
					return Result.Failure(error);
				}
			}
		} catch (IOException e) {
			return Result.Failure(new Error(e.getMessage()));
		}
	}

	/**
	 * Removes the stored tokens and nulls the field; the next verifyCredentialsAcquired reloads
	 * from the store, which then finds nothing unless a later sign-in saved new tokens.
	 */
	protected void deleteCredentials(){
		credentialsStore.delete();
		credentials = null;
	}

	/**
	 * Streams the file at dbPath through the base64 encoder into payloadPath and returns the
	 * encoder's Long result, which sendChangeset uses as the encoded length to split into chunks.
	 * If the output cannot be opened, the already-opened input is closed by hand, because it is
	 * not yet inside try-with-resources.
	 */
	public Result<Long> encodeChangesetToBase64File(String dbPath, String payloadPath){
		Either<Error, InputStream> dbFileInputStream = fileSystem.getFileInputStream(dbPath);
		if(dbFileInputStream.errorExists()) return Result.Failure(dbFileInputStream.getError());

		Either<Error, OutputStream> fileOutputStream = fileSystem.getFileOutputStream(payloadPath);
		if(fileOutputStream.errorExists()){
			try{
				dbFileInputStream.getValue().close();
			}catch(IOException ignored){ }
			return Result.Failure(fileOutputStream.getError());
		}

		try(
				InputStream dbInputStream = dbFileInputStream.getValue();
				OutputStream out = fileOutputStream.getValue()
		){
			Result<Long> writeResult = encoder.write(dbInputStream, out);
			if(writeResult.getStatus() == ResultStatus.Failure){
				return Result.Failure(writeResult.getError());
			}

			return Result.Success(writeResult.getValue());
		} catch (Exception e) {
			return Result.Failure(new Error(e.getMessage()));
		}
	}

	/**
	 * Verification runs without a network refresh, so an expired but stored credential is still
	 * loaded into the field before its account id is read.
	 */
	public String getAccountId(){
		verifyCredentialsAcquired(false);
		return credentials.getAccountId();
	}

	public String getAuthorizationId(){
		verifyCredentialsAcquired(false);
		return credentials.getAuthorizationId();
	}

	/**
	 * Unlike getUser, this never goes to the network and does not fill the in-memory cache from
	 * the store.
	 */
	public CodebookCloudUser getCachedUser(){
		if(inMemoryUser != null){
			return inMemoryUser;
		}
		return userStore.get();
	}

	/**
	 * Downloads every changeset after `csn`, one part per request, and writes the decoded bytes to
	 * files under `path`. Parts that share a maxCsn are appended to the same file. A new maxCsn
	 * closes the current file and opens codebook-changeset-<maxCsn>.db. The method returns one
	 * ChangesetFile per file, in arrival order. An empty response body or an empty change ends the
	 * loop. An error ends the method with a failure, but files already written are left on disk.
	 */
	public Result<List<ChangesetFile>> getChanges(Timing timing, long csn, String excludeClientId, String path, Action<String> progressAction){
		List<ChangesetFile> changesets = new ArrayList<>();
		OutputStream output = null;
		Timing timingScope = null;
		try{
			long partCount = 0;
			// -1 means "no part yet", so the first request asks for the next changeset without a
			// part number.
			long currentPart = -1;
			// -1 means no file is open yet; later it holds the maxCsn whose file `output` is
			// writing.
			long currentFilenameCsn = -1;
			boolean isContinuable = true;
			// Stats are optional: on failure the download still runs, just without any progress
			// messages.
			Result<ChangesetStats> statsResult = getChangesetStats(csn);
			ChangesetStats stats = null;
			if(statsResult.getStatus() == ResultStatus.Success){
				stats = statsResult.getValue();
			}
			boolean willReportProgress = stats != null && stats.totalSize > MIN_FILE_SIZE_IN_BYTES_FOR_PROGRESS_REPORTING;
			if(stats != null) 	Timber.tag(TAG).d("Query stats part count %d", stats.partCount);
			timingScope = timing.start("getChanges");
			while(isContinuable){
				// Inner timing labels carry the csn and part, so per-request timings can be told
				// apart.
				Timing getChangesInner = timingScope.start(String.format("getChanges fromCsn:%s part:%s", csn, currentPart));
				Result<Response> changeResponse = getChanges(csn, currentPart, excludeClientId);
				getChangesInner.stop();

				if(changeResponse.getStatus() == ResultStatus.Failure) {
					Timber.tag(TAG).i("GetChanges response error %s", changeResponse.getError().getMessage());
					return Result.Failure(new Error(getString(R.string.change_download_error, changeResponse.getError().getMessage())));
				}
				Response response = changeResponse.getValue();
				// The body is read fully into a string and the response closed before decoding, so
				// no connection is held while the JSON is processed.
				String responseBody = response.body() == null ? "" : response.body().string();
				response.close();

				if (StringHelper.isNullOrEmpty(responseBody)) {
					isContinuable = false;
					continue;
				}
				ChangesetPayload payload;
				Timing jsonDecoding = timingScope.start("JSON decoding");
				payload = gson.fromJson(responseBody, ChangesetPayload.class);
				jsonDecoding.stop();

				// Payloads newer than schema 31, the version this client uploads, are refused. The
				// message includes the payload's receivedAt date and time when it can be parsed,
				// and leaves them out otherwise.
				if (payload.schemaVersion > 31) {
					String message;
					DateTime maxCsnDate = null;
					try {
						maxCsnDate = DateTime.parse(payload.receivedAt);
					}catch (Exception ignored){ }
					if(maxCsnDate == null){
						message = getString(R.string.send_changeset_unsupported_version, payload.schemaVersion);
					}else{
						message = getString(R.string.send_changeset_unsupported_version_date, payload.schemaVersion,
								maxCsnDate.toString(DateTimeFormat.mediumDate()),
								maxCsnDate.toString(DateTimeFormat.shortTime()));
					}
					return Result.Failure(new Error(message));
				}else if(StringHelper.isNullOrEmpty(payload.change)){
					isContinuable = false;
					continue;
				}

				// The next request continues from this payload's maxCsn and part; for example, a
				// payload with maxCsn 42 and part 3 makes the next URL nextChangeset/42/3.
				csn = payload.maxCsn;
				currentPart = payload.part;
				partCount++;
				Timing base64DecodingTimer = timingScope.start("Base64 decoding");
				// NO_WRAP decoding matches a base64 string with no line breaks.
				byte[] decodedChangeSet = android.util.Base64.decode(payload.change.getBytes(), android.util.Base64.NO_WRAP);
				base64DecodingTimer.stop();

				Timber.tag(TAG).d("Receiving part %d for changeset %d", currentPart, csn);

				if(stats != null){
					// Part progress as a rounded percent: with 3 parts received out of
					// stats.partCount 4, round(75.0) gives 75.
					int percentageOfTotalParts = (int)Math.round(100.0 * partCount / stats.partCount);
					String partProgressMessage = getString(R.string.send_changeset_receive_progress, percentageOfTotalParts);
					Timber.tag(TAG).d(partProgressMessage);
					Timber.tag(TAG).d("stats percent %s from totalPartCount %s stats.PartCount %s", percentageOfTotalParts, partCount, stats.partCount);

					// progressAction is called without a null check, so callers must pass one when
					// a large download may report progress.
					if(willReportProgress) progressAction.invoke(partProgressMessage);
				}

				// For example, payloads with maxCsn 5, 5 and then 8 produce
				// codebook-changeset-5.db holding two parts and codebook-changeset-8.db holding
				// one, giving two ChangesetFile entries.
				boolean shouldCloseAndOpenNewChangesetFile =
						currentFilenameCsn != -1 &&
						currentFilenameCsn != csn;

				// This branch is the continuation of the file already open, so the bytes are
				// appended and no new ChangesetFile is recorded.
				if(currentFilenameCsn != -1 && currentFilenameCsn == csn){
					try {
						output.write(decodedChangeSet, 0, decodedChangeSet.length);
					}catch(IOException e){
						Timber.tag(TAG).e(e, "Failed to write payload to stream");
						return Result.Failure(new Error(e.getMessage()));
					}
				}else{
					// Cleanup the previous file and open stream (if necessary and they exist)
					// otherwise, create the file stream and write the decoded changes to it.

					if(shouldCloseAndOpenNewChangesetFile) {
						try{
							Timber.tag(TAG).i("Attempting to flush changeset to disk");
							// The previous file is flushed and closed before `output` is pointed
							// at a new stream, because only the latest stream is closed in the
							// finally block.
							output.flush();
							Timber.tag(TAG).i("Attempting to close changeset file");
							output.close();
						}catch(IOException e){
							Timber.tag(TAG).e(e, "Failed to flush or close stream");
							return Result.Failure(new Error(e.getMessage()));
						}
					}

					currentFilenameCsn = csn;
					String filename = String.format("codebook-changeset-%s.db", currentFilenameCsn);
					String changesetPath = Path.combine(path, filename);
					Timber.tag(TAG).i("Retrieving changes for %s", filename);

					Either<Error,OutputStream> outputResult = fileSystem.getFileOutputStream(changesetPath);
					if(outputResult.errorExists()) return Result.Failure(outputResult.getError());
					output = outputResult.getValue();

					try{
						output.write(decodedChangeSet, 0, decodedChangeSet.length);
					}catch(IOException e){
						Timber.tag(TAG).e(e, "Failed to write payload to stream");
						return Result.Failure(new Error(e.getMessage()));
					}

					// Client, overwrite flag and maxCsn come from the first payload of each file;
					// later parts with the same maxCsn do not update them.
					ChangesetFile changesetFile = new ChangesetFile();
					changesetFile.filenamePath = changesetPath;
					changesetFile.client = payload.client;
					changesetFile.isOverwrite = payload.isOverwrite;
					changesetFile.maxCsn = payload.maxCsn;
					changesets.add(changesetFile);
				}
			}
			return Result.Success(changesets);
		}catch(Exception e){
			Timber.tag(TAG).e(e, "Error during getChanges");
			String getChangesErrorMessage = getString(R.string.change_download_error);
			// The resource string is used as a format with the exception message as its argument.
			Error error = new Error(String.format(getChangesErrorMessage, e.getMessage()));
			return Result.Failure(error);
		} finally {
			// Closes the last open file on every exit path, including early returns and
			// exceptions; errors on flush or close here are ignored.
			if(output != null){
				try {
					output.flush();
				}catch(Exception ignored){ }
			}
			if(output != null){
				try {
					output.close();
				}catch(Exception ignored){ }
			}
			if(timingScope != null){
				timingScope.stop();
			}
		}
	}

	/**
	 * Fetches part count and total size for downloads after `csn` from
	 * storage/codebook/partCount/<csn>, with one retry on 401. Any non-200 status, a missing body
	 * or an exception becomes the same part_count_failure message.
	 */
	protected Result<ChangesetStats> getChangesetStats(long csn){
		Result<Boolean> credentialsVerification = verifyCredentialsAcquired(true);
		if(credentialsVerification.getStatus() == ResultStatus.Failure) return Result.Failure(credentialsVerification.getError());

		String partCountUrl = String.format("storage/codebook/partCount/%s", csn);
		Request request = new Request.Builder()
				.url(getUrlForPath(partCountUrl))
				.header("Authorization", getAuthorizationWithAccessToken())
				.header("Accept", codebookJSONMediaType.toString())
				.get()
				.build();
		try(Response response = performRequestWithAuthenticationRetrySupport(request)){
			if(response.code() == HttpStatusCode.OK && response.body() != null) {
				String partCountJson = response.body().string();
				ChangesetStats stats = gson.fromJson(partCountJson, ChangesetStats.class);
				return Result.Success(stats);
			}else{
				String message = getString(R.string.part_count_failure, csn);
				Timber.tag(TAG).e(message);
				return Result.Failure(new Error(message));
			}
		}
		catch(Exception e){
			Timber.tag(TAG).e(e);
			String message = getString(R.string.part_count_failure, csn);
			Timber.tag(TAG).e(message);
			return Result.Failure(new Error(message));
		}
	}

	public String getDashboardUrl(){
		return getUrlForPath("/dashboard");
	}

	public String getDeleteAccountUrl(){
		return getUrlForPath("/user/account/delete");
	}

	public String getDeleteDataUrl(){
		return getUrlForPath("/user/data/delete");
	}

	/**
	 * Needs valid or refreshable credentials; a verification failure is replaced by the generic
	 * credentials error, not passed through.
	 */
	public Result<ProfileResponse> getProfile(){
		Result<Boolean> verifyCredentialsResult = verifyCredentialsAcquired(true);
		if(verifyCredentialsResult.getStatus() == ResultStatus.Failure){
			return Result.Failure(new Error(getString(R.string.credentials_error)));
		}

		String profileUrl = getUrlForPath("/profile");
		Request profileRequest = new Request.Builder()
				.url(profileUrl)
				.header("User-Agent", getUserAgent())
				.header("Authorization", getAuthorizationWithAccessToken())
				.header("Accept", codebookJSONMediaType.toString())
				.get()
				.build();

		try(Response response = client.newCall(profileRequest).execute()) {
			if (response.code() == HttpStatusCode.OK) {
				if (response.body() != null) {
					ProfileResponse profileResponse = gson.fromJson(response.body().string(), ProfileResponse.class);
					return Result.Success(profileResponse);
				} else {
					return Result.Failure(new Error("No data returned for profile request"));
				}
			} else {
				return Result.Failure(new Error(String.format("HTTP status %s", response.code())));
			}
		}catch(IOException e){
			Timber.tag(TAG).e(e, "An IOException occurred fetching the profile");
			return Result.Failure(new Error(e.getMessage()));
		}
	}

	public Result<ProductListing> getPublicProducts(){
		// The device locale's country code is sent so the listing can be specific to the region;
		// it may be empty when the locale has no country.
		String countryCode = Locale.getDefault().getCountry();
		HttpUrl productsPath = HttpUrl.get(getUrlForPath("/products/public"))
				.newBuilder()
				.addQueryParameter("countryCode", countryCode)
				.build();

		Request profileRequest = new Request.Builder()
				.url(productsPath)
				.header("Authorization", getAuthorization())
				.header("Accept", applicationJsonMediaType.toString())
				.get()
				.build();

		try(Response response = client.newCall(profileRequest).execute()) {
			// Literal 200 here is the same OK check other methods make with HttpStatusCode.OK.
			if (response.code() == 200) {
				if (response.body() != null) {
					ProductListing productListing = gson.fromJson(response.body().string(), ProductListing.class);
					return Result.Success(productListing);
				} else {
					return Result.Failure(new Error("No data returned for profile request"));
				}
			} else {
				return Result.Failure(new Error(String.format("HTTP status %s", response.code())));
			}
		}catch(Exception e){
			Timber.tag(TAG).e(e, "An exception occurred getting the public products");
			return Result.Failure(new Error(e.getMessage()));
		}
	}

	/**
	 * A HEAD request, so every value comes from response headers, each with a default used when
	 * the header is missing or unparsable. The defaults are serverHWM 0, hwmDelay 10 seconds,
	 * syncDelay 0 seconds and restoredAt 0, which is the Unix epoch.
	 */
	public Result<HighWaterMarkStatus> getRemoteHighWaterMark(){
		Result<Boolean> verifyCredentialsResult = verifyCredentialsAcquired(true);
		if(verifyCredentialsResult.getStatus() == ResultStatus.Failure) return Result.Failure(verifyCredentialsResult.getError());

		String csnUrl = getUrlForPath("storage/codebook");
		Request remoteCsnRequest = new Request.Builder()
				.url(csnUrl)
				.addHeader("Authorization", getAuthorizationWithAccessToken())
				.head()
				.build();

		try(Response remoteCsnResponse = client.newCall(remoteCsnRequest).execute()) {
			if (remoteCsnResponse.code() == HttpStatusCode.OK) {
				Long highWaterMark = getHeaderValue(remoteCsnResponse, "serverHWM", "0", Long::parseLong);
				Duration hwmDelay = getHeaderValue(remoteCsnResponse, "hwmDelay", "10", seconds -> Duration.standardSeconds(Integer.parseInt(seconds)));
				Duration syncDelay = getHeaderValue(remoteCsnResponse, "syncDelay", "0", seconds -> Duration.standardSeconds(Integer.parseInt(seconds)));
				// restoredAt is whole seconds since the Unix epoch, added to 1970-01-01T00:00Z in
				// UTC; for example, "60" gives 1970-01-01T00:01:00Z.
				DateTime restoredAtUtcTimestamp = getHeaderValue(remoteCsnResponse, "restoredAt", "0", unixTimestampSecondsString -> {
					Instant i = Instant.EPOCH;
					return i.toDateTime().withZone(DateTimeZone.UTC).plus(Duration.standardSeconds(Long.parseLong(unixTimestampSecondsString))).toDateTime();
				});
				HighWaterMarkStatus status = new HighWaterMarkStatus();
				status.highWaterMark = highWaterMark;
				status.hwmDelay = hwmDelay;
				status.syncDelay = syncDelay;
				status.restoredAtUtcTimestamp = restoredAtUtcTimestamp;
				return Result.Success(status);
			} else {
				return Result.Failure(new Error(getString(R.string.csn_failure)));
			}
		}catch(IOException e){
			return Result.Failure(new Error(e.getMessage()));
		}
	}

	/**
	 * A missing body and a non-200 status each become subscription_status_failure, with a code
	 * string telling the two cases apart. For HTTP failures that code includes the status number.
	 */
	public Result<SubscriptionStatus> getSubscriptionStatus(){
		Timber.tag(TAG).i("Fetching subscription status");
		Result<Boolean> verifyCredentialsResult = verifyCredentialsAcquired(true);
		if(verifyCredentialsResult.getStatus() == ResultStatus.Failure){
			return Result.Failure(new Error(getString(R.string.credentials_error)));
		}

		String statusUrl = getUrlForPath("subscriptionStatus");
		Request statusRequest = new Request.Builder()
				.url(statusUrl)
				.header("Authorization", getAuthorizationWithAccessToken())
				.get()
				.build();

		try(Response response = client.newCall(statusRequest).execute()) {
			if (response.code() == 200) {
				if (response.body() != null) {
					SubscriptionStatus status = gson.fromJson(response.body().string(), SubscriptionStatus.class);
					return Result.Success(status);
				} else {
					String code = getString(R.string.cloud_status_error_code_subscription_status_is_null);
					return Result.Failure(new Error(getString(R.string.subscription_status_failure, code)));
				}
			} else {
				String code = getString(R.string.cloud_status_error_code_http, response.code());
				return Result.Failure(new Error(getString(R.string.subscription_status_failure, code)));
			}
		}catch(IOException e){
			Timber.tag(TAG).e(e, "An error occurred checking the subscription status");
			return Result.Failure(new Error(e.getMessage()));
		}
	}

	public String getTermsOfServiceUrl(){
		return getUrlForPath("/tos");
	}

	/**
	 * Lookup order: the static cache first, then the persisted store, which also fills the cache,
	 * and finally a network refreshUser.
	 */
	public Result<CodebookCloudUser> getUser(){
		if(inMemoryUser != null){
			return Result.Success(inMemoryUser);
		}

		CodebookCloudUser storedUser = userStore.get();
		if(storedUser != null){
			inMemoryUser = storedUser;
			return Result.Success(inMemoryUser);
		}

		return refreshUser();
	}

	/**
	 * Checks without refreshing, so an expired token leaves the loaded credentials as they are;
	 * the result is whatever they report.
	 */
	public boolean isAuthenticated(){
		verifyCredentialsAcquired(false);
		return credentials.isAuthenticated();
	}

	/**
	 * Asks the server to revoke the refresh token. Failures are only logged, so unlink goes on to
	 * delete local credentials and cookies even when revocation fails.
	 */
	protected void postLogout(){
		try {
			String revokeTokenUrl = getUrlForPath("/oauth2/revoke");
			RequestBody formBody = RequestBody.create(
					String.format("token=%s", credentials.getRefreshToken()),
					MediaType.get("application/x-www-form-urlencoded"));
			Request request = new Request.Builder()
					.url(revokeTokenUrl)
					.header("Origin", "codebook://android")
					.header("User-Agent", getUserAgent())
					.header("Authorization", getAuthorization())
					.post(formBody)
					.build();
			try (Response response = client.newCall(request).execute()) {
				if (response.code() != HttpStatusCode.OK) {
					Timber.tag(TAG).w("POST to %s failed with status code %d", revokeTokenUrl, response.code());
					if(response.body() != null) Timber.tag(TAG).w("/oauth2/revoke error response body: %s", response.body().string());
				}
			}
		}catch(IOException e){
			Timber.tag(TAG).w(e, "Exception occurred during logout request");
		}
	}

	/**
	 * Exchanges the refresh token for new tokens. On 200 they replace and persist `credentials`
	 * through handleSuccessfulAuthenticationResult. A 400 whose JSON error is invalid_grant gets
	 * its own message. Every other failure gets the generic credentials error, and an IOException
	 * returns its message.
	 */
	protected OAuthAuthenticationResult refreshAccessToken(OAuthCredentials c){
		String tokenUrl = getUrlForPath("oauth2/token");
		FormBody body = new FormBody.Builder()
				.add("client_id", clientID)
				.add("grant_type", "refresh_token")
				.add("refresh_token", c.getRefreshToken())
				.build();
		Request request = new Request.Builder()
				.url(tokenUrl)
				.header("User-Agent", getUserAgent())
				.header("Authorization", getAuthorization())
				.header("Content-Type", "application/x-www-form-urlencoded")
				.header("Accept", "application/json")
				.post(body)
				.build();

		try (Response response = client.newCall(request).execute()) {
			if(response.code() == HttpStatusCode.OK){
				return handleSuccessfulAuthenticationResult(response);
			}else{
				if(response.code() == HttpStatusCode.BadRequest){
					String responseBody = response.body().string();
					Timber.tag(TAG).e("oauth2/token bad request body:%s", responseBody);
					OAuthError oAuthError = gson.fromJson(responseBody, OAuthError.class);
					if("invalid_grant".equals(oAuthError.error)){
						return OAuthAuthenticationResult.Failure(getString(R.string.invalid_auth_refresh_token));
					}
				}

				return OAuthAuthenticationResult.Failure(getString(R.string.credentials_error));
			}
		}catch(IOException e){
			return OAuthAuthenticationResult.Failure(e.getMessage());
		}
	}

	/**
	 * Profile fields are copied into a new user, which is saved to the store and made the static
	 * in-memory user, so later getUser and getCachedUser calls see it.
	 */
	public Result<CodebookCloudUser> refreshUser(){
		Timber.tag(TAG).i("Refreshing CodebookCloudUser profile");
		Result<ProfileResponse> profileResponse = getProfile();
		switch(profileResponse.getStatus()){
			case Success:
				CodebookCloudUser cb = new CodebookCloudUser();
				cb.setId(profileResponse.getValue().getUserId());
				cb.setEmail(profileResponse.getValue().getUsername());
				cb.setAccountOwner(profileResponse.getValue().isAccountOwner());
				userStore.save(cb);
				inMemoryUser = cb;
				return Result.Success(cb);
			case Failure:
				return Result.Failure(profileResponse.getError());
			default:
				return Result.Failure(new Error("Unable to get Codebook Cloud user"));
		}
	}

	/**
	 * Two requests are needed. A GET on /magic-link/send (OkHttp defaults to GET) returns the CSRF
	 * token in a header, and the session cookie goes into the shared jar. The CSRF value and the
	 * email are then posted to /magic-link/request. Only 200 counts as sent; other statuses and IO
	 * errors become failures.
	 */
	public Result<Boolean> requestMagicLink(String email) {
		String customCsrf;
		String post = getUrlForPath("/magic-link/send");
		Request preRequest = new Request.Builder()
				.url(post)
				.header("User-Agent", getUserAgent())
				.header("Accept", codebookJSONMediaType.toString())
				.build();
		try(Response response = client.newCall(preRequest).execute()){
			if(response.code() != HttpStatusCode.OK){
				Timber.tag(TAG).e("Failed request getting the magic-link send URL: %d", response.code());
				return Result.Failure(new Error("Unable to request magic link, response code: " + response.code()));
			}
			customCsrf = response.header("X-CSRF-TOKEN", "");
		}catch (IOException e){
			Timber.tag(TAG).e(e, "An IOException occurred while getting the magic-link send URL");
			return Result.Failure(new Error(e.getMessage()));
		}

		if (customCsrf == null || customCsrf.isEmpty()){
			return Result.Failure(new Error("Missing CSRF for magic-link request"));
		}

		String encodedEmail = Uri.encode(email);

		FormBody requestBody = new FormBody.Builder()
				.add("_csrf", customCsrf)
				.addEncoded("username", encodedEmail)
				.build();

		String url = getUrlForPath("/magic-link/request");

		Request request = new Request.Builder()
				.url(url)
				.header("User-Agent", getUserAgent())
				.header("Accept", codebookJSONMediaType.toString())
				.header("Content-Type", "application/x-www-form-urlencoded")
				.post(requestBody)
				.build();

		try(Response response = client.newCall(request).execute()){
			if(response.code() == HttpStatusCode.OK){
				return Result.Success(true);
			}
			return Result.Failure(new Error("Unable to send magic link, response code: " + response.code()));
		}catch (IOException e){
			Timber.tag(TAG).e(e, "An IOException occurred while posting the magic-link request");
			return Result.Failure(new Error(e.getMessage()));
		}
	}

	/**
	 * Base64-encodes the changeset at `path` into a temp file, then PUTs it to storage/codebook in
	 * chunks. Every chunk carries the same random transaction id, its part index and the total
	 * part count. Credentials are checked before each chunk. Only the last chunk's 200 response
	 * carries the new CSN. A 409 conflict at any part returns success with a Conflict value, not a
	 * failure. The temp file is deleted on every exit.
	 */
	public Result<PushChangesetValue> sendChangeset(String path, boolean isOverwrite, boolean isConsolidated, Action<String> progressAction){
		Timber.tag(TAG).d("Entered SendChangeset");
		String encodedChangesetPath = null;
		long totalPartCount;
		Either<Error, String> encodedPathResult = fileSystem.createTempFilePath();
		if(encodedPathResult.errorExists()) return Result.Failure(encodedPathResult.getError());

		try {
			Timber.tag(TAG).d("Preparing to encode changeset for transmission");
			encodedChangesetPath = encodedPathResult.getValue();

			Result<Long> encodeResult = encodeChangesetToBase64File(path, encodedChangesetPath);
			if(encodeResult.getStatus() == ResultStatus.Failure) return Result.Failure(encodeResult.getError());

			Long bytesRemaining = encodeResult.getValue();
			int chunkByteSize;
			chunkByteSize = GetUploadChunkSize();
			String id = UUID.randomUUID().toString();

			// Part count is a ceiling division: 26,214,400 encoded bytes with 10,485,760-byte
			// chunks give 2 full parts plus 1 for the remainder, so 3 parts of 10, 10 and 5 MiB.
			// Zero bytes give 0 parts.
			int hasUnevenSlaceSpaceForLastPart = bytesRemaining % chunkByteSize == 0 ? 0 : 1;
			totalPartCount = bytesRemaining / chunkByteSize + hasUnevenSlaceSpaceForLastPart;

			boolean willReportProgress = bytesRemaining > MIN_FILE_SIZE_IN_BYTES_FOR_PROGRESS_REPORTING;

			Timber.tag(TAG).i("Begin changeset transmission");

			Either<Error, InputStream> fileInputStreamResult = fileSystem.getFileInputStream(encodedChangesetPath);
			if(fileInputStreamResult.errorExists()) return Result.Failure(fileInputStreamResult.getError());

			try (InputStream fileInputStream = fileInputStreamResult.getValue()) {
				for (int i = 0; i < totalPartCount; i++) {
					Result<Boolean> credentialsVerification = verifyCredentialsAcquired(true);
					if(credentialsVerification.getStatus() == ResultStatus.Failure) return Result.Failure(credentialsVerification.getError());

					// Each part is at most one chunk, and bytesRemaining is reduced before the
					// read, so the last part takes exactly what is left.
					int size = (int) Math.min(bytesRemaining, chunkByteSize);
					bytesRemaining -= size;

					byte[] changesetPart = new byte[size];
					int bytesRead = fileInputStream.read(changesetPart, 0, size);
					// The string is built only from the bytes the read call actually returned.
					String changesetPartData = new String(changesetPart, 0, bytesRead);

					ChangesetChunk model = new ChangesetChunk();
					model.change = changesetPartData;
					model.client = clientID;
					model.is_overwrite = isOverwrite;
					model.change_size = changesetPartData.length();
					model.part = i;
					model.total_parts = totalPartCount;
					model.transaction_id = id;
					// Schema 31 is also the highest version getChanges accepts, so uploads stay
					// readable by this client.
					model.schema_version = 31;
					model.is_consolidated = isConsolidated;
					model.device_name = deviceName;

					RequestBody body = RequestBody.create(gson.toJson(model), codebookJSONMediaType);

					String storageUrl = getUrlForPath("storage/codebook");
					Request sendChangesRequest = new Request.Builder()
							.url(storageUrl)
							.header("Authorization", getAuthorizationWithAccessToken())
							.header("Accept", "application/vnd.example.codebook-v1+json")
							.header("Content-Type", "application/vnd.example.codebook-v1+json")
							.put(body)
							.build();
					Timber.tag(TAG).i("Sending changeset part %d of %d", (i + 1), totalPartCount);
					String partProgressMessage = getString(R.string.send_changeset_send_progress, (int)Math.round((double)(i * 100 + 1) / totalPartCount));
					Timber.tag(TAG).d(partProgressMessage);

					if(willReportProgress && progressAction != null) progressAction.invoke(partProgressMessage);

					try(Response sendChangesResponse = performRequestWithAuthenticationRetrySupport(sendChangesRequest)){
						Timber.tag(TAG).i("Upload of changeset part %d status code:%d", (i + 1), sendChangesResponse.code());
						// Success needs all three: the last part, a 200 and a body. The body text
						// is parsed as the new CSN, and a non-numeric body throws into the outer
						// catch, which returns a failure.
						if (i + 1 == totalPartCount && sendChangesResponse.code() == HttpStatusCode.OK && sendChangesResponse.body() != null) {
							String csnStr = sendChangesResponse.body().string();
							long csn = Long.parseLong(csnStr);
							PushChangesetValue value = PushChangesetValue.Ok(csn);
							return Result.Success(value);
						} else if(sendChangesResponse.code() != HttpStatusCode.OK){
							if (sendChangesResponse.code() == HttpStatusCode.Conflict){
								return Result.Success(PushChangesetValue.Conflict());
							}else if(sendChangesResponse.code() == HttpStatusCode.Unauthorized) {
								return Result.Failure(new Error("Unauthorized"));
							}
							return Result.Failure(new Error("Failure uploading changeset chunk"));
						}
					}
				}
			}
		} catch (Exception e) {
			Timber.tag(TAG).e(e, "Failed to send changeset");
			return Result.Failure(new Error(e.getMessage()));
		}finally{
			// Cleanup runs on every path, including early returns inside the loop, and removes the
			// temp file only if it exists.
			if(!StringHelper.isNullOrEmpty(encodedChangesetPath)){
				Either<Error, Boolean> encodedChangesetExists = fileSystem.fileExists(encodedChangesetPath);
				if(encodedChangesetExists.hasValue() && encodedChangesetExists.getValue()){
					fileSystem.deleteFile(encodedChangesetPath);
				}
			}
		}
		// Reached when the loop ends without a return, for example with zero parts, or when the
		// last part gets a 200 with no body.
		return Result.Failure(new Error("An error occurred while uploading changeset"));
	}

	/**
	 * Order matters: the revoke request needs the refresh token, so it runs before
	 * deleteCredentials clears it. Cookies are cleared last so the next login starts a new
	 * session.
	 */
	public void unlink(){
		if(isAuthenticated()){
			Timber.tag(TAG).i("Making logout request");
			postLogout();
		}
		Timber.tag(TAG).i("Deleting tokens");
		deleteCredentials();
		Timber.tag(TAG).i("Removing cookies");
		CookieStore cookieStore = cookieManager.getCookieStore();
		cookieStore.removeAll();
	}

	/**
	 * Sends the CSN as a string together with the current authorization id and access token in the
	 * JSON body. The request itself uses client Basic auth, not a Bearer header.
	 */
	public Result<Boolean> updateRemoteCsn(long csn){
		Result<Boolean> credentialsVerification = verifyCredentialsAcquired(true);
		if (credentialsVerification.getStatus() == ResultStatus.Failure) return Result.Failure(credentialsVerification.getError());

		UpdateRemoteCsnRequest updateRemoteCsnRequest = new UpdateRemoteCsnRequest(
				credentials.getAuthorizationId(),
				String.valueOf(csn),
				credentials.getAccessToken());
		String remoteCsnUrl = getUrlForPath("/rest/updateRemoteCsn");
		RequestBody body = RequestBody.create(gson.toJson(updateRemoteCsnRequest), codebookJSONMediaType);
		Request remoteCsnRequest = new Request.Builder()
				.url(remoteCsnUrl)
				.header("User-Agent", getUserAgent())
				.header("Authorization", getAuthorization())
				.put(body)
				.build();
		try (Response remoteCsnResponse = client.newCall(remoteCsnRequest).execute()) {
			if (remoteCsnResponse.code() == HttpStatusCode.OK) {
				return Result.Success(true);
			}
			return Result.Failure(new Error("Update of remote CSN failed with response code " + remoteCsnResponse.code()));
		} catch (IOException e) {
			Timber.tag(TAG).e(e);
			return Result.Failure(new Error(e.getMessage()));
		}
	}

	/**
	 * Loads credentials from the store when the field is null or still the unauthenticated value,
	 * and fails if none are stored. If the credentials are expired, it either fails, when refresh
	 * is not allowed, or calls refreshAccessToken, which replaces `credentials` on success.
	 * Credentials that are not expired pass without any network call.
	 */
	protected Result<Boolean> verifyCredentialsAcquired(boolean refreshAccessTokenIfExpired){
		if (credentials == null || credentials == OAuthCredentials.Unauthenticated()){
			credentials = credentialsStore.get();
		}
		if (credentials == null || credentials == OAuthCredentials.Unauthenticated()){
			return Result.Failure(new Error(getString(R.string.invalid_auth)));
		}
		if(credentials.isExpired()){
			if(!refreshAccessTokenIfExpired){
				return Result.Failure(new Error(getString(R.string.invalid_auth)));
			}
			OAuthAuthenticationResult tokenRefreshResponse = refreshAccessToken(credentials);
			if(tokenRefreshResponse.getAuthenticationStatus() == AuthenticationStatus.UnAuthenticated){
				return Result.Failure(tokenRefreshResponse.getError());
			}
		}
		return Result.Success(true);
	}

	/**
	 * Posts the purchase details as plain JSON with the user's Bearer token. On 200 it returns the
	 * subscription status the server sends back. On other statuses the body is logged and "HTTP
	 * status <code>" is returned.
	 */
	public Result<SubscriptionStatus> verifyGooglePurchase(VerifyPurchaseRequest purchaseRequest){
		Result<Boolean> verifyCredentialsResult = verifyCredentialsAcquired(true);
		if(verifyCredentialsResult.getStatus() == ResultStatus.Failure){
			return Result.Failure(new Error(getString(R.string.credentials_error)));
		}

		String verifyPurchaseUrl = getUrlForPath("/verifyGooglePurchase");
		RequestBody body = RequestBody.create(gson.toJson(purchaseRequest), applicationJsonMediaType);
		Request purchaseRequest2 = new Request.Builder()
				.url(verifyPurchaseUrl)
				.header("User-Agent", getUserAgent())
				.header("Authorization", getAuthorizationWithAccessToken())
				.header("Accept", "application/json")
				.post(body)
				.build();
		try (Response response = client.newCall(purchaseRequest2).execute()){
			if (response.code() == 200){
				if (response.body() == null) {
					return Result.Failure(new Error("No subscription status returned for successful purchase verification request"));
				} else {
					SubscriptionStatus status = gson.fromJson(response.body().string(), SubscriptionStatus.class);
					return Result.Success(status);
				}
			}else{
				if (response.body() != null){
					Timber.tag(TAG).e("error response body: %s", response.body().string());
				}
				return Result.Failure(new Error(String.format("HTTP status %s", response.code())));
			}
		}catch(IOException e) {
			Timber.tag(TAG).e(e, "An error occurred on verifyGooglePurchase request");
			return Result.Failure(new Error(e.getMessage()));
		}
	}

	/**
	 * Shared by every sign-in and refresh path: the token JSON becomes new credentials, which
	 * replace the field and are saved, so later calls and restarts use them. The body is assumed
	 * to be present.
	 */
	private OAuthAuthenticationResult handleSuccessfulAuthenticationResult(Response response)
			throws IOException {
		String responseBody = response.body().string();
		OAuthTokenResponse oAuthTokenResponse = gson.fromJson(responseBody, OAuthTokenResponse.class);
		credentials = OAuthCredentials.buildFrom(oAuthTokenResponse);
		credentialsStore.save(credentials);
		return OAuthAuthenticationResult.Success();
	}

	private String getString(int resId) {
		return application.getString(resId);
	}

	private String getString(int resId, Object... formatArgs) {
		return application.getString(resId, formatArgs);
	}

	/**
	 * Overridable hook for the upload chunk size that sendChangeset uses.
	 */
	protected int GetUploadChunkSize(){
		return UPLOAD_CHUNK_SIZE;
	}

	/**
	 * Builds storage/codebook/nextChangeset/<csn>, adding /<part> when currentPart is not -1 and
	 * ?exclude=<id> when an exclude id is given; for example, csn 42, part 3 and id "x" give
	 * .../nextChangeset/42/3?exclude=x. On 200 the open Response is returned, and the caller must
	 * close it. Any other status is closed here and its reason phrase becomes the error.
	 */
	protected Result<Response> getChanges(long csn, long currentPart, String excludeClientId){
		try{
			String changesetUrl;
			Result<Boolean> credentialsVerification = verifyCredentialsAcquired(true);
			if(credentialsVerification.getStatus() == ResultStatus.Failure) return Result.Failure(credentialsVerification.getError());
			if(currentPart == -1){
				changesetUrl = String.format("storage/codebook/nextChangeset/%s", csn);
			}else{
				changesetUrl = String.format("storage/codebook/nextChangeset/%s/%s", csn, currentPart);
			}
			HttpUrl.Builder uriBuilder = HttpUrl.get(getUrlForPath(changesetUrl))
					.newBuilder();
			if(!StringHelper.isNullOrEmpty(excludeClientId)){
				uriBuilder.addQueryParameter("exclude", excludeClientId);
			}
			HttpUrl changesetUri = uriBuilder.build();
			Request changesetRequest = new Request.Builder()
					.url(changesetUri)
					.header("Authorization", getAuthorizationWithAccessToken())
					.header("Accept", codebookJSONMediaType.toString())
					.get()
					.build();
			Response changeResponse = performRequestWithAuthenticationRetrySupport(changesetRequest);
			if (changeResponse.code() == HttpStatusCode.OK) {
				return Result.Success(changeResponse);
			}
			changeResponse.close();
			return Result.Failure(new Error(changeResponse.message()));
		}catch(Exception e){
			Timber.tag(TAG).e(e);
			return Result.Failure(new Error(e.getMessage()));
		}
	}
}
