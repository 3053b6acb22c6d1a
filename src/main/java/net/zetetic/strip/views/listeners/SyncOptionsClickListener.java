package net.zetetic.strip.views.listeners;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.fragments.FragmentNavigator;
import net.zetetic.strip.controllers.fragments.SyncDisplay;
import net.zetetic.strip.controllers.fragments.SyncModeList;
import net.zetetic.strip.controllers.fragments.WifiServiceList;
import net.zetetic.strip.controllers.fragments.ZeteticListFragment;
import net.zetetic.strip.controllers.fragments.onboarding.CloudAccountDetailsScreen;
import net.zetetic.strip.controllers.fragments.onboarding.CloudSignInScreen;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.models.SyncModeType;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.services.sync.RemoteAuthenticator;
import net.zetetic.strip.services.sync.cloudconnect.OAuthTokenPair;
import net.zetetic.strip.views.AlertDialogFragment;
import net.zetetic.strip.views.SyncOption;

/**
 * A view listener for the synchronization options user interface allowing the user to make configuration choices
 * related to the background synchronization process.
 */
public class SyncOptionsClickListener implements AdapterView.OnItemClickListener {

    /**
     * A string identifying this class for logging purposes
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * The fragment that displays the sync options and hosts the prompts related to synchronization configuration
     */
    private final SyncDisplay fragment;

    /**
     * The current sync mode setting
     */
    private final SyncModeType syncModeType;

    /**
     * The repository used to manage application preferences
     */
    final LocalSettingsRepository settingsRepository;

    /**
     * Provides access to remote authentication
     */
    private final RemoteAuthenticator remoteAuthenticator;

    private final CodebookApplication application;

    /**
     * Creates a new instance of the sync options click listener to handle user interaction on the
     * sync options user interface provided by the indicated fragment.
     *
     * @param fragment The fragment that displays sync options and hosts the authentication dialogs
     */
    public SyncOptionsClickListener(
            final SyncDisplay fragment,
            final SyncModeType syncModeType,
            final LocalSettingsRepository settingsRepository,
            final RemoteAuthenticator remoteAuthenticator) {
        this.fragment = fragment;
        this.syncModeType = syncModeType;
        this.settingsRepository = settingsRepository;
        this.remoteAuthenticator = remoteAuthenticator;
        this.application = CodebookApplication.getInstance();
    }

    /**
     * Display the screen used to select a sync mode
     */
    private void displaySelectSyncMode() {
        this.pushFragment(new SyncModeList());
    }

    /**
     * Shows the account details or the sign in screen depending on whether the user is authenticated to the
     * Codebook cloud sync service.
     */
    private void handleCodebookCloudAccountRequest() {
        // Opens through the display fragment, not through the fragment navigator used by
        // pushFragment below.
        if (CodebookApplication.getInstance().getCodebookCloudClient().isAuthenticated()) {
            fragment.pushFragment(new CloudAccountDetailsScreen());
        } else {
            fragment.pushFragment(new CloudSignInScreen());
        }
    }

    /**
     * Handles a request for the CloudConnect account
     */
    private void handleSyncCloudConnectAccountRequest() {
        OAuthTokenPair credentials = settingsRepository.getCloudConnectCredentials();
        // Credentials that are null, or that report they do not exist, both count as not signed in
        // and start a new sign-in.
        if (credentials != null && credentials.exist()) {
            final String username = settingsRepository.getAuthenticatedCloudConnectUsername();
            promptToDisconnectCloudConnectAuthentication(username);
        } else {
            launchCloudConnectAuthentication();
        }
    }

    /**
     * Handles a request for the Dropbox account tied to the app.
     */
    private void handleSyncDropboxAccountRequest() {
        // Dropbox decides by the authenticator's state, not by the stored username as Google Drive
        // does.
        if (remoteAuthenticator.isAuthenticated()) {
            final String username = settingsRepository.getAuthenticatedDropboxUsername();
            promptToDisconnectDropboxAuthentication(username);
        } else launchDropboxAuthentication();
    }

    /**
     * Handles a request for the Google Drive account tied to the app.
     */
    private void handleSyncGoogleDriveRequest() {
        final String username = settingsRepository.getAuthenticatedGoogleDriveUsername();

        // A null or empty stored username counts as not connected and starts authentication
        // straight away.
        if(StringHelper.isNullOrEmpty(username)) {
            remoteAuthenticator.beginAuthentication();
        } else {
            promptToDisconnectGoogleDriveAuthentication(username);
        }
    }

