/*
 * Fetches the signed-in user's profile with a bearer-token GET and stores the returned username in
 * local settings. execute() opens the connection through the inherited createConnection and reads
 * the whole body only on HTTP 200. It parses the body as JSON and passes a non-empty "username" to
 * store(). It returns the response code, or 0 when reading or parsing throws, and closes the
 * reader in finally.
 */
package net.zetetic.strip.services.sync.cloudconnect;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.repositories.LocalSettingsRepository;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Handles fetching user profile details: username
 */
public class UserProfileRequest extends CloudConnectRequest {

    // String resource holding the user profile endpoint URL
    final String userProfileUrl =
            CodebookApplication.getInstance().getString(R.string.cloud_connect_user_profile_url);
    /**
     * Made fresh by the constructor; store() writes the username through it.
     */
    final LocalSettingsRepository localSettingsRepository;
    private final OAuthTokenPair tokens;

    public UserProfileRequest(final OAuthTokenPair tokens) {
        this.tokens = tokens;
        this.localSettingsRepository = new LocalSettingsRepository();
    }

    @Override
    public int execute() {
        HttpURLConnection connection = null;
        BufferedReader reader = null;

        try {
            connection = this.createConnection(userProfileUrl);
            connection.setRequestMethod("GET");
            // The access token goes out as a Bearer header; tokens must be non-null here.
            connection.setRequestProperty("Authorization", String.format("Bearer %s", tokens.getAccessToken()));

            // getResponseCode sends the request; any code other than 200 skips parsing and is
            // returned as is, with nothing stored.
            final int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                reader =
                        new BufferedReader(
                                new InputStreamReader(connection.getInputStream()));
                final StringBuffer response = new StringBuffer();
                String line;
                // readLine drops line terminators, so lines are joined with no separators, which
                // still yields valid JSON text.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                final JSONObject json = new JSONObject(response.toString());
                // A missing "username" key throws JSONException, which reaches the catch and makes
                // execute() return 0 even though the server answered 200.
                final String username = json.getString("username");
                // A null or empty username leaves any previously stored username untouched.
                if (!StringHelper.isNullOrEmpty(username)) {
                    this.store(username);
                }
            }
            return responseCode;
        } catch (JSONException | IOException exception) {
            Timber.tag(TAG)
                    .e(exception, "Error retrieving user profile");
            // 0 is not an HTTP status, so callers can tell local I/O or parse failures apart from
            // server responses.
            return 0;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException closeException) {
                    Timber.tag(TAG)
                            .e(closeException);
                }
            }
        }
    }

    /**
     * Protected, so a subclass can override where the fetched username is kept.
     */
    protected void store(final String userProfile) {
        this.localSettingsRepository.saveAuthenticatedCloudConnectUsername(userProfile);
    }
}
