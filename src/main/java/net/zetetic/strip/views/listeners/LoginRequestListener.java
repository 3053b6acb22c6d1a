/*
 * Drives the login screen's submit action, started by a click or by the Enter key on the password
 * field. When setup is not complete, the user types a new master password twice. Once both entries
 * match, biometric enrollment may be offered, and then SetPasswordTask runs and calls
 * passwordSetCompleted. Otherwise verifyAuthentication runs AuthenticationTask, possibly after a
 * biometric enrollment prompt, and its answer arrives in sendAuthenticationResults. That method
 * unlocks the app and either hands off to the autofill service or opens the main screen after a
 * FIPS check. The activity must be set by onClick, onKey or setActivity before any other method
 * runs, and the two-step password state carries across clicks.
 */
package net.zetetic.strip.views.listeners;

import org.greenrobot.eventbus.EventBus;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.biometric.BiometricPrompt;

import androidx.appcompat.content.res.AppCompatResources;

import java.text.SimpleDateFormat;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.CategoriesActivity;
import net.zetetic.strip.controllers.LoginActivity;
import net.zetetic.strip.controllers.SyncActivity;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.ImageResource;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.models.PasswordLength;
import net.zetetic.strip.models.PasswordRequirement;
import net.zetetic.strip.models.SyncModeType;
import net.zetetic.strip.models.ValidationResult;
import net.zetetic.strip.models.VisualPreference;
import net.zetetic.strip.repositories.DefaultDataStore;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.repositories.SchemaManager;
import net.zetetic.strip.security.BiometricAuthenticationListener;
import net.zetetic.strip.security.BiometricAuthorizer;
import net.zetetic.strip.security.BiometricCryptoManager;
import net.zetetic.strip.security.BiometricSetupServiceImpl;
import net.zetetic.strip.services.ApplicationService;
import net.zetetic.strip.services.AuthenticationService;
import net.zetetic.strip.services.BiometryReminderService;
import net.zetetic.strip.services.WifiService;
import net.zetetic.strip.services.autofill.AccessibilityViewContext;
import net.zetetic.strip.services.autofill.AutofillAccessibilityService;
import net.zetetic.strip.services.subscriptions.OutOfAppPurchaseService;
import net.zetetic.strip.services.sync.codebookcloud.CodebookCloudClient;
import net.zetetic.strip.services.sync.codebookcloud.events.StewardStartServiceEvent;
import net.zetetic.strip.tasks.AuthenticationTask;
import net.zetetic.strip.tasks.RunnableTask;
import net.zetetic.strip.tasks.SetPasswordTask;

import timber.log.Timber;

public class LoginRequestListener implements  View.OnClickListener, View.OnKeyListener, AuthenticationAware, SetPasswordCompleteListener
{
    /**
     * Log tag built from the runtime class's simple name.
     */
    private final String TAG = getClass().getSimpleName();
    public static final String EXTENDED_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss:SSS";
    public static SimpleDateFormat dateFormat = new SimpleDateFormat(EXTENDED_DATE_TIME_FORMAT);
    /**
     * Vibration length in milliseconds, passed to Vibrator.vibrate(long).
     */
    private static final int SHORT_FEEDBACK_PERIOD = 50;
    public static boolean DisplayWalkThrough;
    private EditText passwordField;
    private TextView errorMessageField;
    private TextView instructions;
    /**
     * Null until onClick, onKey or setActivity assigns it; every view lookup and dialog in this
     * class goes through it.
     */
    private LoginActivity activity;
    private final ApplicationService applicationService;
    private final AuthenticationService authenticationService;
    private final LocalSettingsRepository settingsRepository;
    /**
     * Applied only when CodebookApplication reports that password requirements are supported.
     */
    private final PasswordRequirement passwordRequirement = new PasswordLength();
    /**
     * During setup this holds the first entry of the two-step password. During biometric
     * enrollment it holds the password typed before the prompt, which the enrollment callbacks
     * then use to authenticate.
     */
    private String initialPassword;
    /**
     * False means the next submit is the first of the two setup entries; true means it is the
     * confirmation.
     */
    private boolean initialPasswordSupplied;
    /**
     * True by default. Biometric paths clear it so that a biometric login does not update the
     * reminder date. sendAuthenticationResults sets it back to true after every result.
     */
    private boolean manualAuthentication = true;
    /**
     * Created only at the final setup step, just before fingerprintSetup runs it.
     */
    private SetPasswordTask passwordTask;

