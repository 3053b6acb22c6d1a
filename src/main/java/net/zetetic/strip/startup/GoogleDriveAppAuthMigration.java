/*
 * Runs a one-time startup step that signs the user out of Google Drive by clearing the saved Drive
 * username and deleting a shared-preferences file named auth.xml. run moves the work onto the
 * network I/O executor and does nothing if the completion flag is already set in local settings.
 * Otherwise it calls clearCredentialsFor only when a username is stored, then records the flag.
 * Each cleanup step has its own error handling, so a failed step is logged but does not stop the
 * migration from being marked done.
 */
package net.zetetic.strip.startup;

import android.content.Context;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.io.File;
import java.util.Collections;

import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.repositories.LocalSettingsRepository;

import timber.log.Timber;

public class GoogleDriveAppAuthMigration {
    /**
     * Settings key for the completion flag; it is read with a default of false, so a fresh install
     * counts as not yet migrated.
     */
    public final static String GoogleDriveAppAuthMigrationKey = "google-drive-app-auth-migration";
    private final String TAG = getClass().getSimpleName();
    private final Context context;
    private final LocalSettingsRepository settingsRepository;
    private final GoogleAccountCredential credential;

    public GoogleDriveAppAuthMigration(Context context, LocalSettingsRepository localSettings) {
        this.context = context;
        this.settingsRepository = localSettings;
        this.credential = GoogleAccountCredential.usingOAuth2(context, Collections.singletonList("https://www.googleapis.com/auth/drive.appdata"));
    }

    public void clearCredentialsFor(String username) {
        // The two cleanup steps have separate try blocks, so the file is still deleted if clearing
        // the username throws.
        try {
            settingsRepository.saveAuthenticatedGoogleDriveUsername("");
        } catch(Exception e) {
            Timber.tag(TAG).e(e, "Failed to clear local Google Drive username");
        }

        try {
            File appAuthSharedPreferenceFile = getAppAuthSharedPreferenceFile();
            if(appAuthSharedPreferenceFile.exists()) {
                appAuthSharedPreferenceFile.delete();
            }
        } catch(Exception e) {
            Timber.tag(TAG).e(e, "Failed to delete local shared preference auth file");
        }
    }

    /**
     * Builds the path from the parent of the app's files directory plus shared_prefs/auth.xml. It
     * is protected, so a subclass can return a different file.
     */
    protected File getAppAuthSharedPreferenceFile() {
        return new File(context.getFilesDir().getParent() + "/shared_prefs/auth.xml");
    }

    public void run() {
        // Submits the work to the network I/O executor and returns at once, so callers cannot tell
        // when or whether it finished.
        CodebookApplication.getInstance().getApplicationExecutors().networkIO().execute(() -> {
            try {
                boolean alreadyCompleted = settingsRepository.getValue(GoogleDriveAppAuthMigrationKey, false);
                if(alreadyCompleted) {
                    Timber.tag(TAG).i("Google Drive App Data Migration already run");
                    return;
                }

                String username = settingsRepository.getAuthenticatedGoogleDriveUsername();
                if(!StringHelper.isNullOrEmpty(username)) {
                    clearCredentialsFor(username);
                }
                // The flag is also set when no username was stored, so that case is checked only
                // once. clearCredentialsFor catches its own errors, so cleanup failures still end
                // in the flag being saved.
                settingsRepository.setValue(GoogleDriveAppAuthMigrationKey, true);
            } catch(Exception e) {
                Timber.tag(TAG).e(e, "Failed to perform Google Drive App Auth migration");
            }
        });
    }
}
