/*
 * Asks during onboarding whether usage statistics may be collected, and stores the switch value
 * when the user continues. Where the flow goes next depends on the setup wizard's
 * skippedCodebookCloud flag. If cloud setup was skipped, setup is marked finished and the
 * categories activity replaces the whole task. Otherwise the account-ready screen is pushed. A
 * second button opens the privacy policy page in an in-app web screen.
 */
package net.zetetic.strip.controllers.fragments.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.SwitchCompat;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.CategoriesActivity;
import net.zetetic.strip.controllers.fragments.InAppWebScreen;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.services.SetupWizardService;

import timber.log.Timber;

public class SetupStatisticsScreen extends OnboardingScreen {
    private SwitchCompat enabledSwitch;

    final LocalSettingsRepository localSettingsRepository;

    public SetupStatisticsScreen() {
        this(new LocalSettingsRepository());
    }

    /**
     * Takes the settings repository as an argument so another repository can be supplied; the
     * no-argument constructor uses a new default one.
     */
    public SetupStatisticsScreen(LocalSettingsRepository localSettingsRepository) {
        this.localSettingsRepository = localSettingsRepository;
    }

    @Override
    public void configureInterface() {
        setTitle(R.string.SETUP_STATS_TITLE);
        enabledSwitch = findViewById(R.id.setup_stats_switch);
        Button continueButton = findViewById(R.id.continue_setup_button);
        continueButton.setOnClickListener(v -> updateSettingsAndProceed());

        Button learnMoreButton = findViewById(R.id.learn_more_button);
        learnMoreButton.setOnClickListener(v -> showLearnMore());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.setup_stats_view, container, false);
    }

    /**
     * The switch value is saved before navigating, so the choice is stored on either path.
     */
    protected void updateSettingsAndProceed() {
        localSettingsRepository.setAllowStatisticsCollection(enabledSwitch.isChecked());
        if(SetupWizardService.getInstance().skippedCodebookCloud) {
            SetupWizardService.getInstance().setupInProgress = false;
            displayMain();
        } else {
            pushFragment(new AccountReadyScreen());
        }
    }

    protected void showLearnMore() {
        pushFragment(InAppWebScreen.newInstance(getString(R.string.SETUP_STATS_PRIVACY_POLICY_URL)));
    }

    protected void displayMain() {
        Timber.tag(TAG).i("Dismissing Codebook Cloud account setup UI");
        Intent activityIntent = new Intent(CodebookApplication.getInstance(), CategoriesActivity.class);
        // Clearing the task drops the onboarding screens, so Back from the categories screen
        // cannot return to setup.
        int intentFlags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        activityIntent.addFlags(intentFlags);
        CodebookApplication.getInstance().trackLaunchedActivity(CategoriesActivity.class);
        startActivity(activityIntent);
    }
}