    /**
     * Only the settings repository is created here; the activity must be supplied later.
     */
    public LoginRequestListener(ApplicationService applicationService, AuthenticationService authenticationService)
    {
        this.applicationService = applicationService;
        this.authenticationService = authenticationService;
        this.settingsRepository = new LocalSettingsRepository();
    }

    /**
     * Shown after a rejected password once the biometric reminder date has passed. The dialog is
     * built on the UI thread, and the cancelable flag is turned off so the user must pick a
     * button. "Try again" restarts the biometric prompt, but only on API 23 or later; "Okay" just
     * dismisses the dialog.
     */
    private void displayAlertForBiometricLoginOptionOrTryAgain() {
        this.activity.runOnUiThread(() -> {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.activity);

            alertDialogBuilder.setIcon(R.drawable.ic_warning_red);
            alertDialogBuilder.setTitle(R.string.fingerprint_authentication);
            alertDialogBuilder.setMessage(R.string.invalid_master_password_attempt);

            alertDialogBuilder.setNegativeButton(R.string.try_again, (di,which) -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    startBiometricAuthentication();
                }
            });

            alertDialogBuilder.setPositiveButton(R.string.okay, (di,which) -> {
                di.dismiss();
            });

            AlertDialog messageDialog = alertDialogBuilder.create();
            messageDialog.setCancelable(false);
            messageDialog.setOnShowListener(new AlertDialogShowListener(messageDialog));
            messageDialog.show();
        });
    }

    /**
     * Its only button finishes the activity and ends the process with status 0. Cancel and outside
     * touches are disabled, so the app cannot continue past this dialog.
     */
    @TargetApi(23)
    private void displayFIPSValidationFailure(int fipsStatus)
    {
        final Activity displayActivity = this.activity;
        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                displayActivity.finish();
                System.runFinalization();
                System.exit(0);
            }
        };

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(displayActivity);
        alertBuilder.setTitle(R.string.runtime_failure);
        alertBuilder.setIcon(R.drawable.ic_alert);
        String appName = CodebookApplication.getInstance().getString(R.string.app_name);
        alertBuilder.setMessage(String.format(CodebookApplication.getInstance().getString(R.string.sqlcipher_fips_validation_failure_msg), appName));
        alertBuilder.setPositiveButton(R.string.exit, dialogClickListener);

        AlertDialog alert = alertBuilder.create();
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    /**
     * The main screen opens only when FIPS checking is unsupported or the status is exactly 1. For
     * example, a status of 0 shows the failure dialog, whose button exits the app.
     */
    private void displayMainScreen(LoginActivity activity)
    {
        // Perform a FIPS verification before displaying the main screen
        if(CodebookApplication.getInstance().isFIPSCheckSupported()) {
            Timber.tag(TAG).i("FIPS check is supported in this build");
            int fipsStatus = SchemaManager.getInstance().getFIPSStatus();
                Timber.tag(TAG).i("FIPS status: %d", fipsStatus);
                if (fipsStatus != 1){
                    Timber.tag(TAG).i("Displaying FIPS validation failure message");
                    displayFIPSValidationFailure(fipsStatus);
                }
                else {
                    display(activity);
                }
            }
        else {
            Timber.tag(TAG).i("FIPS check is not supported in this build");
            display(activity);
        }
    }

    /**
     * Undoes startSpinner: it puts back the normal button background and removes the spinner
     * image. Every early return in setup calls it so that the button stops looking busy.
     */
    private void endUserFeedback()
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                final ImageButton loginButton = (ImageButton)activity.findViewById(R.id.login_btn);
                loginButton.setBackgroundDrawable(
                        ImageResource.getDrawableFrom(R.drawable.two_column_menu)
                );
                loginButton.setImageDrawable(null);
            }
        });
    }

    /**
     * On API 23 or later with biometric support, the enrollment prompt receives initialPassword,
     * and each of its three callbacks runs passwordTask with the string it is given. Without that
     * support, the task runs directly with initialPassword. passwordTask must already be assigned,
     * which the final setup step does.
     */
    private void fingerprintSetup()
    {
        final BiometricSetupServiceImpl biometricSetupService = new BiometricSetupServiceImpl(
                CodebookApplication.getInstance(), activity.getApplicationContext(), this.activity
        );

        if (biometricSetupService.supportsBiometricAuthentication() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            biometricSetupService.promptUserToEnableBiometricAuthentication(
                    this.initialPassword,
                    (s) -> { passwordTask.execute(s); },
                    (s) -> { passwordTask.execute(s); },
                    (s) -> { passwordTask.execute(s); });
        }
        else {
            passwordTask.execute(this.initialPassword);
        }
    }

    private boolean isAutofillLogin()
    {
        // Marks a login that was launched for autofill; a missing extra counts as a normal login.
        return activity.getIntent().getBooleanExtra("autofill-login-key", false);
    }

    /**
     * Returns false when no activity resolves or when the resolved component belongs to another
     * package. This keeps a forwarded intent from launching outside the app.
     */
    private boolean resolvesToOwnActivity(Context context, Intent intent)
    {
        ComponentName component = intent.resolveActivity(context.getPackageManager());
        return component != null && context.getPackageName().equals(component.getPackageName());
    }

    /**
     * Runs after a successful authentication or password setup. It checks the schema, hides the
     * keyboard, picks the target screen (the restoration class, else CategoriesActivity), and
     * starts Wi-Fi and cloud initialization in the background. It then launches the chosen intent
     * and finally runs the out-of-app purchase service.
     */
    public void display(LoginActivity activity)
    {
        Timber.tag(TAG).i("Displaying main application");

        // ensure the schema still exists following a successful authentication
        verifyApplicationSchemaSetup();

        View v = activity.findViewById(R.id.password);
        if(v != null){
            CodebookApplication.getInstance().dismissKeyboard(v.getWindowToken());
        }

        Class<?> displayActivity = CodebookApplication.getInstance().getDisplayClassForRestoration();
        if(displayActivity == null) {
            displayActivity = CategoriesActivity.class;
        }
        // initialize the Wi-Fi service
        new RunnableTask<>(() -> {
            WifiService.getInstance();
            return null;
        }).execute();

        CodebookApplication application = CodebookApplication.getInstance();
        if (this.settingsRepository.getSyncModeType() == SyncModeType.CodebookCloud){
            Timber.tag(TAG).i("Codebook Cloud post-login initialization");
            application.getApplicationExecutors().networkIO().execute(() -> {
                CodebookCloudClient cloudClient = application.getCodebookCloudClient();
                LocalSettingsRepository settings = new LocalSettingsRepository();
                // Sync mode and client authentication are checked again on the network executor
                // with a fresh repository. The user refresh, subscription refresh and steward
                // start event therefore happen only if both conditions still hold when the task
                // runs.
                if(cloudClient.isAuthenticated() && settings.getSyncModeType() == SyncModeType.CodebookCloud) {
                    cloudClient.refreshUser();
                    application.getCloudAccountService().refreshSubscription();
                    EventBus.getDefault().post(new StewardStartServiceEvent());
                }
            });
        }

        Intent launchActivity;

        // A pending magic link sends the user to SyncActivity instead. That branch skips deep-link
        // forwarding, the task flags, activity tracking and the password-change extra.
        if(application.getCloudAccountService().getMagicLink() != null){
            launchActivity = new Intent(activity, SyncActivity.class);
        } else {
            // establish where to launch app, accounting for session restore
            Intent initialIntent = activity.getIntent();
            try {
                // Session restore can pass the intent to resume in EXTRA_INTENT. Any exception
                // while reading it falls back to the display class.
                launchActivity = initialIntent.getParcelableExtra(Intent.EXTRA_INTENT);

                // in the case of a null extra, or one resolving outside this application, we rebuild the intent, otherwise assign the extra
                if (launchActivity == null || !resolvesToOwnActivity(activity, launchActivity)) {
                    launchActivity = new Intent(activity, displayActivity);
                }
            } catch (Exception e) {
                launchActivity = new Intent(activity, displayActivity);
            }
            // forward deep link data to the launched activity
            if (this.activity.getIntent() != null && this.activity.getIntent().getData() != null) {
                launchActivity.setData(this.activity.getIntent().getData());
                // Clearing the data on the login intent keeps the same link from being forwarded
                // again on a later login.
                this.activity.getIntent().setData(null);
            }
            // Records the display class even when the forwarded intent was the one launched.
            CodebookApplication.getInstance().trackLaunchedActivity(displayActivity);
            // These flags start a new task and clear the existing one, which removes the login
            // screen from the back stack.
            launchActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // With no cached password, the launched screen is told that a password change is
            // required.
            if (StringHelper.isNullOrEmpty(application.getCachedPassword())) {
                launchActivity.putExtra("PasswordChangeRequired", true);
            }
        }
        activity.startActivity(launchActivity);
        new OutOfAppPurchaseService(application).run();
    }

    /**
     * Handles first-run password creation across two submits. For example, the first submit of
     * "abc123" stores it, clears the field and sets the flag. A second "abc123" creates
     * SetPasswordTask and starts enrollment, while "abc124" clears the field and resets the flag
     * so the next submit starts over. An empty or invalid entry at either step also resets to step
     * one.
     */
    private void performTwoStepPasswordVerification()
    {
        // Views are looked up on every call because the activity may have changed since the last
        // submit.
        this.instructions = (TextView)this.activity.findViewById(R.id.instructions);
        this.passwordField = (EditText)this.activity.findViewById(R.id.password);
        this.errorMessageField = (TextView)this.activity.findViewById(R.id.password_error_message);

        if (StringHelper.isNullOrEmpty(this.passwordField.getText().toString()))
        {
            endUserFeedback();
            this.errorMessageField.setText(R.string.empty_password_error);
            this.initialPasswordSupplied = false;
            return;
        }

        if (CodebookApplication.getInstance().isPasswordRequirementSupported()) {
            ValidationResult result = passwordRequirement.validate(this.passwordField.getText().toString());
            if (!result.isValid()) {
                endUserFeedback();
                this.errorMessageField.setText(result.getMessage());
                this.initialPasswordSupplied = false;
                return;
            }
        }

        if (!this.initialPasswordSupplied)
        {
            endUserFeedback();
            this.passwordField.setHint(R.string.verify_password_error);
            this.instructions.setText(R.string.verify_password_error);
            // The first entry is kept in memory so it can be compared with the confirmation on the
            // next submit.
            this.initialPassword = this.passwordField.getText().toString();

            // clear the password field and prompt for verification
            this.passwordField.setText("");
            this.errorMessageField.setText("");
            this.initialPasswordSupplied = true;
        }
        else if (!this.initialPassword.equals(this.passwordField.getText().toString()))
        {
            endUserFeedback();
            this.passwordField.setText("");
            this.passwordField.setHint(R.string.set_password_error);
            this.instructions.setText(R.string.retry_password_error);
            this.errorMessageField.setText(R.string.password_verification_error);
            this.initialPasswordSupplied = false;
        }
        else
        {
            this.passwordTask = new SetPasswordTask(this.authenticationService, this);
            fingerprintSetup();
        }
    }

    /**
     * Before setup completes, submits create a master password; after setup they authenticate with
     * it.
     */
    private void processRequest()
    {
        if(!this.applicationService.isSetupComplete())
        {
            performTwoStepPasswordVerification();
        }
        else
        {
            verifyAuthentication();
        }
    }

    private void sendHapticFeedback()
    {
        // The vibrator comes from the application context, so it does not depend on the current
        // activity.
        Vibrator haptic = (Vibrator) CodebookApplication.getInstance().getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);

        haptic.vibrate(SHORT_FEEDBACK_PERIOD);
    }

    private void startSpinner()
    {
        final ImageButton loginButton = (ImageButton)this.activity.findViewById(R.id.login_btn);
        // The current background's bounds are captured before the background is replaced so the
        // spinner can be sized to match the old button.
        final Rect bounds = loginButton.getBackground().getBounds();

        // configure the animation used for visual user feedback
        loginButton.setBackgroundDrawable(
                ImageResource.getDrawableFrom(R.drawable.shape_login_button_active)
        );

        // start animation
        final AnimationDrawable anim = (AnimationDrawable)AppCompatResources.getDrawable(
                CodebookApplication.getInstance(), R.drawable.spinner
        );

        loginButton.setImageDrawable(anim);
        anim.setBounds(bounds);
        anim.start();
    }

    // accessors
    public boolean isManualAuthentication()
    {
        return this.manualAuthentication;
    }

    /**
     * Decrypts the stored "MASTER_PASS" value with the cipher from the biometric prompt. A
     * RuntimeException leads to an invalid-key dialog whose OK sets the status to
     * "NoKeyRegistered", so a later biometric attempt shows the re-registration warning. On
     * success the password is typed into the field and the login button is clicked. That runs the
     * normal onClick, processRequest and verifyAuthentication path as a non-manual login.
     */
    @TargetApi(23)
    public void onBiometricLoginSuccessful(
            final BiometricCryptoManager fingerprintCryptoManager,
            BiometricPrompt.CryptoObject cryptoObject
    ) {
        boolean failureToDecrypt = true;
        String decryptedMasterPassword;

        try {
            String masterPassword = settingsRepository.getEncryptedData("MASTER_PASS");
            decryptedMasterPassword = fingerprintCryptoManager.decrypt(
                    masterPassword,
                    cryptoObject.getCipher()
            );
            failureToDecrypt = false;
        }
        catch(RuntimeException e) {
            decryptedMasterPassword = "";
        }

        if (failureToDecrypt) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setTitle(R.string.title_invalid_key);
            builder.setMessage(R.string.msg_invalid_key);

            builder.setPositiveButton(R.string.ok, (di,which) -> {
                this.settingsRepository.setKeyStoreStatus("NoKeyRegistered");
                di.dismiss();
            });

            AlertDialog messageDialog = builder.create();
            messageDialog.setCancelable(false);
            messageDialog.setOnShowListener(new AlertDialogShowListener(messageDialog));
            messageDialog.show();
        }
        else {
            EditText passwordFieldWidget = (EditText)this.activity.findViewById(R.id.password);
            passwordFieldWidget.setText(decryptedMasterPassword);

            // indicate we're performing fingerprint authentication and not manual
            this.setManualAuthentication(false);

            ImageButton loginButton = (ImageButton)this.activity.findViewById(R.id.login_btn);
            // The button's listener is set to this instance so that performClick reaches this
            // onClick, which takes the activity from the button's context.
            loginButton.setOnClickListener(this);
            loginButton.performClick();
        }
    }

    @Override
    public void onClick(View view)
    {
        // The cast requires the clicked view to be hosted in a LoginActivity.
        this.activity = (LoginActivity)view.getContext();

        provideUserFeedback();
        processRequest();
    }

    @Override
    public boolean onKey(View view, int i, KeyEvent keyEvent)
    {
        // Only the key-down of Enter submits, so the key-up does not submit a second time.
        // Returning false leaves the event unconsumed for other handlers.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && (i == KeyEvent.KEYCODE_ENTER))
        {
            this.activity = (LoginActivity)view.getContext();

            provideUserFeedback();
            processRequest();
        }

        return false;
    }

    /**
     * Called when the enrollment prompt is dismissed or fails. It records "FirstTimeSetup" and
     * still logs in with the password typed before the prompt.
     */
    public void onLoginFailureFirstEnabled() {
        // continue with the entered password
        LocalSettingsRepository settings = new LocalSettingsRepository();
        settings.setKeyStoreStatus("FirstTimeSetup");

        new AuthenticationTask(this.authenticationService, this).execute(this.initialPassword);
    }

    /**
     * Encrypts the typed password with the prompt's cipher for later biometric logins. An
     * encryption failure is only logged, and authentication proceeds with the same password either
     * way.
     */
    @TargetApi(23)
    public void onSuccessBiometricAuthenticationFirstEnabled(
            final BiometricCryptoManager fingerprintCryptoManager,
            BiometricPrompt.CryptoObject cryptoObject
    ) {
        // encrypt the password for biometric login
        try {
            fingerprintCryptoManager.encrypt(
                    this.initialPassword,
                    cryptoObject.getCipher()
            );
        }
        catch (Exception e) {
            Timber.tag(TAG).e(e, "Failed to encrypt password for fingerprint authentication");
        }

        // authenticate the user with the entered password
        new AuthenticationTask(this.authenticationService, this).execute(this.initialPassword);
    }

    @Override
    public void passwordSetCompleted()
    {
        // Callback from SetPasswordTask once the new master password is set; the FIPS gate runs
        // before the main screen opens.
        this.displayMainScreen(this.activity);
    }

    protected void provideUserFeedback()
    {
        // The spinner and vibration are posted to the UI thread because they touch views.
        this.activity.runOnUiThread(() -> {
            startSpinner();
            sendHapticFeedback();
        });
    }

    /**
     * Accepted: the app is unlocked, and then either the autofill hand-off or the main screen
     * follows, with the reminder date reset only for manual logins. Rejected: an error message
     * appears, or the biometric dialog if the reminder date has passed, and the field is cleared.
     * In both cases manual mode is restored. The rejected path needs passwordField and
     * errorMessageField, which verifyAuthentication sets before any AuthenticationTask is created.
     */
    @Override
    public void sendAuthenticationResults(Boolean accepted)
    {
        if(accepted)
        {
            CodebookApplication.getInstance().setSentToBackground(false);
            CodebookApplication.getInstance().unlockApplication();
            if (isAutofillLogin()) {
                final Intent intent = activity.getIntent();
                Intent autofillServiceIntent = new Intent(CodebookApplication.getInstance(), AutofillAccessibilityService.class);
                autofillServiceIntent.putExtra(
                        "autofill-login-key", true
                );
                // The parse context from the launching intent is passed to the accessibility
                // service. The background timestamp is set before the login screen closes.
                AccessibilityViewContext accessibilityViewContext = intent.getParcelableExtra("autofill-parse-context-key");
                autofillServiceIntent.putExtra(
                    "autofill-parse-context-key",
                        accessibilityViewContext
                );
                CodebookApplication.getInstance().setBackgroundTimestamp();
                activity.startService(autofillServiceIntent);
                activity.finish(); // close the login screen after handing off to the accessibility service
            } else {
                this.displayMainScreen(this.activity);
            }
            // if the login wasn't invoked via the fingerprint authentication code path, reset our timer
            if(isManualAuthentication())
            {
                BiometryReminderService.getInstance().updateReminderDate();
            }
        }
        else
        {
            // offer biometric login once the reminder date has passed, otherwise show the auth failed error message
            if (BiometryReminderService.getInstance().isReminderDatePassed() == false) {
                this.errorMessageField.setText(R.string.authentication_failed_error);
            }
            else {
                displayAlertForBiometricLoginOptionOrTryAgain();
            }

            this.passwordField.setText("");
            this.passwordField.setHint(R.string.set_password_error);
            this.endUserFeedback();
        }

        this.setManualAuthentication(true);
    }

    public void setActivity(LoginActivity activity)
    {
        this.activity = activity;
    }

    public void setManualAuthentication(boolean manualAuthentication)
    {
        this.manualAuthentication = manualAuthentication;
    }

    /**
     * Chooses its action from the key store status. "FirstTimeSetup" or "NoKeyRegistered" shows a
     * re-registration warning, and "MasterPassChanged" shows a fingerprint-changed notice. Any
     * other status opens the biometric prompt, whose success goes through
     * onBiometricLoginSuccessful.
     */
    public void startBiometricAuthentication()
    {
        if (
                this.settingsRepository.getKeyStoreStatus().equals("FirstTimeSetup") ||
                        this.settingsRepository.getKeyStoreStatus().equals("NoKeyRegistered")
        ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setIcon(R.drawable.ic_warning_red);
            builder.setTitle(R.string.warning);
            builder.setMessage(R.string.restart_fingerprint_registration);

            builder.setPositiveButton(R.string.ok, (di,which) -> {
                di.dismiss();
            });

            AlertDialog messageDialog = builder.create();
            messageDialog.setCancelable(false);
            messageDialog.setOnShowListener(new AlertDialogShowListener(messageDialog));
            messageDialog.show();
        }
        else if (
                this.settingsRepository.getKeyStoreStatus().equals("MasterPassChanged")
        ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setIcon(R.drawable.ic_warning_red);
            builder.setTitle(R.string.fingerprint_changed);
            builder.setMessage(R.string.fingerprint_changed_description);

            builder.setPositiveButton(R.string.ok, (di,which) -> {
                di.dismiss();
            });

            AlertDialog messageDialog = builder.create();
            messageDialog.setCancelable(false);
            messageDialog.show();
        }
        else {
            BiometricAuthorizer authorizer = new BiometricAuthorizer(
                    this.activity, new BiometricAuthenticationListener() {
                @Override
                public void dismissed() {
                    // NO-OP: not implemented
                }

                @Override
                public void error(int errorCode, CharSequence errString) {
                    // Ignore user cancel errors
                    if (errorCode != BiometricPrompt.ERROR_USER_CANCELED) {
                        View view = LoginRequestListener.this.activity.findViewById(android.R.id.content);
                        CodebookApplication.getInstance().displayBiometricAuthenticationError(view, errString.toString());
                    }
                }

                @Override
                public void failure() {
                    // NO-OP: not implemented
                }

                @Override
                public void keystorePermanentlyInvalidated() {
                    // NO-OP: not implemented
                }

                @Override
                public void success(
                        BiometricCryptoManager fingerprintCryptoManager,
                        BiometricPrompt.CryptoObject cryptoObject
                ) {
                    onBiometricLoginSuccessful(fingerprintCryptoManager, cryptoObject);
                }
            }
            );

            if (authorizer.isBiometricSupported()) {
                // Manual mode is cleared before the prompt so that the login it triggers does not
                // count as a manual one.
                this.setManualAuthentication(false);
                authorizer.authorize();
            }
            else {
                authorizer.alertBiometricCredentialUnavailable();
            }
        }
    }

    protected void verifyApplicationSchemaSetup()
    {
        // ensure the application schema has been applied
        new DefaultDataStore().verifyApplicationSchemaApplied();
    }

    /**
     * Stores the field views that sendAuthenticationResults relies on, then chooses between
     * biometric enrollment and plain authentication. Enrollment runs when the "TouchID" preference
     * is on, the key status is not "ValidKeyRegistered" and there is no error lockout. In every
     * other case the typed password goes straight to AuthenticationTask.
     */
    public void verifyAuthentication()
    {
        this.passwordField = (EditText)this.activity.findViewById(R.id.password);
        this.errorMessageField = (TextView)this.activity.findViewById(R.id.password_error_message);
        LocalSettingsRepository settingsRepository = new LocalSettingsRepository();

        // Created up front but executed only in the plain authentication branch; the enrollment
        // callbacks create their own tasks.
        AsyncTask<String, Void, Boolean> task = new AuthenticationTask(this.authenticationService, this);

        VisualPreference fingerprintPreference = (VisualPreference)settingsRepository
                .getPreferenceBoolean(
                        "TouchID",
                        "TouchID",
                        VisualPreference.Titles.EnableBiometricAuthentication,
                        "Enable fingerprint authentication"
                )
                .getValue();
        // The preference value is cast to Boolean and unboxed in the condition below.
        Boolean isFingerPrintAuthenticationEnabled = (Boolean)fingerprintPreference.Value;

        // resume biometric registration when biometric login is enabled but no valid key is registered
        if (
                !settingsRepository.getKeyStoreStatus().equals("ValidKeyRegistered") &&
                        isFingerPrintAuthenticationEnabled &&
                        !settingsRepository.getErrorLockOut()
        ) {
            // Enrollment starts by recording that no key is registered and saving the typed
            // password for the callbacks.
            settingsRepository.setKeyStoreStatus("NoKeyRegistered");
            this.initialPassword = this.passwordField.getText().toString();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                BiometricAuthorizer authorizer = new BiometricAuthorizer(
                        this.activity, new BiometricAuthenticationListener() {
                    @Override
                    public void dismissed() {
                        // Closing the prompt without enrolling still logs in with the typed
                        // password.
                        LoginRequestListener.this.onLoginFailureFirstEnabled();
                    }

                    @Override
                    public void error(int errorCode, CharSequence errString) {
                        // Ignore user cancel errors
                        if (errorCode != BiometricPrompt.ERROR_USER_CANCELED) {
                            View view = LoginRequestListener.this.activity.findViewById(android.R.id.content);
                            CodebookApplication.getInstance().displayBiometricAuthenticationError(view, errString.toString());
                        }
                    }

                    @Override
                    public void failure() {
                        LoginRequestListener.this.onLoginFailureFirstEnabled();
                    }

                    @Override
                    public void keystorePermanentlyInvalidated() {
                        // NO-OP: not supported
                    }

                    @Override
                    public void success(
                            BiometricCryptoManager fingerprintCryptoManager,
                            BiometricPrompt.CryptoObject cryptoObject
                    ) {
                        onSuccessBiometricAuthenticationFirstEnabled(fingerprintCryptoManager, cryptoObject);
                    }
                }
                );

                // When the device cannot do biometrics, the authorizer shows its unavailable alert
                // instead of prompting.
                if (authorizer.isBiometricSupported()) {
                    authorizer.authorize();
                }
                else {
                    authorizer.alertBiometricCredentialUnavailable();
                }
            }
        }
        else {
            task.execute(this.passwordField.getText().toString());
        }
    }
}
