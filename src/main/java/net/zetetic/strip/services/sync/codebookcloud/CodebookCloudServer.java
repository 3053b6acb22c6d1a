/*
 * Describes a Codebook Cloud host and builds base URIs for it. baseUriBuilder() uses http only
 * when overrideHTTPS is set, logging a warning, and https otherwise. It appends the port to the
 * authority when one is given.
 */
package net.zetetic.strip.services.sync.codebookcloud;

import android.net.Uri;

import timber.log.Timber;

public class CodebookCloudServer {
    private final String hostname;
    private final Integer port;
    private boolean overrideHTTPS = false;
    private final String TAG = getClass().getSimpleName();

    public CodebookCloudServer(String hostname, Integer port, boolean overrideHTTPS) {
        this.hostname = hostname;
        this.port = port;
        this.overrideHTTPS = overrideHTTPS;
    }

    public Uri.Builder baseUriBuilder() {
        Uri.Builder builder = new Uri.Builder();
        if (overrideHTTPS) {
            Timber.tag(TAG)
                    .w("Warning: baseUriBuilder() is not using HTTPS!");
            builder.scheme("http");
        } else {
            builder.scheme("https");
        }
        // With a port, host h and port 8443 give authority "h:8443", set as already encoded.
        // Without one, the hostname alone goes through authority(), which encodes it.
        if (port != null) {
            builder.encodedAuthority(hostname + ":" + port);
        } else {
            builder.authority(hostname);
        }
        return builder;
    }

    public String getHostname() {
        return hostname;
    }

    /**
     * Defaults to https and no port, so the authority is the bare hostname.
     */
    public CodebookCloudServer(String hostname) {
        this(hostname, null, false);
    }
}
