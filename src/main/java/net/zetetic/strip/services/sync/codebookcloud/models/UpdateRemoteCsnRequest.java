/*
 * Request body for updating the remote change sequence number, carrying the authorization id, the
 * new remote value and an access token.
 */
package net.zetetic.strip.services.sync.codebookcloud.models;

import com.google.gson.annotations.SerializedName;

public class UpdateRemoteCsnRequest {
    /**
     * The serialized names make Gson emit snake_case keys rather than the Java field names.
     */
    @SerializedName("authorization_id")
    private final String authorizationId;
    @SerializedName("remote_csn")
    private final String remoteCsn;
    @SerializedName("access_token")
    private final String accessToken;

    public UpdateRemoteCsnRequest(String authorizationId, String remoteCsn, String accessToken) {
        this.authorizationId = authorizationId;
        this.remoteCsn = remoteCsn;
        this.accessToken = accessToken;
    }
}
