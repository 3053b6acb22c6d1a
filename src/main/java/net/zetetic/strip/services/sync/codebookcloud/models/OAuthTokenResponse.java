package net.zetetic.strip.services.sync.codebookcloud.models;

import com.google.gson.annotations.SerializedName;

/**
 * The token endpoint's JSON answer, for the authorization code, refresh token and new device
 * grants alike.
 */
public class OAuthTokenResponse {

    @SerializedName("access_token")
    public String accessToken;

    @SerializedName("refresh_token")
    public String refreshToken;

    @SerializedName("expires_in")
    public int expiresIn;

    @SerializedName("authorization_id")
    public String authorizationId;

    @SerializedName("account_id")
    public String accountId;
}
