/*
 * Shows the signed-in cloud account's email and subscription status, and offers refresh, sign-out,
 * account management, data or account deletion, and the privacy policy through the options menu
 * and buttons. configureInterface binds the views and fills them once; updateSubscriptionUI then
 * reads the status from the account service and the cached user from the client. Refresh and
 * sign-out run their blocking calls on the networkIO executor while the progress bar is visible,
 * then return to the UI thread to hide it and either redraw or leave the screen. The view fields
 * are set in configureInterface, so the feedback and update methods rely on it having run first.
 */
package net.zetetic.strip.controllers.fragments.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.fragments.InAppWebScreen;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.SubscriptionButtonHelper;
import net.zetetic.strip.services.sync.codebookcloud.CodebookCloudAccountService;
import net.zetetic.strip.services.sync.codebookcloud.CodebookCloudClient;
import net.zetetic.strip.services.sync.codebookcloud.models.CodebookCloudUser;
import net.zetetic.strip.services.sync.codebookcloud.models.SubscriptionStatus;
import net.zetetic.strip.views.AlertDialogFragment;
import timber.log.Timber;

public class CloudAccountDetailsScreen extends OnboardingScreen {

    /**
     * Both collaborators are taken from the application singleton when this screen object is
     * constructed, not when its views are created.
     */
    private final CodebookCloudAccountService accountService = CodebookApplication.getInstance().getCloudAccountService();
    private final CodebookCloudClient client = CodebookApplication.getInstance().getCodebookCloudClient();

    /**
     * These view and helper fields stay null until configureInterface assigns them.
     */
    private SubscriptionButtonHelper buttonHelper;
    private Button deleteAccountButton;
    private TextView deleteAccountInfoText;
    private ProgressBar progressBar;
    private TextView subscriptionDetailsText;
    private TextView subscriptionStatusText;

    /**
     * Only the spinner is toggled here; no button is disabled while a request is running.
     */
    private void beginFeedback() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void deleteAccount() {
        InAppWebScreen screen = InAppWebScreen.newInstance(this.client.getDeleteAccountUrl());
        this.pushFragment(screen);
    }

    private void deleteData() {
        InAppWebScreen screen = InAppWebScreen.newInstance(this.client.getDeleteDataUrl());
        this.pushFragment(screen);
    }

    private void endFeedback() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Sign-out only happens from the dialog's positive button, so a menu tap alone never unlinks
     * the account.
     */
    private void promptToSignOut() {
        // Prompt for unlinking Codebook Cloud
        AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(this, builder -> {
            builder.setTitle(R.string.title_codebook_cloud);
            CodebookCloudUser user = this.client.getCachedUser();
            // With no cached user, the message falls back to the "unknown" label instead of
            // failing on a null email.
            String emailAddress = user != null ? user.getEmail() : getString(R.string.label_unknown);
            String message = String.format(getString(R.string.message_cloud_sign_out), emailAddress);
            builder.setMessage(message);
            builder.setIcon(R.drawable.icon_cloud_user);
            builder.setNegativeButton(getString(R.string.label_cancel), null);
            builder.setPositiveButton(getString(R.string.action_sign_out), (dialog, which) -> {
                Timber.tag(TAG).i("Attempting to unlink Codebook Cloud...");
                dialog.dismiss();
                signOut();
            });
        });
        dialogFragment.show();
    }

    private void manageAccount() {
        InAppWebScreen screen = InAppWebScreen.newInstance(this.client.getDashboardUrl());
        this.pushFragment(screen);
    }

    private void privacyPolicy() {
        InAppWebScreen screen = InAppWebScreen.newInstance("https://www.vendor.example/privacy/");
        this.pushFragment(screen);
    }

    /**
     * The sign-out call runs on the network executor to keep it off the main thread; afterwards
     * the spinner is hidden and this screen is popped on the UI thread, because views may only be
     * touched there.
     */
    private void signOut() {
        this.beginFeedback();
        CodebookApplication.getInstance().getApplicationExecutors().networkIO().execute(() -> {
           this.accountService.signOut();
           runOnUiThread(() -> {
               endFeedback();
               popFragment();
           });
        });
    }

    /**
     * Redraws status text and the subscribe/manage button from current service state. The
     * delete-account button and its note appear only when a cached user exists and is the account
     * owner; a null user hides both.
     */
    private void updateSubscriptionUI() {
        SubscriptionStatus status = this.accountService.getSubscriptionStatus();
        this.subscriptionStatusText.setText(status.getDisplayStatus());
        this.subscriptionDetailsText.setText(status.getDisplayStatusDescription());
        this.buttonHelper.updateState();
        CodebookCloudUser user = this.client.getCachedUser();
        if (user != null && user.isAccountOwner()) {
            this.deleteAccountButton.setVisibility(View.VISIBLE);
            this.deleteAccountInfoText.setVisibility(View.VISIBLE);
        } else {
            this.deleteAccountButton.setVisibility(View.GONE);
            this.deleteAccountInfoText.setVisibility(View.GONE);
        }
    }

    @Override
    public void configureInterface() {
        this.setTitle(R.string.title_codebook_cloud);
        TextView emailText = findViewById(R.id.textViewEmail);
        this.subscriptionStatusText = findViewById(R.id.textViewSubscriptionStatus);
        this.subscriptionDetailsText = findViewById(R.id.textViewSubscriptionDetails);
        this.progressBar = findViewById(R.id.progressBar);
        Button buttonManage = findViewById(R.id.buttonSubscribe);
        // No click listener is set on this button here; its state and behaviour are left to
        // SubscriptionButtonHelper.
        this.buttonHelper = new SubscriptionButtonHelper(this, buttonManage, this.client, this.accountService);
        Button buttonDeleteData = findViewById(R.id.buttonDeleteData);
        this.deleteAccountButton = findViewById(R.id.buttonDeleteAccount);
        this.deleteAccountInfoText = findViewById(R.id.textViewDeleteAccountInfo);
        Button buttonPrivacyPolicy = findViewById(R.id.buttonPrivacyPolicy);

        // Hide activity indicator
        this.endFeedback();

        // The email label falls back to the "unknown" string when no user has been cached yet.
        CodebookCloudUser user = this.client.getCachedUser();
        if (user != null) {
            emailText.setText(user.getEmail());
        } else {
            emailText.setText(R.string.label_unknown);
        }
        this.updateSubscriptionUI();

        buttonDeleteData.setOnClickListener(v -> this.deleteData());
        this.deleteAccountButton.setOnClickListener(v -> this.deleteAccount());
        buttonPrivacyPolicy.setOnClickListener(v -> this.privacyPolicy());

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.codebook_cloud_account_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.codebook_cloud_account, container, false);
    }

    /**
     * Returns true for the three handled menu items and false otherwise, so other handlers can
     * still process the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_refresh) {
            this.refreshSubscription();
            return true;
        }
        if (menuItem.getItemId() == R.id.action_sign_out) {
            this.promptToSignOut();
            return true;
        }

        if (menuItem.getItemId() == R.id.action_manage_account) {
            this.manageAccount();
            return true;
        }
        return false;
    }

    /**
     * Refreshes the user and then the subscription on the network thread. Both calls complete
     * before the UI-thread block redraws, so the owner check and the status text read the
     * refreshed data.
     */
    public void refreshSubscription() {
        this.beginFeedback();
        CodebookApplication.getInstance().getApplicationExecutors().networkIO().execute(() -> {
            this.client.refreshUser();
            this.accountService.refreshSubscription();
            runOnUiThread(() -> {
                this.endFeedback();
                this.updateSubscriptionUI();
            });
        });
    }
}
