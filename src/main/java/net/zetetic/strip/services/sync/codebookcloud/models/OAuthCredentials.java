/*
 * Holds the OAuth tokens for the cloud sync account, either built from a token response by
 * buildFrom or as the shared empty instance that stands for a signed-out state. buildFrom turns
 * the relative lifetime in the response into an absolute expiry on the application clock, and
 * isExpired later compares that expiry against the same clock. isAuthenticated looks only at
 * whether an access token is present, so a credential can be authenticated and expired at the same
 * time.
 */
package net.zetetic.strip.services.sync.codebookcloud.models;

import com.google.gson.annotations.SerializedName;

import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.StringHelper;

import org.joda.time.DateTime;

public class OAuthCredentials {

    /**
     * Built once in the static block with every field null; Unauthenticated returns this same
     * object on each call, so isAuthenticated is false for it.
     */
    private static final OAuthCredentials unauthenticated;
    
    @SerializedName("access_token")
    protected String accessToken;
    @SerializedName("account_id")
    private String accountId;
    @SerializedName("authorization_id")
    protected String authorizationId;
    @SerializedName("expires_on")
    private DateTime expiresOn;
    @SerializedName("refresh_token")
    private String refreshToken;

    static {
        OAuthCredentials oAuthCredentials = new OAuthCredentials();
        unauthenticated = oAuthCredentials;
    }

    public static OAuthCredentials Unauthenticated() {
        return OAuthCredentials.unauthenticated;
    }

    public static OAuthCredentials buildFrom(OAuthTokenResponse tokenResponse) {

        DateTime now = CodebookApplication.getInstance().getClock().getCurrentDateTime();
        OAuthCredentials oAuthCredentials = new OAuthCredentials();
        oAuthCredentials.accessToken = tokenResponse.accessToken;
        oAuthCredentials.refreshToken = tokenResponse.refreshToken;
        oAuthCredentials.authorizationId = tokenResponse.authorizationId;
        // The response lifetime is in seconds from now: an expiresIn of 3600 received at 12:00 on
        // the application clock yields an expiresOn of 13:00.
        oAuthCredentials.expiresOn = now.plusSeconds(tokenResponse.expiresIn).toDateTime();
        oAuthCredentials.accountId = tokenResponse.accountId;

        return oAuthCredentials;
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public String getAccountId() {
        return this.accountId;
    }

    public String getAuthorizationId() {
        return this.authorizationId;
    }

    public DateTime getExpiresOn() {
        return this.expiresOn;
    }

    public String getRefreshToken() {
        return this.refreshToken;
    }

    public boolean isAuthenticated() {
        return !StringHelper.isNullOrEmpty(getAccessToken());
    }

    public boolean isExpired() {
        DateTime now = CodebookApplication.getInstance().getClock().getCurrentDateTime();
        return now.isAfter(getExpiresOn());
    }
}
