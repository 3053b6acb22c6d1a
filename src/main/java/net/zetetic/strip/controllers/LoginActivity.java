package net.zetetic.strip.controllers;

import intents.NewIntentHandler;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import net.zetetic.strip.R;
import net.zetetic.strip.models.VisualPreference;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.services.BiometryReminderService;
import net.zetetic.strip.services.ServiceLocator;
import net.zetetic.strip.views.listeners.LoginRequestListener;

/**
 * The launcher: the master password screen. Before setup completes it asks for a new password,
 * entered twice; afterwards it unlocks the database. The login button and the Enter key of the
 * password field both go to the shared LoginRequestListener, which reads this activity's intent
 * (the autofill extras, Intent.EXTRA_INTENT and the data) to decide where to go after login.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and blanks the recents thumbnail, as on the other screens.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_login);

        final ServiceLocator serviceLocator = ServiceLocator.getInstance();
        final LoginRequestListener loginRequestListener = serviceLocator.getLoginRequestListener();
        loginRequestListener.setActivity(this);

        final TextView instructions = (TextView) findViewById(R.id.instructions);
        final EditText password = (EditText) findViewById(R.id.password);
        final ImageButton loginButton = (ImageButton) findViewById(R.id.login_btn);
        // The numeric keypad chosen in the preferences (offered for an all-digit password).
        VisualPreference<Boolean> numericKeypad = new LocalSettingsRepository().getPreferenceBoolean(VisualPreference.Sections.Login,
                "Login", VisualPreference.Titles.UseNumericKeypad, "use-numeric-keypad-key").getValue();
        if (numericKeypad.Value) {
            password.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        }

        // The listener changes the instructions itself for the confirmation and retry steps.
        if (serviceLocator.getApplicationService().isSetupComplete()) {
            instructions.setText(R.string.enter_password);
        }
        else {
            instructions.setText(R.string.enter_new_password_title);
            // Before setup the setup wizard is offered beside the new password: its routes set the
            // master password or import a sync key before any database exists.
            final Button setupWizardButton = (Button) findViewById(R.id.setup_wizard_button);
            setupWizardButton.setVisibility(View.VISIBLE);
            setupWizardButton.setOnClickListener(v -> startActivity(new Intent(this, SetupWizardActivity.class)));
        }

        loginButton.setOnClickListener(loginRequestListener);
        password.setOnKeyListener(loginRequestListener);
        // A sign-in link (codebook://magic-link?token=…) is kept until the login goes to the sync screen.
        NewIntentHandler.handle(getIntent());

        // With biometric login on, the prompt is offered at once; after the reminder date the
        // password is typed (a wrong one then offers the prompt).
        LocalSettingsRepository settings = new LocalSettingsRepository();
        VisualPreference<Boolean> biometricLogin = settings.getPreferenceBoolean("TouchID", "TouchID",
                VisualPreference.Titles.EnableBiometricAuthentication, "Enable fingerprint authentication").getValue();
        if (serviceLocator.getApplicationService().isSetupComplete() && biometricLogin.Value && !settings.getErrorLockOut()
                && !BiometryReminderService.getInstance().isReminderDatePassed()) {
            loginRequestListener.startBiometricAuthentication();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The listener reads getIntent(), so a later request (an autofill login) replaces the first.
        setIntent(intent);
        NewIntentHandler.handle(intent);
    }
}
