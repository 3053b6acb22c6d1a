/*
 * Adapts CodebookCloudClient to the RemoteAuthenticator interface used by sync. Authentication
 * state comes straight from the client. Unlinking is handed to the application's account service
 * signOut. beginAuthentication and onActivityResult only log and take no action.
 * validateExistingAuthentication refreshes the user and subscription off the calling thread.
 */
package net.zetetic.strip.services.sync.codebookcloud;

import android.content.Intent;

import androidx.annotation.Nullable;

import net.zetetic.strip.R;
import net.zetetic.strip.core.Result;
import net.zetetic.strip.core.ResultStatus;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.services.sync.RemoteAuthenticator;
import net.zetetic.strip.services.sync.codebookcloud.models.CodebookCloudUser;

import timber.log.Timber;

/**
 * Authenticator for Codebook Cloud sync.
 */
public class CodebookCloudRemoteAuthenticator implements RemoteAuthenticator {
    private final CodebookApplication application;
    private final CodebookCloudClient client;
    private final String TAG = getClass().getSimpleName();

    public CodebookCloudRemoteAuthenticator(
            CodebookApplication application, CodebookCloudClient client) {
        this.application = application;
        this.client = client;
    }

    @Override
    public void beginAuthentication() {
        Timber.tag(TAG)
                .d("Entered beginAuthentication");
    }

    @Override
    public String getName() {
        Timber.tag(TAG)
                .d("Entered getName");
        // The display name comes from a string resource, not from the server.
        return application.getString(R.string.sync_provider_codebook_cloud_description);
    }

    /**
     * Returns the email of the client's user, or null when getUser fails.
     */
    public String getUsername() {
        String email = null;
        Result<CodebookCloudUser> result = client.getUser();
        if (result.getStatus() == ResultStatus.Success) {
            email = result.getValue().getEmail();
        }
        return email;
    }

    @Override
    public boolean isAuthenticated() {
        Timber.tag(TAG)
                .d("Entered isAuthenticated");
        // Answers from the client's state alone, with no network round trip in this class.
        return client.isAuthenticated();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        Timber.tag(TAG)
                .d("Entered onActivityResult");
    }

    @Override
    public void unlink()  {
        Timber.tag(TAG)
                .d("Entered unlink");
        // Goes through signOut, which stops sync, unlinks the client and resets the subscription
        // status.
        application.getCloudAccountService().signOut();
    }

    @Override
    public void validateExistingAuthentication() {
        Timber.tag(TAG)
                .d("Entered validateExistingAuthentication");
        // Queued on the network IO executor, so this returns at once. An unauthenticated client
        // makes the task a no-op. Otherwise the user is refreshed before the subscription.
        application.getApplicationExecutors().networkIO().execute(() -> {
            if (client.isAuthenticated()) {
                client.refreshUser();
                application.getCloudAccountService().refreshSubscription();
            }
        });
    }
}
