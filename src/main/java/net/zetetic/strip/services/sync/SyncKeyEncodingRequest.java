package net.zetetic.strip.services.sync;

/**
 * Encoding request for generating a rescue code from sync key material
 */
public class SyncKeyEncodingRequest {
    /**
     * Encrypted without padding, so its length must be a multiple of 16 bytes. Decoding accepts
     * only 32.
     */
    private final byte[] syncKey;
    private final byte[] salt;
    private final String password;
    /**
     * Optional and mutable. Only version 2 encodes it, and only when it is non-empty.
     */
    private String authorization;

    private final int version;

    /**
     * Defaults to version 1, which never includes the authorization.
     */
    public SyncKeyEncodingRequest(String password, byte[] salt, byte[] syncKey) {
        this(password, salt, syncKey, 1);
    }

    /**
     * @return The stored authorization (refresh token)
     */
    public String getAuthorization(){
        return authorization;
    }

    /**
     * @return The password
     */
    public String getPassword() {
        return password;
    }

    /**
     * @return The salt byte array
     */
    public byte[] getSalt() {
        return salt;
    }

    /**
     * @return The sync key material
     */
    public byte[] getSyncKey() {
        return syncKey;
    }

    /**
     * @return The version number of the formatted rescue code
     */
    public int getVersion() {
        return version;
    }

    /**
     * Update the authorization for the request
     * @param authorization
     */
    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    /**
     * Constructor
     * @param password Password to use to encrypt the URL
     * @param salt Salt for deriving a key
     * @param syncKey Sync key material to encrypt into the rescue code
     * @param version Version of the rescue code format to produce
     */
    public SyncKeyEncodingRequest(String password, byte[] salt, byte[] syncKey, int version) {
        this.password = password;
        this.salt = salt;
        this.syncKey = syncKey;
        this.version = version;
    }
}
