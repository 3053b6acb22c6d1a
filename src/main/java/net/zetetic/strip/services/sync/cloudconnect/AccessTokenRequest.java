package net.zetetic.strip.services.sync.cloudconnect;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.Calendar;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.DateFormatter;
import net.zetetic.strip.repositories.LocalSettingsRepository;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Used to request either a new access token from the server and a refresh
 * token that can be used to requests additional access tokens when the access
 * token has expired.
 */
public class AccessTokenRequest extends CloudConnectRequest {

    /**
     * These strings are read from resources when each instance is constructed, so the application
     * instance must already exist.
     */
    private final String clientId = CodebookApplication.getInstance().getString(R.string.cloud_connect_client_id);
    private final String clientSecret = CodebookApplication.getInstance().getString(R.string.cloud_connect_client_secret);
    private final String tokenUrl = CodebookApplication.getInstance().getString(R.string.cloud_connect_google_token_url);
    private final String redirectUrl = CodebookApplication.getInstance().getString(R.string.cloud_connect_redirect_url);
    private final String paramFormat = CodebookApplication.getInstance().getString(R.string.cloud_connect_params_format);
    private final String refreshAccessTokenFormat = CodebookApplication.getInstance().getString(R.string.cloud_connect_params_refresh_token_format);

    private final AccessTokenRequestType requestType;
    private final String code;
    private final OAuthTokenListener listener;

    private final LocalSettingsRepository localSettingsRepository;

    public AccessTokenRequest(AccessTokenRequestType requestType, String code, OAuthTokenListener listener) {
        this.requestType = requestType;
        this.code = code;
        this.listener = listener;
        this.localSettingsRepository = new LocalSettingsRepository();
    }

    /**
     * Halves the server lifetime and rounds down to whole minutes. expires_in "3600" gives 3600 /
     * 60 / 2 = 30 minutes from now. Under 120 seconds it yields 0 minutes, so the expiry is the
     * current time.
     */
    private String computeExpiration(String expiresIn) {
        // specifying an expiration of half the time given by the server
        Integer seconds = Integer.parseInt(expiresIn);
        Integer minutes = (seconds / 60) / 2;
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.MINUTE, minutes);
        return DateFormatter.getExtendedDateTime(tomorrow);
    }

    @Override
    public int execute() {
        int responseCode = 0;
        OutputStreamWriter writer = null;
        BufferedReader reader = null;
        OAuthTokenPair tokens = null;

        try {
            // setup request for access token or refresh token
            HttpURLConnection connection = createConnection(tokenUrl);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // Both formats take the same four arguments in the same order. For a refresh, code
            // carries the stored refresh token.
            String params = requestType == AccessTokenRequestType.AccessToken ?
                    String.format(paramFormat, code, clientId, clientSecret, redirectUrl) :
                    String.format(refreshAccessTokenFormat, code, clientId, clientSecret, redirectUrl);

            // write the request parameters to the writer off the output stream
            writer = new OutputStreamWriter(connection.getOutputStream());
            writer.write(params);
            writer.flush();

            // wait for a response code and then check the request was successful
            responseCode = connection.getResponseCode();
            // Only 200 counts as success; any other status is logged and tokens stays null.
            if(responseCode == HTTPStatus.OK) {

                // read and parse the response data to get the tokens and expiration
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuffer response = new StringBuffer();
                String line;
                while((line = reader.readLine()) != null)
                    response.append(line);

                reader.close();
                JSONObject tokenData = new JSONObject(response.toString());
                // getString throws JSONException when a key is absent. That exception is caught
                // below, so nothing is saved and the listener receives null. A refresh response
                // may omit refresh_token, in which case the stored refresh token is kept.
                String accessToken = tokenData.getString("access_token");
                String refreshToken = requestType == AccessTokenRequestType.AccessToken ?
                        tokenData.getString("refresh_token") :
                        tokenData.optString("refresh_token", code);
                String tokenExpiration = tokenData.getString("expires_in");
                String expirationDate = computeExpiration(tokenExpiration);

                // store the returned information to local settings
                this.localSettingsRepository.saveCloudConnectCredential(accessToken, refreshToken, expirationDate);
                tokens = new OAuthTokenPair(accessToken, refreshToken, expirationDate);

            } else {
                Timber.tag(TAG).i("Response code:%d", responseCode);
            }
        } catch (IOException | JSONException ex) {
            Timber.tag(TAG).e("Error requesting access token: %s", ex);
        } finally {
            // Runs on every path, so the streams are released even when reading or parsing throws.
            if(reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) { }
            }

            if(writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) { }
            }
        }

        // Called on every path, with null tokens whenever no 200 response was parsed, so listeners
        // must handle null.
        if(this.listener != null)
            this.listener.tokensAcquired(tokens);

        // Stays 0 when an IOException occurs before a status is read.
        return responseCode;
    }
}
