package net.zetetic.strip.services.sync.drive;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.io.IOException;
import java.util.Arrays;

import net.zetetic.strip.controllers.SyncActivity;
import net.zetetic.strip.R;
import net.zetetic.strip.controllers.fragments.ZeteticFragment;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.services.sync.RemoteAuthenticator;

import timber.log.Timber;

/**
 * Handles authentication to Google Drive.
 */
public class GoogleDriveAuthenticator implements RemoteAuthenticator {

    private final String TAG = getClass().getSimpleName();
    /**
     * onActivityResult tells the two flows apart by these codes, so they must stay distinct.
     */
    public static final int GOOGLE_DRIVE_REQUEST_ACCOUNT_PICKER = 1;
    public static final int GOOGLE_DRIVE_REQUEST_AUTHORIZATION = 2;
    public final GoogleAccountCredential credential;
    private final ZeteticFragment fragment;
    private final LocalSettingsRepository settingsRepository;
    private String token;

    /**
     * Initializes the authenticator with the specified fragment for the Google Drive service.
     *
     * @param fragment The ZeteticFragment instance associated with the current context.
     */
    public GoogleDriveAuthenticator(ZeteticFragment fragment) {
        this.fragment = fragment;
        settingsRepository = new LocalSettingsRepository();
        // The drive.appdata scope limits access to the app's own hidden folder in Drive.
        credential = GoogleAccountCredential.usingOAuth2(fragment.getActivity(),
                Arrays.asList(new String[]{"https://www.googleapis.com/auth/drive.appdata"}));
    }

