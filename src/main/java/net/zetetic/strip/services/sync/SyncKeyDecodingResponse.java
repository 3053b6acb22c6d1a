/*
 * Holds a decoded sync key and an optional authorization string; getAuthorization calls Guava's
 * Optional.get, which throws when the value is absent, so check hasAuthorization first.
 */
package net.zetetic.strip.services.sync;

import com.google.common.base.Optional;

public class SyncKeyDecodingResponse {

    private final byte[] syncKey;
    private final Optional<String> authorization;

    public SyncKeyDecodingResponse(byte[] syncKey, Optional<String> authorization ) {
        this.syncKey = syncKey;
        this.authorization = authorization;
    }

    public String getAuthorization() {
        return authorization.get();
    }

    public byte[] getSyncKey() {
        return syncKey;
    }

    public boolean hasAuthorization() {return authorization.isPresent();}
}
