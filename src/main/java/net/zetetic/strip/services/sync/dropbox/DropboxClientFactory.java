package net.zetetic.strip.services.sync.dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

public class DropboxClientFactory {

    private static DbxClientV2 client;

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
            DbxRequestConfig config = DbxRequestConfig.newBuilder("codebook-android").build();
            client = new DbxClientV2(config, accessToken);
        }
    }

    public static void reset() {
        client = null;
    }
}
