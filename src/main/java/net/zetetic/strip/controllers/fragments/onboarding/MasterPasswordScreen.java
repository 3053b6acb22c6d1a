/*
 * Collects and confirms the master password during onboarding. Submit dismisses the keyboard and,
 * when biometrics are supported on API 23 or later, offers biometric enrollment; every outcome of
 * that prompt leads to setMasterPassword. setMasterPassword validates the form, shows progress,
 * then on the disk-IO executor stores the password. If SetupWizardService flags say so, it also
 * generates a sync key and saves cloud credentials. It then returns to the UI thread to push
 * SetupStatisticsScreen or show an error. The submit handler relies on application and
 * biometricSetupService, which onCreateView sets.
 */
package net.zetetic.strip.controllers.fragments.onboarding;

import org.greenrobot.eventbus.EventBus;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.Arrays;
import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.core.ApplicationContext;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.RandomSource;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.repositories.ZeteticSyncRepository;
import net.zetetic.strip.security.BiometricSetupService;
import net.zetetic.strip.security.BiometricSetupServiceImpl;
import net.zetetic.strip.services.AuthenticationService;
import net.zetetic.strip.services.DefaultAuthenticationService;
import net.zetetic.strip.services.SetupWizardService;
import net.zetetic.strip.services.sync.codebookcloud.events.StewardStartServiceEvent;
import net.zetetic.strip.views.listeners.ToggleMaskKeyboardListener;
import timber.log.Timber;

public class MasterPasswordScreen extends OnboardingScreen {

    /**
     * Vibration length in milliseconds passed to Vibrator.vibrate on submit.
     */
    private final static int SHORT_FEEDBACK_PERIOD = 50;
    private ZeteticSyncRepository syncKeyRepository;
    private EditText passwordText;
    private EditText confirmationText;
    private Button submitButton;
    private TextView errorText;
    private ProgressBar progressBar;
    private ApplicationContext application;
    private BiometricSetupService biometricSetupService;
    /**
     * Replaced by DefaultAuthenticationService in configureInterface, so an injected service only
     * sticks if it is set after that call.
     */
    private AuthenticationService authenticationService;
    private RandomSource randomSource;

    private void endFeedback() {
        this.submitButton.setEnabled(true);
        this.progressBar.setVisibility(View.GONE);
    }

    /**
     * Both fields are trimmed before comparing, so "abc " and "abc" match. An empty password gets
     * its own message; an empty or different confirmation gets the mismatch message.
     */
    private boolean formIsValid() {
        String password = this.passwordText.getText().toString().trim();
        if (StringHelper.isNullOrEmpty(password)) {
            this.errorText.setText(R.string.master_password_empty_error);
            this.errorText.setVisibility(View.VISIBLE);
            return false;
        }

        String confirmation = this.confirmationText.getText().toString().trim();
        if (StringHelper.isNullOrEmpty(confirmation) || !password.equals(confirmation)) {
            this.errorText.setText(R.string.master_password_mismatch_error);
            this.errorText.setVisibility(View.VISIBLE);
            return false;
        }

        return true;
    }

    private void sendHapticFeedback() {
        Vibrator v = (Vibrator) CodebookApplication.getInstance().getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(SHORT_FEEDBACK_PERIOD);
    }

    private void setBiometricSetupService(BiometricSetupService biometricSetupService) {
        this.biometricSetupService = biometricSetupService;
    }

