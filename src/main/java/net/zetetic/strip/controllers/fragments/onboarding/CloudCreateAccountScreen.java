/*
 * Collects an email, first and last name, and a password, which can be typed or randomly
 * generated, plus acceptance of the terms, for creating a new cloud account. formIsValid checks
 * every field locally. requestCreateAccount then sends the trimmed values on the networkIO
 * executor and, on the UI thread, either pushes the subscription purchase screen or shows the
 * returned error. A pricing disclaimer is loaded in the background when the form is configured.
 * Whether the setup wizard is in progress decides which buttons and menu appear, and where "skip"
 * or "sign in" leads.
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
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.fragments.InAppWebScreen;
import net.zetetic.strip.core.ApplicationExecutors;
import net.zetetic.strip.core.Either;
import net.zetetic.strip.core.Result;
import net.zetetic.strip.core.ResultStatus;
import net.zetetic.strip.helpers.ActivityExtensions;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.PasswordFormatType;
import net.zetetic.strip.services.PasswordService;
import net.zetetic.strip.services.SetupWizardService;
import net.zetetic.strip.services.sync.codebookcloud.models.PricingDisclaimer;
import net.zetetic.strip.services.sync.codebookcloud.models.ProductListing;
import net.zetetic.strip.views.listeners.ToggleMaskKeyboardListener;
import timber.log.Timber;

public class CloudCreateAccountScreen extends OnboardingScreen {

    /**
     * Anchored pattern checked with matches(): a local part of letters, digits, _, -, + with
     * optional dot segments, an @, dotted domain labels, and a final label of at least two
     * letters.
     */
    private static final String emailRegexPattern = "^[_A-Za-z0-9-+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";
    private Button createButton;
    private EditText emailText;
    private TextView errorText;
    private EditText firstNameText;
    private SwitchCompat generateRandomSwitch;
    private EditText lastNameText;
    private AppCompatImageView maskImage;
    private EditText passwordText;
    private TextView pricingDisclaimerText;
    private ProgressBar progressBar;
    private ScrollView scrollView;
    private SwitchCompat termsOfServiceSwitch;

    /**
     * Counterpart of startRequestFeedback; it runs on both success and failure, so the create
     * button is always re-enabled after a request.
     */
    private void endRequestFeedback() {
        progressBar.setVisibility(View.GONE);
        createButton.setEnabled(true);
    }

    /**
     * Every check runs even after one fails, so all field errors are shown together. For example,
     * a blank email and a blank last name make both messages visible and the method returns false.
     * Errors for fields that now pass are hidden again.
     */
    private boolean formIsValid() {
        String email = emailText.getText().toString().trim();
        TextView emailErrorView = findViewById(R.id.textViewEmailError);
        boolean valid = true;

        // Blank is tested before the pattern so an empty field gets the "blank" message rather
        // than the "invalid" one.
        if (email.isBlank()) {
            valid = false;
            emailErrorView.setText(R.string.label_email_blank);
            emailErrorView.setVisibility(View.VISIBLE);
        } else if (!validateEmail(email)) {
            valid = false;
            emailErrorView.setText(R.string.label_email_invalid);
            emailErrorView.setVisibility(View.VISIBLE);
        } else {
            emailErrorView.setVisibility(View.GONE);
        }

        // Only blankness is checked for the password; no length or strength rule is applied here.
        TextView passwordErrorView = findViewById(R.id.textViewPasswordError);
        String password = passwordText.getText().toString().trim();
        if (password.isBlank()) {
            valid = false;
            passwordErrorView.setText(R.string.label_password_blank);
            passwordErrorView.setVisibility(View.VISIBLE);
        } else {
            passwordErrorView.setVisibility(View.GONE);
        }

        String firstName = firstNameText.getText().toString().trim();
        TextView firstNameErrorView = findViewById(R.id.textViewFirstNameError);
        if (firstName.isBlank()) {
            valid = false;
            firstNameErrorView.setText(R.string.label_first_name_blank);
            firstNameErrorView.setVisibility(View.VISIBLE);

        } else {
            firstNameErrorView.setVisibility(View.GONE);
        }

        String lastName = lastNameText.getText().toString().trim();
        TextView lastNameErrorView = findViewById(R.id.textViewLastNameError);
        if (lastName.isBlank()) {
            valid = false;
            lastNameErrorView.setText(R.string.label_last_name_blank);
            lastNameErrorView.setVisibility(View.VISIBLE);
        } else {
            lastNameErrorView.setVisibility(View.GONE);
        }

        // The terms error reuses the general errorText view rather than a field-specific one.
        if (!termsOfServiceSwitch.isChecked()) {
            errorText.setText(R.string.label_tos_must_be_accepted);
            errorText.setVisibility(View.VISIBLE);
            valid = false;
        } else {
            errorText.setVisibility(View.GONE);
        }

        return valid;
    }

    /**
     * errorText is hidden first so a stale server error disappears. formIsValid may show it again
     * for the terms check.
     */
    private void requestCreateAccount() {
        this.errorText.setVisibility(View.GONE);
        if (!this.formIsValid()) {
           return;
        }

        // Fields are read again after validation, with the same trimming, so the values sent are
        // the ones that were validated.
        ActivityExtensions.dismissKeyboard(requireActivity());
        Timber.tag(TAG).i("Making a create account request");
        this.startRequestFeedback();

        // Try to create the account
        String email = emailText.getText().toString().trim();
        String firstName = firstNameText.getText().toString().trim();
        String lastName = lastNameText.getText().toString().trim();
        String password = passwordText.getText().toString().trim();
        // createAccountWithDetails is a blocking call, so it runs on the network executor; the
        // result is handled on the UI thread.
        CodebookApplication.getInstance().getApplicationExecutors().networkIO().execute(() -> {
            Result result = CodebookApplication.getInstance().getCloudAccountService().createAccountWithDetails(email, password, firstName, lastName);
            runOnUiThread(() -> {
                this.endRequestFeedback();
                // On success, the purchase screen is flagged to offer "set up later" and to
                // announce that the account is ready.
                if (result.getStatus() == ResultStatus.Success) {
                    SubscriptionPurchaseScreen screen = new SubscriptionPurchaseScreen();
                    screen.setShowSetupLater(true);
                    screen.setShowAccountReady(true);
                    this.pushFragment(screen);
                } else {
                    // The server or client error is formatted into the localized error template.
                    errorText.setText(getString(R.string.fmt_cloud_access_error, result.getError()));
                    errorText.setVisibility(View.VISIBLE);
                }
            });
        });
    }

    /**
     * Fetches the public product list in the background and builds the disclaimer for the device's
     * default locale. Both outcomes are posted to the main executor because the TextView must be
     * changed on the main thread.
     */
    private void setPricingDisclaimer() {
        final ApplicationExecutors executors = CodebookApplication.getInstance().getApplicationExecutors();
        executors.networkIO().execute(() -> {
            Result<ProductListing> result = CodebookApplication.getInstance().getCodebookCloudClient().getPublicProducts();
            final PricingDisclaimer disclaimer = new PricingDisclaimer(CodebookApplication.getInstance());

            // On failure, an "unavailable" message is shown and the method returns early, so
            // getValue is never read from a failed result.
            if (result.getStatus() == ResultStatus.Failure) {
                executors.mainThread().execute(() -> pricingDisclaimerText.setText(R.string.disclaimer_unavailable));
                return;
            }

            final ProductListing products = result.getValue();
            final String text =  disclaimer.getDisclaimer(
                    Locale.getDefault(),
                    products.Products
            );
            executors.mainThread().execute(() -> pricingDisclaimerText.setText(text));
        });
    }

    /**
     * During the setup wizard, marks the shared wizard state as having skipped the cloud step and
     * needing no sync key, moves on to the master password screen, and queues an "AbortSyncSetup"
     * event tagged with step "account". Outside the wizard, it returns to the root screen.
     */
    private void setupLater() {
        Timber.tag(TAG).i("Skipping Codebook Cloud Create Account screen");
        final SetupWizardService setupWizard = SetupWizardService.getInstance();
        if (setupWizard.setupInProgress) {
            Timber.tag(TAG).i("Setup Wizard moving on to the Master Password setup");

            // Setup Wizard is in progress - queue the Master Password screen
            setupWizard.skippedCodebookCloud = true;
            setupWizard.needsSyncKey = false;
            MasterPasswordScreen nextScreen = new MasterPasswordScreen();
            this.pushFragment(nextScreen);

            // Log analytics that sync has been skipped or aborted
            HashMap<String, String> params = new HashMap<>();
            params.put("step", "account");
            CodebookApplication.getInstance().queueEvent("AbortSyncSetup", params);
        } else {
            this.popToRoot();
        }
    }

    /**
     * During the wizard, the sign-in screen is pushed forward; otherwise this screen is popped,
     * returning to the previous one.
     */
    private void signIn() {
        final SetupWizardService setupWizard = SetupWizardService.getInstance();
        if (setupWizard.setupInProgress) {
            CloudSignInScreen fragment = new CloudSignInScreen();
            this.pushFragment(fragment);
        } else {
            this.popFragment();
        }
    }

    /**
     * Disabling the create button prevents a second submission while a request is in flight.
     */
    private void startRequestFeedback() {
        createButton.setEnabled(false);
        errorText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps the password field in step with the generate switch, and clears any earlier password
     * error first.
     */
    private void updatePasswordTextForGenerateSwitch() {
        TextView passwordErrorView = findViewById(R.id.textViewPasswordError);
        passwordErrorView.setVisibility(View.GONE);

        // The keyboard is dismissed because the value is filled in by code, not typed.
        if (generateRandomSwitch.isChecked()) {
            CodebookApplication.getInstance().dismissKeyboard(passwordText);

            // Generate a random 20 character password
            PasswordService passwordService = new PasswordService(getContext());
            // Asks for a 20-character password of numbers, letters and symbols. If generation
            // fails, the error's text is shown under the field instead.
            Either<Error, String> password = passwordService.generatePassword(PasswordFormatType.numbersLettersMeta, 20, false);
            if (password.hasValue()) {
                passwordText.setText(password.getValue());
            } else {
                passwordErrorView.setText(password.getError().toString());
                passwordErrorView.setVisibility(View.VISIBLE);
            }
        } else {
            // Turning the switch off discards the generated value and gives the field keyboard
            // focus so the user can type their own.
            passwordText.getText().clear();
            CodebookApplication.getInstance().setKeyboardFocus(passwordText, requireActivity().getWindow());
        }
    }

    private boolean validateEmail(String email) {
        Pattern pattern = Pattern.compile(emailRegexPattern);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    @Override
    public void configureInterface() {
        this.setTitle(R.string.title_codebook_cloud);
        scrollView = findViewById(R.id.scrollViewContent);

        pricingDisclaimerText = findViewById(R.id.textViewDisclaimer);
        emailText = findViewById(R.id.editTextEmail);
        firstNameText = findViewById(R.id.editTextFirstName);
        lastNameText = findViewById(R.id.editTextLastName);
        passwordText = findViewById(R.id.editTextPassword);
        generateRandomSwitch = findViewById(R.id.switchGenerateRandom);
        createButton = findViewById(R.id.buttonCreate);
        progressBar = findViewById(R.id.progressBarCreateAccount);
        errorText = findViewById(R.id.textViewError);
        maskImage = findViewById(R.id.imageViewMask);

        // Started before any other setup; its result arrives later, asynchronously.
        this.setPricingDisclaimer();

        maskImage.setOnClickListener(new ToggleMaskKeyboardListener(passwordText, maskImage));

        // Prefill the email from the setup wizard if set
        SetupWizardService setupService = SetupWizardService.getInstance();
        // The email is prefilled only when the wizard is running and has an email stored.
        if (setupService.setupInProgress) {
            if (setupService.codebookCloudEmail != null) {
                this.emailText.setText(setupService.codebookCloudEmail);
            }
        }

        // Scrolls the form so the newly focused field's top offset within its parent is brought
        // into view; losing focus does nothing.
        View.OnFocusChangeListener listener = (v, hasFocus) -> {
            if (hasFocus) {
                scrollView.smoothScrollTo(0, v.getTop());
            }
        };
        emailText.setOnFocusChangeListener(listener);
        firstNameText.setOnFocusChangeListener(listener);
        lastNameText.setOnFocusChangeListener(listener);
        passwordText.setOnFocusChangeListener(listener);

        // Runs once at setup so the password field matches the switch's initial state: generated
        // if checked, otherwise cleared and focused.
        this.updatePasswordTextForGenerateSwitch();

        // Listener to generate a random password based on any switch changes
        generateRandomSwitch.setOnClickListener(v -> updatePasswordTextForGenerateSwitch());

        // Handler to create the account with the specified details
        createButton.setOnClickListener(v -> requestCreateAccount());

        Button buttonTOS = findViewById(R.id.buttonTOS);
        buttonTOS.setOnClickListener(v -> {
            InAppWebScreen fragment = InAppWebScreen.newInstance(CodebookApplication.getInstance().getCodebookCloudClient().getTermsOfServiceUrl());
            pushFragment(fragment);
        });

        // This is assigned before the user can tap Create, which formIsValid needs because it
        // reads the switch.
        termsOfServiceSwitch = findViewById(R.id.switchAgreeTOS);

        // Hook up the button to skip configuring the Codebook Cloud account (Skip button only displayed during Onboarding)
        Button setupLater = findViewById(R.id.buttonSetupLater);
        Button signIn = findViewById(R.id.buttonSignIn);
        // Exactly one of the two buttons is shown: "set up later" inside the wizard, "sign in"
        // outside it.
        if (setupService.setupInProgress) {
            // Hide the "Sign In button"
            signIn.setVisibility(View.GONE);
            setupLater.setVisibility(View.VISIBLE);
            setupLater.setOnClickListener(v -> this.setupLater());
        } else {
            // Hide the "Set up Later" button
            setupLater.setVisibility(View.GONE);
            signIn.setVisibility(View.VISIBLE);
            signIn.setOnClickListener(v -> this.signIn());
        }
    }

    /**
     * The skip menu is shown only during the wizard; otherwise the no-action menu is inflated.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        SetupWizardService service = SetupWizardService.getInstance();
        if (service.setupInProgress) {
            inflater.inflate(R.menu.skip_action_menu, menu);
        } else {
            inflater.inflate(R.menu.no_action_menu, menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.codebook_cloud_create_account, container, false);
    }

    /**
     * Skip follows the same path as the "set up later" button; done returns to the root screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_skip) {
            this.setupLater();
            return true;
        }
        if (menuItem.getItemId() == R.id.action_done) {
            this.popToRoot();
            return true;
        }
        return false;
    }
}