    /**
     * Handles the request for a WIFI sync account.
     */
    private void handleSyncWifiRequest() {
        this.pushFragment(new WifiServiceList());
    }

    /**
     * Unlinking is left to the display fragment before the dialog closes.
     */
    private void onCloudConnectDisconnectConfirmed(final DialogInterface dialog, final int which) {
        fragment.unlinkCloudConnectAccount();
        dialog.dismiss();
    }

    /**
     * Configures the alert dialog used to prompt the user for disconnection from a Cloud Connect account.
     *
     * @param builder  The builder instance to be configured
     * @param username The username of the account to be disconnected.
     */
    private void configureCloudConnectDisconnectDialog(final String username, final AlertDialog.Builder builder) {
        final String resourceFormattedDescription = CodebookApplication.getInstance().getString(R.string.sync_account_disconnect_description);
        // The resource string takes the username as its single format argument.
        final String description = String.format(resourceFormattedDescription, username);
        final String resourceFormattedTitle = String.format("%s %s", CodebookApplication.getInstance().getString(R.string.disconnect), CodebookApplication.getInstance().getString(R.string.sync_computer));

        builder.setTitle(resourceFormattedTitle);
        builder.setIcon(R.drawable.ic_dialog_alert);
        builder.setMessage(description);
        // A null listener leaves Cancel to just close the dialog.
        builder.setNegativeButton(CodebookApplication.getInstance().getString(R.string.cancel), null);
        builder.setPositiveButton(CodebookApplication.getInstance().getString(R.string.disconnect_confirm), (dialog, which) -> onCloudConnectDisconnectConfirmed(dialog, which));
    }

    /**
     * Unlinks the Dropbox account once the user has confirmed the disconnection.
     *
     * @param dialogInterface The dialog performing the disconnection.
     * @param which           The button that was clicked.
     */
    private void onDropboxDisconnectConfirmed(final DialogInterface dialogInterface, final int which) {
        remoteAuthenticator.unlink();
        dialogInterface.dismiss();
    }

    /**
     * A helper method that creates and handles all aspects of the Alert Dialog Builder for a Dropbox Disconnect dialog.
     *
     * @param builder AlertDialog Builder that needs to be modified.
     * @param username the specific Dropbox username that should be referenced in the alert dialog
     */
    private void configureDropboxDisconnectDialog(String username, AlertDialog.Builder builder) {
        String resourceFormattedDescription = CodebookApplication.getInstance().getString(R.string.sync_account_disconnect_description);
        String description = String.format(resourceFormattedDescription, username);
        String resourceFormattedTitle = String.format("%s %s",
                CodebookApplication.getInstance().getString(R.string.disconnect_dropbox),
                CodebookApplication.getInstance().getString(R.string.sync_computer));

        builder.setTitle(resourceFormattedTitle);
        builder.setIcon(R.drawable.ic_dialog_alert);
        builder.setMessage(description);
        builder.setNegativeButton(CodebookApplication.getInstance().getString(R.string.cancel), null);
        builder.setPositiveButton(CodebookApplication.getInstance().getString(R.string.disconnect_confirm),
                (dialogInterface, which) -> onDropboxDisconnectConfirmed(dialogInterface, which));
    }

    private void onGoogleDriveReconnectConfirmed(final DialogInterface dialogInterface, final int which) {
        remoteAuthenticator.beginAuthentication();
        dialogInterface.dismiss();
    }

    private void onGoogleDriveDisconnectConfirmed(final DialogInterface dialogInterface, final int which) {
        this.remoteAuthenticator.unlink();
        dialogInterface.dismiss();
    }

