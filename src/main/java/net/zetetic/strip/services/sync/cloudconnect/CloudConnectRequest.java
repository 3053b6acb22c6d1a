package net.zetetic.strip.services.sync.cloudconnect;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.security.PinnedPublicKeyManager;

import timber.log.Timber;

/**
 * Serves as a base class for specific types of requests that will be
 * performed by the application against the Cloud Connect service, such as
 * requesting access tokens, refreshing expired tokens, and downloading
 * and uploading backups.
 */
public abstract class CloudConnectRequest {
    /**
     * getClass() resolves to the runtime subclass, so log lines are tagged AccessTokenRequest or
     * BackupsRequest.
     */
    protected final String TAG = getClass().getSimpleName();

    /**
     * Abstract method that requires all subclasses to implement an execute
     * method.
     */
    public abstract int execute();

    /**
     * Creates a new connection for a request to the given url using pinned
     * public key hashes to validate a secure connection.
     */
    protected HttpURLConnection createConnection(String url) throws IOException {
        URL location = new URL(url);
        HttpURLConnection connection = null;

        // pin the key hash used for validation
        String keyHash = CodebookApplication.getInstance().getString(R.string.cloud_connect_public_key_hash);
        TrustManager[] trustManagers = { new PinnedPublicKeyManager(keyHash) };
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, null);
        } catch (NoSuchAlgorithmException ex) {
            Timber.tag(TAG).e(ex, "Failed to get SSLContext");
        } catch (KeyManagementException ex) {
            Timber.tag(TAG).e(ex, "Failed to initialize SSLContext");
        }

        // Chosen by the url prefix: only https urls get the pinned socket factory.
        if(url.startsWith("https")) {
            connection = (HttpsURLConnection)location.openConnection();
            ((HttpsURLConnection)connection).setSSLSocketFactory(sslContext.getSocketFactory());
        } else {
            connection = (HttpURLConnection)location.openConnection();
        }

        return connection;
    }
}
