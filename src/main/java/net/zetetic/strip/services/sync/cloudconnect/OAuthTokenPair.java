/*
 * Holds an access token, a refresh token and an expiration string, and answers two questions about
 * them. exist is true only when both tokens are non-empty. expired parses the expiration in the
 * device's default time zone and treats an empty or unparsable value as expired, which makes
 * callers refresh instead of trusting a token of unknown age.
 */
package net.zetetic.strip.services.sync.cloudconnect;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import net.zetetic.strip.helpers.StringHelper;

import timber.log.Timber;

/**
 * Encapsulates an access and refresh token payload received from
 * the Cloud Connect server during the OAuth process. Used to provide
 * methods for checking the expiration date.
 */
public class OAuthTokenPair {

    private final String TAG = getClass().getSimpleName();
    private final String accessToken;
    private final String refreshToken;
    private final String expiration;

    public OAuthTokenPair(String accessToken, String refreshToken, String expiration) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiration = expiration;
    }

    public boolean exist() {
        // The expiration is not checked here, so a pair can exist yet be expired.
        return !StringHelper.isNullOrEmpty(this.accessToken) && !StringHelper.isNullOrEmpty(this.refreshToken);
    }

    public boolean expired() {
        // With no expiration at all the pair counts as expired.
        if(StringHelper.isNullOrEmpty(this.expiration))
            return true;

        // Starts true so that a ParseException leaves the pair expired.
        boolean isExpired = true;
        // The stored string must use this exact layout; any other layout throws ParseException and
        // counts as expired.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Calendar currentDate = Calendar.getInstance();
            Calendar expirationDate = Calendar.getInstance();
            expirationDate.setTime(format.parse(this.expiration));
            // after() is strict: an expiration one minute ahead of now gives false (still valid),
            // and one exactly equal to now also gives false.
            isExpired = currentDate.after(expirationDate);
        } catch (ParseException ex) {
            Timber.tag(TAG).e(ex, "Failed to parse date");
        }

        return isExpired;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
