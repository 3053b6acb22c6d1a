/*
 * Immutable pair of a password and a source URI, passed together as one request to decode a sync
 * key.
 */
package net.zetetic.strip.services.sync;

public class SyncKeyDecodingRequest {
    private final String password;
    private final String sourceUri;

    public SyncKeyDecodingRequest(String password, String sourceUri) {
        this.password = password;
        this.sourceUri = sourceUri;
    }

    public String getPassword() {
        return this.password;
    }

    public String getSourceUri(){
        return this.sourceUri;
    }
}