    /**
     * The form is checked again here because this method is also reached through the biometric
     * callbacks. Any earlier error is hidden first.
     */
    private void setMasterPassword(final String password) {
        errorText.setVisibility(View.GONE);
        if (!formIsValid()) {
            Timber.tag(TAG).i("Master Password submission is invalid");
            return;
        }
        Timber.tag(TAG).i("Attempting to set the Master Password");
        startFeedback();
        // Password storage, sync key generation and credential saving all run on the disk-IO
        // executor; only the final view updates return to the UI thread.
        CodebookApplication.getInstance().getApplicationExecutors().diskIO().execute(() -> {
            boolean success = this.authenticationService.setPassword(password);
            // A sync key is generated only after the password was stored. Clearing needsSyncKey
            // stops a repeated submit from generating another key.
            if (success && SetupWizardService.getInstance().needsSyncKey) {
                Timber.tag(TAG).i("Creating a new Sync Key...");
                CodebookApplication.getInstance().getCloudAccountService().generateSyncKey();
                queueEvent("ActionSyncKeyGenerated");
                Timber.tag(TAG).i("New Sync Key generated");
                SetupWizardService.getInstance().needsSyncKey = false;
                SetupWizardService.getInstance().syncKeyGenerated = true;
            }

            // When Codebook Cloud was not skipped, the credentials gathered earlier in setup are
            // saved and the sync service is started through the event bus.
            if(success && !SetupWizardService.getInstance().skippedCodebookCloud){
                CodebookApplication.getInstance().getCloudAccountService().saveCredentialsToEntry(SetupWizardService.getInstance().codebookCloudEmail, SetupWizardService.getInstance().codebookCloudPassword);
                EventBus.getDefault().post(new StewardStartServiceEvent());
            }

            runOnUiThread(() -> {
                endFeedback();
                if (success) {
                    Timber.tag(TAG).i("The Master Password has been set");
                    // Clearing the fields keeps the password text out of the views once it has
                    // been set.
                    this.passwordText.getText().clear();
                    this.confirmationText.getText().clear();
                    pushFragment(new SetupStatisticsScreen());
                } else {
                    Timber.tag(TAG).e("An unknown error occurred while setting the Master Password!");
                    this.errorText.setText(R.string.onboarding_generic_error);
                    this.errorText.setVisibility(View.VISIBLE);
                }
            });
        });
    }

    /**
     * Disabling submit blocks a second submission until endFeedback runs on the UI thread.
     */
    private void startFeedback() {
        this.submitButton.setEnabled(false);
        this.progressBar.setVisibility(View.VISIBLE);
        sendHapticFeedback();
    }

    @Override
    public void configureInterface() {
        setTitle(R.string.onboarding_title_screen_setup_master);

        this.passwordText = findViewById(R.id.master_password_field);
        this.confirmationText = findViewById(R.id.master_confirm_password_field);
        AppCompatImageView maskToggle = findViewById(R.id.master_mask_input_toggle);
        this.submitButton = findViewById(R.id.master_password_submit);
        this.errorText = findViewById(R.id.master_password_error);
        (this.errorText).setVisibility(View.GONE);
        this.progressBar = findViewById(R.id.master_password_progress);
        this.progressBar.setVisibility(View.GONE);

        List<EditText> fields = Arrays.asList(passwordText, confirmationText);
        maskToggle.setOnClickListener(new ToggleMaskKeyboardListener(fields, maskToggle));
        this.submitButton.setOnClickListener((view) -> {
            String password = this.passwordText.getText().toString().trim();
            Activity activity = this.getActivity();
            if (activity != null) {
                this.application.dismissKeyboard(activity.getCurrentFocus());
            }
            // Biometric enrollment is offered only for a valid form, when the service reports
            // support and the device runs API 23 or later. Otherwise setMasterPassword runs
            // directly and reports any form error. All three prompt callbacks continue to
            // setMasterPassword with the same trimmed password.
            if (formIsValid() && this.biometricSetupService.supportsBiometricAuthentication() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.biometricSetupService.promptUserToEnableBiometricAuthentication(password, (Void) ->
                        setMasterPassword(password), (Void) ->
                        setMasterPassword(password), (Void) ->
                        setMasterPassword(password));
            } else {
                setMasterPassword(password);
            }
        });

        this.authenticationService = new DefaultAuthenticationService();

        CodebookApplication.getInstance().setKeyboardFocus(this.passwordText);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(false);

        this.application = CodebookApplication.getInstance();
        // getActivity must be non-null here; the biometric service gets the application, the
        // activity's application context and the activity itself.
        this.setBiometricSetupService(new BiometricSetupServiceImpl(CodebookApplication.getInstance(), this.getActivity().getApplicationContext(), this.getActivity()));
        View view = inflater.inflate(R.layout.fragment_master_password, container, false);
        return view;
    }

    public void setAuthenticationService(AuthenticationService authenticationService) {
        this.authenticationService = authenticationService;
    }
}
