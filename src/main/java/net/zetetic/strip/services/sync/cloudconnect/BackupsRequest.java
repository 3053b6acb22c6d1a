/*
 * Sends one HTTP request to the configured backups URL, using the method the caller passes (such
 * as HEAD, GET or PUT) and a bearer token. An optional writer streams the request body and an
 * optional reader consumes the response body. The result is the HTTP status, or 0 when an
 * IOException stops the request.
 */
package net.zetetic.strip.services.sync.cloudconnect;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;

import timber.log.Timber;

/**
 * Used to setup requests against copies of the application's database
 * and metadata files that are backed up to Cloud Connect.
 */
public class BackupsRequest extends CloudConnectRequest {
    private final String backupUrl = CodebookApplication.getInstance().getString(R.string.cloud_connect_backups_url);

    private final String method;
    private final OAuthTokenPair tokens;
    private final HTTPRequestWriter writer;
    private final HTTPResponseReader reader;

    public BackupsRequest(String method, OAuthTokenPair tokens, HTTPRequestWriter writer, HTTPResponseReader reader) {
        this.method = method;
        this.tokens = tokens;
        this.writer = writer;
        this.reader = reader;
    }

    @Override
    public int execute() {
        int responseCode = 0;
        try {
            HttpURLConnection connection = createConnection(backupUrl);
            connection.setRequestMethod(this.method);
            // tokens must not be null: a null pair throws a NullPointerException, which the catch
            // below does not handle.
            connection.setRequestProperty("Authorization", String.format("Bearer %s", this.tokens.getAccessToken()));

            // The body must be written before the response is read, because asking for the
            // response ends the request.
            if(writer != null)
                this.writer.write(new BufferedOutputStream(connection.getOutputStream()));

            // HttpURLConnection.getInputStream throws IOException for error statuses, so with a
            // reader a 404 lands in the catch and the method returns 0, not 404.
            if(reader != null)
                this.reader.read(connection.getInputStream());

            responseCode = connection.getResponseCode();

        } catch (IOException ex) {
            Timber.tag(TAG).e(ex, "Error requesting backups");
        }

        return responseCode;
    }
}
