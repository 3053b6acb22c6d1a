package net.zetetic.strip.services.sync.dropbox;

import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;

import java.io.IOException;
import java.net.HttpURLConnection;

public class DropboxClientFactory {

    private static DbxClientV2 client;
    /**
     * The Java system property strip.dropbox.host (e.g. 127.0.0.1:8089) points the SDK at another
     * Dropbox service over plain HTTP; unset, Dropbox's own hosts are used. The SDK writes
     * https://name/... and takes no port, so the requests are sent to that host and port.
     */
    private static final String hostSetting = System.getProperty("strip.dropbox.host");
    private static final DbxRequestConfig config = DbxRequestConfig.newBuilder("codebook-android")
            .withHttpRequestor(hostSetting == null ? StandardHttpRequestor.INSTANCE : new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE) {
                @Override
                protected HttpURLConnection prepRequest(String url, Iterable<Header> headers, boolean streaming) throws IOException {
                    return super.prepRequest(url.replaceFirst("^https://[^/]+", "http://" + hostSetting), headers, streaming);
                }
            }).build();
    private static final String hostName = hostSetting == null ? null : hostSetting.split(":")[0];
    /**
     * The one place the Dropbox host is chosen; the client and the sign-in both use it.
     */
    private static final DbxHost host = hostSetting == null ? DbxHost.DEFAULT : new DbxHost(hostName, hostName, hostName, hostName);

    /**
     * Throws until init has run. Callers must call init first.
     */
    public static DbxClientV2 getClient() {
        if (client != null) {
            return client;
        } else {
            throw new IllegalStateException("Client not initialized.");
        }
    }

    public static void init(String accessToken) {
        // A later init is ignored while a client exists, even with a new token. Call reset first
        // to switch tokens.
        if (client == null) {
            client = new DbxClientV2(config, accessToken, host);
        }
    }

    public static DbxRequestConfig getRequestConfig() {
        return config;
    }

    public static DbxHost getHost() {
        return host;
    }

    public static void reset() {
        client = null;
    }
}
