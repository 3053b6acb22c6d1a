/*
 * Runs a one-time startup step that signs the user out of Google Drive under the full Drive scope
 * and drops the cached OAuth token for that account. run works on the network I/O executor and
 * skips everything if the completion flag is already in local settings. When a username is stored,
 * clearCredentialsFor first selects that account on the shared credential and fetches its token.
 * It then clears the stored username, deselects the account and invalidates the token. Errors are
 * logged at each stage, and the flag is still recorded afterwards.
 */
package net.zetetic.strip.startup;

import android.content.Context;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.util.Collections;

import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.repositories.LocalSettingsRepository;

import timber.log.Timber;

public class GoogleDriveAppDataMigration {
    public final static String GoogleDriveAppDataMigrationKey = "google-drive-app-data-migration";
    private final String TAG = getClass().getSimpleName();
    private final Context context;
    private final LocalSettingsRepository settingsRepository;
    private final GoogleAccountCredential credential;

    public GoogleDriveAppDataMigration(Context context, LocalSettingsRepository localSettings) {
        this.context = context;
        this.settingsRepository = localSettings;
        // The credential is created once and used by both helpers; the selected account set on it
        // in getTokenForAccount is still selected when clearLocalAccountInformation runs.
        this.credential = GoogleAccountCredential.usingOAuth2(context, Collections.singletonList("https://www.googleapis.com/auth/drive"));
    }

    /**
     * All three steps share one try block, so if saving the empty username throws, the account is
     * not deselected and the token is not invalidated.
     */
    private void clearLocalAccountInformation(String accountToken) {
        try {
            settingsRepository.saveAuthenticatedGoogleDriveUsername("");
            this.credential.setSelectedAccountName("");
            // Invalidation happens only when a token was actually obtained; a null token from a
            // failed lookup skips it.
            if(!StringHelper.isNullOrEmpty(accountToken)) {
                this.credential.getGoogleAccountManager().invalidateAuthToken(accountToken);
            }
        } catch(Exception e) {
            Timber.tag(TAG).e(e, "Failed to clear local account information");
        }
    }

    public void clearCredentialsFor(String username) {
        // The token must be fetched before the account is cleared, because the lookup depends on
        // the account being selected.
        String token = getTokenForAccount(username);
        clearLocalAccountInformation(token);
    }

    /**
     * Returns null when selecting the account or fetching the token throws. getToken can block,
     * and run calls it off the main thread on the network I/O executor.
     */
    protected String getTokenForAccount(String account) {
        String token = null;
        try {
            credential.setSelectedAccountName(account);
            token = credential.getToken();
        } catch(Exception e) {
            Timber.tag(TAG).e(e, "Failed to remove token from local Google cache");
        }
        return token;
    }

    public void run() {
        CodebookApplication.getInstance().getApplicationExecutors().networkIO().execute(() -> {
            try {
                // A missing flag reads as false, so the migration runs on first launch.
                boolean alreadyCompleted = settingsRepository.getValue(GoogleDriveAppDataMigrationKey, false);
                if(alreadyCompleted) {
                    Timber.tag(TAG).i("Google Drive App Data Migration already run");
                    return;
                }

                String username = settingsRepository.getAuthenticatedGoogleDriveUsername();
                if(!StringHelper.isNullOrEmpty(username)) {
                    clearCredentialsFor(username);
                }
                // Reached whenever no exception escapes above. clearCredentialsFor handles its own
                // failures, so the flag is normally saved even when cleanup fails.
                settingsRepository.setValue(GoogleDriveAppDataMigrationKey, true);
            } catch(Exception e) {
                Timber.tag(TAG).e(e, "Failed to perform Google Drive App Data migration");
            }
        });
    }
}