    /**
     * A helper method that creates and handles all aspects of the Alert Dialog Builder for a Google Drive Disconnect dialog.
     *
     * @param builder AlertDialog Builder used to create/configure alert dialog.
     * @param username the specific Google Drive username that should be in the alert dialog
     */
    private void configureGoogleDriveDisconnectDialog(String username, AlertDialog.Builder builder) {
        final String resourceFormattedDescription = CodebookApplication.getInstance().getString(R.string.sync_account_disconnect_description);
        final String description = String.format(resourceFormattedDescription, username);

        // The title resource is a format string filled with the Google Drive display name.
        final String resourceFormattedTitle =
                String.format(
                        CodebookApplication.getInstance().getString(R.string.disconnect_computer_account),
                        CodebookApplication.getInstance().getString(R.string.google_drive)
                );
        builder.setTitle(resourceFormattedTitle);
        builder.setIcon(R.drawable.ic_dialog_alert);
        builder.setMessage(description);
        builder.setNegativeButton(CodebookApplication.getInstance().getString(R.string.cancel), null);
        // Reconnect begins authentication again without unlinking first. Only the positive button
        // unlinks.
        builder.setNeutralButton(CodebookApplication.getInstance().getString(R.string.reconnect),
                (dialogInterface, which) -> onGoogleDriveReconnectConfirmed(dialogInterface, which)
        );
        builder.setPositiveButton(CodebookApplication.getInstance().getString(R.string.disconnect_confirm),
                (dialogInterface, which) -> onGoogleDriveDisconnectConfirmed(dialogInterface, which)
        );
    }

    /**
     * Begins the authentication for logging into a Cloud Connect account
     */
    private void launchCloudConnectAuthentication() {
        this.fragment.beginCloudConnectAuthentication();
    }

    /**
     * Begins Dropbox authentication
     */
    private void launchDropboxAuthentication() {
        this.remoteAuthenticator.beginAuthentication();
    }

    /**
     * Shows a dialog prompting to disconnect from the Cloud Connect account.
     *
     * @param username Username associated with the disconnection.
     */
    private void promptToDisconnectCloudConnectAuthentication(String username) {
        AlertDialogFragment.newInstance(fragment,
                (builder) -> configureCloudConnectDisconnectDialog(username, builder)
        ).show();
    }

    /**
     * Shows a dialog prompting to disconnect from the Google Drive account.
     *
     * @param username Username associated with the disconnection.
     */
    private void promptToDisconnectGoogleDriveAuthentication(String username) {
        AlertDialogFragment.newInstance(fragment,
                (builder) -> configureGoogleDriveDisconnectDialog(username, builder)
        ).show();
    }

    /**
     * Displays the indicated fragment managed by the fragment navigator.
     *
     * @param fragment The fragment to display after the current fragment
     */
    private void pushFragment(ZeteticListFragment fragment) {
        // Uses the activity's support fragment manager, so the fragment must still be attached to
        // an activity.
        FragmentManager manager = this.fragment.getActivity().getSupportFragmentManager();
        FragmentNavigator.getInstance().pushFragment(manager, fragment);
    }

    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        final TextView textView = (TextView)view.findViewById(R.id.rowTitle);
        final String selectedOption = textView.getText().toString();

        // Selects by the option's text. SERVICE opens the mode list. ACCOUNT and COMPUTER go to
        // the same handler, chosen by the sync mode given at construction. Any other text is
        // ignored.
        if (selectedOption.equals(SyncOption.SERVICE)) {
            this.displaySelectSyncMode();
        } else if (selectedOption.equals(SyncOption.ACCOUNT) || selectedOption.equals(SyncOption.COMPUTER)) {
            // The mode was fixed when this listener was built, so a mode changed later is seen
            // only by a new listener. A mode with no branch here does nothing.
            if (syncModeType == SyncModeType.CodebookCloud) {
                this.handleCodebookCloudAccountRequest();
            } else if (syncModeType == SyncModeType.CloudConnect) {
                this.handleSyncCloudConnectAccountRequest();
            } else if (syncModeType == SyncModeType.Dropbox) {
                this.handleSyncDropboxAccountRequest();
            } else if (syncModeType == SyncModeType.WIFI) {
                this.handleSyncWifiRequest();
            } else if(syncModeType == SyncModeType.GoogleDrive) {
                this.handleSyncGoogleDriveRequest();
            }
        }
    }

    /**
     * This is a helper method which creates the Dropbox disconnect prompt
     *
     * @param username the String dropbox username to be passed to the prompt to display
     */
    public void promptToDisconnectDropboxAuthentication(String username) {
        AlertDialogFragment.newInstance(fragment,
                (builder) -> configureDropboxDisconnectDialog(username, builder)
        ).show();
    }
}
