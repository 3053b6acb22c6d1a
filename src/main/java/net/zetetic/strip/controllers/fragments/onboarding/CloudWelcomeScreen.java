package net.zetetic.strip.controllers.fragments.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import net.zetetic.strip.R;
import net.zetetic.strip.services.SetupWizardService;

import timber.log.Timber;

/**
 * Root of the setup wizard. While it shows, setup is in progress, and each button starts one of
 * the wizard's routes: create a cloud account, sign in, import a sync key by QR code, or set up
 * later with only a master password.
 */
public class CloudWelcomeScreen extends OnboardingScreen {

    @Override
    public void configureInterface() {
        setTitle(R.string.cloud_welcome_title);
        // Set on every return to the root, so each route's screens take their "during setup"
        // branches.
        SetupWizardService.getInstance().setupInProgress = true;

        Button createAccountButton = findViewById(R.id.cloudWelcomeCreateAccountButton);
        Button signInButton = findViewById(R.id.cloudWelcomeSignInButton);
        Button importButton = findViewById(R.id.cloudWelcomeImportButton);
        Button setupLaterButton = findViewById(R.id.cloudWelcomeSetupLaterButton);

        createAccountButton.setOnClickListener(v -> createAccount());
        signInButton.setOnClickListener(v -> pushFragment(new CloudSignInScreen()));
        importButton.setOnClickListener(v -> pushFragment(new ScanQRCodeForSyncKeyScreen()));
        setupLaterButton.setOnClickListener(v -> setupLater());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root has nothing to dismiss to; set up later is its way out of the cloud steps.
        setHasOptionsMenu(false);
        return inflater.inflate(R.layout.screen_cloud_welcome, container, false);
    }

    /**
     * Undoes an earlier set up later, so the master password step generates a sync key and saves
     * the new account's credentials.
     */
    private void createAccount() {
        SetupWizardService setupWizard = SetupWizardService.getInstance();
        setupWizard.skippedCodebookCloud = false;
        setupWizard.needsSyncKey = true;
        pushFragment(new CloudCreateAccountScreen());
    }

    /**
     * As the create account screen's set up later: no cloud account and no sync key, only the
     * master password.
     */
    private void setupLater() {
        Timber.tag(TAG).i("Setup Wizard moving on to the Master Password setup");
        SetupWizardService setupWizard = SetupWizardService.getInstance();
        setupWizard.skippedCodebookCloud = true;
        setupWizard.needsSyncKey = false;
        pushFragment(new MasterPasswordScreen());
    }
}
