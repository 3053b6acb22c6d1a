// Stand-in for the token calls of Google's sign-in service, under the real class name: the served
// GoogleAuthUtil hands every call to the Play services app, which cannot be had here (without it
// every call fails), so this keeps only the two calls GoogleAccountCredential makes. The account
// must be one of the device's Google accounts; its token is kept with it in AccountManager.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public final class GoogleAuthUtil {
    private static final String GoogleAccountType = "com.google";

    private GoogleAuthUtil() {
    }

    /** The account's token for the scope, a new one when it has none. */
    public static String getToken(Context context, String accountName, String scope) throws IOException, UserRecoverableAuthException, GoogleAuthException {
        Account account = new Account(accountName, GoogleAccountType);
        AccountManager accounts = AccountManager.get(context);
        if (!Arrays.asList(accounts.getAccountsByType(GoogleAccountType)).contains(account)) {
            throw new GoogleAuthException("BadUsername");
        }
        String token = accounts.peekAuthToken(account, scope);
        if (token == null) {
            token = UUID.randomUUID().toString();
            accounts.setAuthToken(account, scope, token);
        }
        return token;
    }

    /** Forgets the token, so the next getToken hands out a new one. */
    public static void clearToken(Context context, String token) throws GooglePlayServicesAvailabilityException, GoogleAuthException, IOException {
        AccountManager.get(context).invalidateAuthToken(GoogleAccountType, token);
    }
}
