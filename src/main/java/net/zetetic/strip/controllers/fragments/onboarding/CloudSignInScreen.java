/*
 * Signs the user in to the cloud account with an email and password, and links to account creation
 * and to the emailed-link sign-in. Both the sign-in button and the Enter key on the password field
 * call signIn. It validates the fields, runs loginWithCredentials on the network executor and
 * returns to the UI thread either to show the error or to move on. After success the next screen
 * depends on the setup wizard's setupInProgress flag. The email field is prefilled from the
 * client's cached user when there is one.
 */
package net.zetetic.strip.controllers.fragments.onboarding;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import net.zetetic.strip.R;
import net.zetetic.strip.core.Result;
import net.zetetic.strip.core.ResultStatus;
import net.zetetic.strip.helpers.ActivityExtensions;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.services.SetupWizardService;
import net.zetetic.strip.services.sync.codebookcloud.models.CodebookCloudUser;
import net.zetetic.strip.views.listeners.ToggleMaskKeyboardListener;

import timber.log.Timber;

public class CloudSignInScreen extends OnboardingScreen
{
    private TextView errorText;
    private EditText emailText;
    private EditText passwordText;
    private AppCompatImageView maskImage;
    private ProgressBar progressBar;
    private Button signInButton;
    private Button createButton;
    private Button magicLinkButton;
    /**
     * Only the sign-in button is disabled, so the create and link buttons stay usable while a
     * login is running.
     */
    private void beginFeedback()
    {
        signInButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void endFeedback()
    {
        progressBar.setVisibility(View.GONE);
        signInButton.setEnabled(true);
    }

    /**
     * Checks the trimmed email first, then the password, and shows the message for the first empty
     * one only; a value of only spaces counts as empty. When both pass, any earlier error is
     * hidden.
     */
    private boolean isValid() {
         if(emailText.getText().toString().trim().isEmpty()) {
             errorText.setText(R.string.email_required);
             errorText.setVisibility(View.VISIBLE);
             return false;
         }
         if(passwordText.getText().toString().trim().isEmpty()) {
             errorText.setText(R.string.password_required);
             errorText.setVisibility(View.VISIBLE);
             return false;
         }
         errorText.setVisibility(View.GONE);
        return true;
    }

    private void showCreateAccount() {
        pushFragment(new CloudCreateAccountScreen());
    }
    private void showMagicLink() {
        pushFragment(new CloudMagicLinkScreen());
    }

    private void signIn() {
        // Validation failures return before the keyboard is dismissed or the spinner shown, so the
        // user sees the error right away.
        if(!isValid()) {
            return;
        }
        ActivityExtensions.dismissKeyboard(requireActivity());
        // Both values are trimmed before they are sent, so " secret " in the password field is
        // sent as "secret".
        String email = emailText.getText().toString().trim();
        String password = passwordText.getText().toString().trim();

        // The log line records only the attempt, not the email or the password.
        Timber.tag(TAG).i("Attempting Codebook Cloud login");
        beginFeedback();
        CodebookApplication.getInstance().getApplicationExecutors().networkIO().execute(()->{
            Result<Boolean> result = CodebookApplication.getInstance().getCloudAccountService().loginWithCredentials(email, password);
            this.runOnUiThread(()-> {
                endFeedback();
                if(result.getStatus() == ResultStatus.Success) {
                    // The password is cleared only after success; on failure it stays so the user
                    // can correct it.
                    passwordText.getText().clear();
                    // During setup the master password comes next, as on the wizard's other routes.
                    pushFragment(SetupWizardService.getInstance().setupInProgress ? new MasterPasswordScreen() : new AccountReadyScreen());
                } else {
                    errorText.setText(result.getError().toString());
                    errorText.setVisibility(View.VISIBLE);
                }
            });

        });
    }

    @Override
    public void configureInterface() {
        setTitle(R.string.title_cloudsetup);
        emailText = (EditText)findViewById(R.id.lbEmail);
        passwordText = (EditText)findViewById(R.id.lbPassword);
        maskImage = (AppCompatImageView)findViewById(R.id.cMaskImage);
        progressBar = (ProgressBar)findViewById(R.id.lbProgressBar);
        errorText = (TextView)findViewById(R.id.lbErrorText);
        signInButton = (Button)findViewById(R.id.lbSignInButton);
        createButton = (Button)findViewById(R.id.lbCreateButton);
        magicLinkButton = (Button)findViewById(R.id.lbMagicLinkButton);

        progressBar.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        // Tapping the mask image toggles whether the password field shows its text.
        maskImage.setOnClickListener(new ToggleMaskKeyboardListener(passwordText, maskImage));
        signInButton.setOnClickListener(l -> {
            signIn();
        });

        createButton.setOnClickListener(l -> {
           showCreateAccount();
        });

        magicLinkButton.setOnClickListener(l -> {
            showMagicLink();
        });
        // Enter triggers signIn only on key-down and consumes that event. Key-up and every other
        // key return false, so the field handles them as usual.
        passwordText.setOnKeyListener((v1, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        signIn();
                        return true;
                }
            }
            return false;
        });

        CodebookCloudUser user = CodebookApplication.getInstance().getCodebookCloudClient().getCachedUser();
        if(user != null) {
            emailText.setText(user.getEmail());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login, container, false);
        return v;
    }
}
