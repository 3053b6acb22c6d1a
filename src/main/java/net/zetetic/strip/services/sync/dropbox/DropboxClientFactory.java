package net.zetetic.strip.services.sync.dropbox;

import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

public class DropboxClientFactory {

    private static DbxClientV2 client;
    private static final DbxRequestConfig config = DbxRequestConfig.newBuilder("codebook-android").build();
    /**
     * The one place the Dropbox host is chosen; the client and the sign-in both use it.
     */
    private static final DbxHost host = DbxHost.DEFAULT;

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