    /**
     * Begins the authentication process for Google Drive by selecting an account.
     */
    @Override
    public void beginAuthentication() {
        int permissionCheck = ContextCompat.checkSelfPermission(fragment.getActivity(),
                Manifest.permission.GET_ACCOUNTS);
        // Without GET_ACCOUNTS, only the permission is requested and the picker is not opened. The
        // caller has to begin again once permission is granted.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(fragment.getActivity(),
                    new String[]{Manifest.permission.GET_ACCOUNTS},
                    SyncActivity.CODEBOOK_REQUEST_GET_ACCOUNTS);
        }
        else {
            try {
                fragment.startActivityForResult(credential.newChooseAccountIntent(), GoogleDriveAuthenticator.GOOGLE_DRIVE_REQUEST_ACCOUNT_PICKER);
            } catch (Exception e) {
                Timber.tag(TAG).e(e, "An exception occurred in beginAuthentication");
                fragment.getActivity().showDialog(SyncActivity.GOOGLE_PLAY_NOT_FOUND);
            }
        }
    }

    /**
     * Gets the name of the remote service.
     *
     * @return The name of the remote service.
     */
    @Override
    public String getName() {
        return CodebookApplication.getInstance().getString(R.string.google_drive_title);
    }

    /**
     * Checks if the user is authenticated with the remote service.
     *
     * @return True if the user is authenticated, otherwise false.
     */
    @Override
    public boolean isAuthenticated() {
        boolean authenticated = false;
        try {
            String account;
            if (credential != null) {
                account = credential.getSelectedAccountName();

                // A newly built credential has no account selected, so the stored name is the
                // fallback.
                if (StringHelper.isNullOrEmpty(account)) {
                    // Check if it was stored in local settings
                    account = settingsRepository.getAuthenticatedGoogleDriveUsername();
                }
            }
            else {
                account = settingsRepository.getAuthenticatedGoogleDriveUsername();
            }
            // This only means an account name is known, not that a token was granted. Any
            // exception reports false.
            authenticated = !StringHelper.isNullOrEmpty(account);
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "An exception occurred in isAuthenticated");
        }
        return authenticated;
    }

    /**
     * Handles the result of the Google Drive authentication process.
     *
     * @param requestCode The request code associated with the authentication process.
     * @param resultCode  The result code indicating whether the authentication was successful or not.
     * @param data        The intent containing additional data (if applicable).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == GOOGLE_DRIVE_REQUEST_ACCOUNT_PICKER) {
            // A cancelled picker, or one with no extras, leaves the stored account unchanged.
            if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                String googleUsername = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                // The name is persisted so that isAuthenticated and validateExistingAuthentication
                // find it after the credential is recreated.
                settingsRepository.saveAuthenticatedGoogleDriveUsername(googleUsername);
                if (googleUsername != null) {
                    credential.setSelectedAccountName(googleUsername);
                    // getToken blocks on the network, so it runs in the background. Once it is
                    // done, the account row is shown again with the picked account.
                    fragment.runInBackground(() -> {
                        try {
                            String accountName = credential.getSelectedAccountName();
                            if (!StringHelper.isNullOrEmpty(accountName)) {
                                // Requesting the token surfaces any authorization the user still has to grant
                                StringHelper.isNullOrEmpty(credential.getToken());
                            }
                        } catch (UserRecoverableAuthException e) {
                            // Recover (with e.getIntent())
                            Timber.tag(TAG).e(e, "A UserRecoverableAuthException exception occurred in onActivityResult");
                            // The consent screen must be launched from the UI thread. Its result
                            // returns as GOOGLE_DRIVE_REQUEST_AUTHORIZATION.
                            fragment.getActivity().runOnUiThread(() -> fragment.startActivityForResult(e.getIntent(), GoogleDriveAuthenticator.GOOGLE_DRIVE_REQUEST_AUTHORIZATION));
                        } catch (Exception e) {
                            Timber.tag(TAG).e(e, "An exception occurred in onActivityResult");
                        }
                    }, fragment::configureInterface);
                }
            }
        }
        else if (requestCode == GOOGLE_DRIVE_REQUEST_AUTHORIZATION) {
            if (resultCode != Activity.RESULT_OK) {
                // If the user declines authorization, the account picker opens again. Cancelling
                // the picker ends the loop, because a non-OK picker result does nothing.
                fragment.startActivityForResult(credential.newChooseAccountIntent(), GoogleDriveAuthenticator.GOOGLE_DRIVE_REQUEST_ACCOUNT_PICKER);
            }
        }
    }

    /**
     * Unlinks the Google Drive account.
     */
    @Override
    public void unlink() {
        // Clearing both the stored name and the credential makes isAuthenticated return false.
        settingsRepository.saveAuthenticatedGoogleDriveUsername("");
        credential.setSelectedAccountName("");
        fragment.configureInterface();
    }

    /**
     * Validates any existing authentication for Google Drive.
     */
    @Override
    public void validateExistingAuthentication() {

        String googleDriveUsername = settingsRepository.getAuthenticatedGoogleDriveUsername();
        // With no stored name the app was never linked, so nothing is validated and the user is
        // not prompted.
        if (StringHelper.isNullOrEmpty(googleDriveUsername)) {
            return;
        }

        // If we are linked, but the credential does not have the selected account,
        // it needs to be set to perform the authentication.
        if (StringHelper.isNullOrEmpty(credential.getSelectedAccountName())) {
            Timber.tag(TAG).i("validateExistingAuthentication using cached Google Drive account");
            // The builder is used only to turn the cached name into an Account, because getToken
            // needs the credential to have an account selected.
            GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder();
            builder.setAccountName(googleDriveUsername);
            Account account = builder.requestEmail().build().getAccount();
            credential.setSelectedAccount(account);
            Timber.tag(TAG).i("validateExistingAuthentication set account based on cached username");
        } else {
            Timber.tag(TAG).i("Did not explicitly set the selected account name for Google Drive");
        }

        try {
            // getToken blocks and throws UserRecoverableAuthException when the user still has to
            // grant Drive access. On success the token is kept in the field.
            this.token = credential.getToken();
        }
        catch (UserRecoverableAuthException e) {
            // Recover (with e.getIntent())
            Timber.tag(TAG).e(e, "A UserRecoverableAuthException exception occurred in validateExistingAuthentication");
            // The recovery intent is started on the UI thread because this method may run off it.
            // Its result comes back to onActivityResult as GOOGLE_DRIVE_REQUEST_AUTHORIZATION.
            fragment.getActivity().runOnUiThread(() -> fragment.startActivityForResult(e.getIntent(), GoogleDriveAuthenticator.GOOGLE_DRIVE_REQUEST_AUTHORIZATION));
        } catch (IllegalArgumentException | IOException | GoogleAuthException e) {
            Timber.tag(TAG).e(e, "Failed to retrieve Google Drive credential token in validateExistingAuthentication");
        }
    }
}
