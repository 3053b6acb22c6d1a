/*
 * Shows the closing summary of cloud sync setup and sends the user onward. configureInterface
 * reads shared state from SetupWizardService (whether setup is in progress and whether a sync key
 * was generated during it), together with the app's sync key and the cloud client's sign-in state.
 * It fills in or hides each status row from these values. The continue button calls moveAlong. If
 * a setup is in progress, moveAlong clears the wizard flag and opens CategoriesActivity; otherwise
 * it pops back to the root screen.
 */
package net.zetetic.strip.controllers.fragments.onboarding;

import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.CategoriesActivity;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.SyncKey;
import net.zetetic.strip.services.SetupWizardService;
import net.zetetic.strip.services.sync.codebookcloud.CodebookCloudAccountService;
import net.zetetic.strip.services.sync.codebookcloud.models.SubscriptionStatus;
import timber.log.Timber;

public class AccountReadyScreen extends OnboardingScreen {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container; the fragment host does the
        // attaching.
        return inflater.inflate(R.layout.fragment_account_ready, container, false);
    }

    @Override
    public void configureInterface() {
        setTitle(R.string.cloud_sync_title);
        TextView headingText = findViewById(R.id.account_ready_heading);
        TextView subheadingText = findViewById(R.id.account_ready_subheading);
        TextView billingStatusText = findViewById(R.id.billing_status_text);
        TextView getStartedStatusText = findViewById(R.id.get_started_status_text);
        TextView syncStatusText = findViewById(R.id.sync_status_text);
        TextView learnMoreStatusText = findViewById(R.id.learn_more_status_text);
        ImageView billingStatusImage = findViewById(R.id.billing_status_image);
        ImageView startedStatusImage = findViewById(R.id.get_started_status_image);
        ImageView syncStatusImage = findViewById(R.id.sync_status_image);
        ImageView learnMoreImage = findViewById(R.id.learn_more_status_image);
        Button continueButton = findViewById(R.id.account_ready_continue_button);
        continueButton.setOnClickListener(view -> moveAlong());
        ImageView logo = findViewById(R.id.account_ready_logo);
        // The logo's drawable is cast straight to Animatable, so the layout must give this image
        // an animatable drawable or the cast throws ClassCastException.
        Animatable animatedLogo = (Animatable) logo.getDrawable();
        animatedLogo.start();

        SetupWizardService setupWizardService = SetupWizardService.getInstance();
        boolean setupInProgress = setupWizardService.setupInProgress;

        SyncKey syncKey = CodebookApplication.getInstance().getSyncKey();
        boolean syncKeyPresent = syncKey != null;
        boolean syncKeyGenerated = setupWizardService.syncKeyGenerated;
        // A sync key is present that was not generated during this setup
        boolean existingSyncKey = syncKeyPresent && !syncKeyGenerated;

        boolean cloudClientAuthenticated = CodebookApplication.getInstance().getCodebookCloudClient().isAuthenticated();
        String subscriptionStatusDescription = "";

        // The subscription status is looked up only when signed in. A null cached status falls
        // back to noSubscription, so getDisplayStatusDescription always has an object to read.
        if (cloudClientAuthenticated) {
            CodebookCloudAccountService cloudAccountService = CodebookApplication.getInstance().getCloudAccountService();
            SubscriptionStatus status = cloudAccountService.getSubscriptionStatus();
            if (status == null) {
                status = SubscriptionStatus.noSubscription();
            }
            subscriptionStatusDescription = status.getDisplayStatusDescription();
        }

        // When signed out, the subheading is removed from the layout with GONE rather than left as
        // empty text.
        if (cloudClientAuthenticated) {
            headingText.setText(R.string.account_ready_heading_signed_in);
            subheadingText.setText(R.string.account_ready_subheading_signed_in);
        } else {
            headingText.setText(R.string.account_ready_heading_signed_out);
            subheadingText.setVisibility(View.GONE);
        }

        // The billing row only makes sense for a signed-in account; when signed out, both its icon
        // and its text are hidden.
        if (cloudClientAuthenticated) {
            billingStatusText.setText(subscriptionStatusDescription);
        } else {
            billingStatusImage.setVisibility(View.GONE);
            billingStatusText.setVisibility(View.GONE);
        }

        // During setup this row says whether the key was created or imported; for example,
        // setupInProgress true and syncKeyGenerated false selects the imported text. Outside a
        // setup run, both the row's text and its icon are hidden.
        if (setupInProgress) {
            if (syncKeyGenerated) {
                getStartedStatusText.setText(R.string.account_ready_sync_key_created);
            } else {
                getStartedStatusText.setText(R.string.account_ready_sync_key_imported);
            }
        } else {
            getStartedStatusText.setVisibility(View.GONE);
            startedStatusImage.setVisibility(View.GONE);
        }

        // The sync status row is shown in every case, unlike the other rows.
        syncStatusText.setText(R.string.account_ready_sync_status);
        syncStatusImage.setVisibility(View.VISIBLE);

        // The note appears only during setup when the key predates it. For example, a key is
        // present and syncKeyGenerated is false, so existingSyncKey is true.
        if (setupInProgress && existingSyncKey) {
            learnMoreStatusText.setText(R.string.account_ready_existing_sync_key);
        } else {
            learnMoreStatusText.setVisibility(View.GONE);
            learnMoreImage.setVisibility(View.GONE);
        }
    }

    /**
     * The flag is read at click time, not captured in configureInterface, so it reflects the
     * wizard state when the button is pressed.
     */
    private void moveAlong() {
        SetupWizardService setupWizardService = SetupWizardService.getInstance();
        if (setupWizardService.setupInProgress) {
            // The flag is cleared before the main activity launches, so any later visit to this
            // screen takes the popToRoot path.
            setupWizardService.setupInProgress = false;
            displayMain();
        } else {
            popToRoot();
        }
    }

    /**
     * Starts CategoriesActivity with a plain intent and no flags, so the current activity stays on
     * the back stack beneath it.
     */
    private void displayMain() {
        Timber.tag(TAG).i("Dismissing Codebook Cloud account setup UI");
        Intent categoriesIntent = new Intent(getActivity(), CategoriesActivity.class);
        startActivity(categoriesIntent);
    }
}
