/*
 * Changes the master password through a small state machine: confirm the current password, enter a
 * new one, repeat it, then commit. applyState drives every transition, and handleKeyboardAction
 * moves initial to verifyInitial and update to verifyUpdate to complete as the user presses next
 * or done. The error and authfailure states show a message and fall back to initial or update
 * depending on errorState. A matching confirmation changes the password directly, or, when
 * biometric login is on and not locked out, only after a biometric prompt whose cipher then
 * encrypts the new password. Failed biometric attempts start a countdown to the stored lockout
 * time, and every outcome is announced as "passwordChanged" before the fragment pops.
 */
package net.zetetic.strip.controllers.fragments;

import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.biometric.BiometricPrompt;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.models.PasswordLength;
import net.zetetic.strip.models.ValidationResult;
import net.zetetic.strip.models.VisualPreference;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.security.BiometricAuthenticationListener;
import net.zetetic.strip.security.BiometricAuthorizer;
import net.zetetic.strip.security.BiometricCryptoManager;
import net.zetetic.strip.security.CipherOperation;
import net.zetetic.strip.services.AuthenticationService;
import net.zetetic.strip.services.DefaultAuthenticationService;
import net.zetetic.strip.services.EventService;
import net.zetetic.strip.views.ZeteticEditText;

public class ChangePasswordEditor extends ZeteticFragment {
    /**
     * These titles are resolved once, when the class is first loaded, from the application
     * instance, which must therefore exist by then.
     */
    public static final String ENTER_CURRENT_PASSWORD_TITLE = CodebookApplication.getInstance().getString(R.string.enter_current_password_title);
    public static final String ENTER_NEW_PASSWORD_TITLE = CodebookApplication.getInstance().getString(R.string.enter_new_password_title);
    public static final String CONFIRM_TITLE = CodebookApplication.getInstance().getString(R.string.confirm_new_password_title);
    public static final String ERROR_TITLE = CodebookApplication.getInstance().getString(R.string.change_password_failed_title);
    public static final String ERROR_BLANK_PASSWORD_TITLE = CodebookApplication.getInstance().getString(R.string.password_may_not_be_blank_title);
    public static final String BIOMETRIC_AUTH_FAIL_TITLE = CodebookApplication.getInstance().getString(R.string.biometric_auth_title_fail);

    /**
     * initial and update wait for input, verifyInitial and verifyUpdate check it, complete
     * commits, while error and authfailure show a message and jump back.
     */
    public enum ChangePasswordState {initial, verifyInitial, update, verifyUpdate, complete, error, authfailure}

    /**
     * Null until onStart sets initial; configureInterface hands it to applyState, and a switch on
     * a null enum throws.
     */
    ChangePasswordState currentState = null;
    /**
     * Remembers which step failed: verifyInitial sends error and authfailure back to initial, any
     * other value (including null) back to update.
     */
    ChangePasswordState errorState = null;

    private TextView warningTitle, lockoutDisplay;
    private CountDownTimer lockoutTimer;
    private LinearLayout warningDisplayContainer;
    private TextView warningDisplay;

    /**
     * When true, configureInterface shows the required-change dialog and a successful change
     * removes "PasswordChangeRequired" from the activity's intent.
     */
    public boolean notifyRequiredPasswordChange;

    /**
     * First entry of the new password, compared with the confirmation in complete; cleared to an
     * empty string on error or authfailure.
     */
    String firstValue;
    AuthenticationService authenticationService;

    private final LocalSettingsRepository settings;

    public ChangePasswordEditor() {
        this(false);
    }

    public ChangePasswordEditor(boolean notifyRequiredPasswordChange) {
        this.notifyRequiredPasswordChange = notifyRequiredPasswordChange;
        authenticationService = new DefaultAuthenticationService();
        settings = new LocalSettingsRepository();
    }

    /**
     * Each edit builds a new PasswordStrength from the whole text, toggles the warning block on
     * lowStrength and writes all warnings joined with no separator.
     */
    private void passwordStrengthWarnings(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String userInput = s.toString();
                PasswordStrength ps = new PasswordStrength(userInput);

                if (ps.lowStrength) {
                    // INVISIBLE rather than GONE keeps the block's space reserved, so the layout
                    // does not shift as strength changes.
                    warningDisplayContainer.setVisibility(View.VISIBLE);
                    warningTitle.setVisibility(View.VISIBLE);
                } else {
                    warningDisplayContainer.setVisibility(View.INVISIBLE);
                    warningTitle.setVisibility(View.INVISIBLE);
                }

                StringBuilder warnings = new StringBuilder();
                for (int i = 0; i < ps.getWarnings().size(); i++) {
                    warnings.append(ps.getWarnings().get(i));
                }
                warningDisplay.setText(warnings.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    /**
     * Counts down from now to the lockout finish time stored in settings; for example a finish
     * time 30000 ms ahead gives a 30 second countdown ticking once per second. Any earlier timer
     * is cancelled first so only one writes to the display.
     */
    private void touchAuthLockoutTimer() {
        lockoutDisplay = (TextView) findViewById(R.id.lockout_timer_display);
        lockoutDisplay.setVisibility(View.VISIBLE);
        long lockoutFinishTime = settings.getLockoutTime();
        long lockoutRemainingTime = lockoutFinishTime - System.currentTimeMillis();
        if (lockoutTimer != null) {
            lockoutTimer.cancel();
        }
        lockoutTimer = new CountDownTimer(lockoutRemainingTime, 1000) {

            public void onTick(long millisUntilFinished) {
                // Integer division: 1500 ms left gives 1, which selects the singular string, and
                // only values above 1 use the plural one.
                long secondsLeft = millisUntilFinished / 1000;
                String timeValue = secondsLeft > 1 ? getString(R.string.touch_secconds_left) : getString(R.string.touch_second_left);
                String lockoutMessage = String.format(timeValue, secondsLeft);
                lockoutDisplay.setText(lockoutMessage);
            }

            public void onFinish() {
                lockoutDisplay.setVisibility(View.INVISIBLE);
                // Clears the lockout flag once the wait has fully run out.
                settings.setErrorLockout(false);
            }

        }.start();
    }

    private boolean useTouchID() {
        // Reads the biometric preference from settings and casts its Value to boolean, so the
        // stored value must be a Boolean.
        return (boolean) ((VisualPreference) settings.getPreferenceBoolean("TouchID", "TouchID", VisualPreference.Titles.EnableBiometricAuthentication, "Enable fingerprint authentication").getValue()).Value;
    }

    public void applyState(ChangePasswordState state) {
        currentState = state;
        // Views are looked up again on each call; the warning views are also kept in fields for
        // the strength watcher.
        TextView title = (TextView) findViewById(R.id.change_password_title);
        TextView errorTextView = (TextView) findViewById(R.id.changePasswordError);
        final ZeteticEditText passwordField = (ZeteticEditText) findViewById(R.id.editText_changePassword);
        warningDisplay = (TextView) findViewById(R.id.warning_message);
        warningDisplayContainer = (LinearLayout) findViewById(R.id.warning_message_container);
        warningTitle = (TextView) findViewById(R.id.warnings_title);

        IBinder windowToken;
        switch (state) {
            case initial:
                title.setText(ENTER_CURRENT_PASSWORD_TITLE);
                CodebookApplication.getInstance().setKeyboardFocus(passwordField);
                passwordField.setText("");
                // The next action makes handleKeyboardAction move on to verifyInitial.
                passwordField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                passwordField.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
                    return handleKeyboardAction(actionId);
                });
                break;
            case verifyInitial:
                Editable password = passwordField.getText();
                // The entry is compared with the application's cached password; a mismatch or
                // empty field records verifyInitial and goes through error back to initial.
                if (password != null && CodebookApplication.getInstance().getCachedPassword().equals(password.toString())) {
                    errorTextView.setVisibility(View.INVISIBLE);
                    // The strength watcher is attached only once the current password is
                    // confirmed, so warnings appear while typing the new one.
                    passwordStrengthWarnings(passwordField);
                    applyState(ChangePasswordState.update);
                } else {
                    errorState = ChangePasswordState.verifyInitial;
                    applyState(ChangePasswordState.error);
                }
                break;
            case update:
                title.setText(ENTER_NEW_PASSWORD_TITLE);
                passwordField.setText("");
                CodebookApplication.getInstance().setKeyboardFocus(passwordField);
                passwordField.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
                    return handleKeyboardAction(actionId);
                });
                break;
            case verifyUpdate:

                // Whatever branch runs, execution continues to the field clear at the end of this
                // case; after a nested applyState(update) currentState is update, otherwise it
                // stays verifyUpdate so the next action reaches complete.
                if (StringHelper.isNullOrEmpty(passwordField.getText().toString())) {
                    errorTextView.setVisibility(View.VISIBLE);
                    errorTextView.setText(ERROR_BLANK_PASSWORD_TITLE);
                    windowToken = passwordField.getWindowToken();
                    CodebookApplication.getInstance().dismissKeyboard(windowToken);
                    applyState(ChangePasswordState.update);
                } else if (CodebookApplication.getInstance().isPasswordRequirementSupported()) {
                    ValidationResult validationResult = new PasswordLength().validate(passwordField.getText().toString());
                    if (!validationResult.isValid()) {
                        errorTextView.setVisibility(View.VISIBLE);
                        errorTextView.setText(validationResult.getMessage());
                        windowToken = passwordField.getWindowToken();
                        CodebookApplication.getInstance().dismissKeyboard(windowToken);
                        applyState(ChangePasswordState.update);
                    } else {
                        // Keeps the first entry and stays in verifyUpdate to wait for the
                        // confirmation.
                        firstValue = passwordField.getText().toString();
                        title.setText(CONFIRM_TITLE);
                        errorTextView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    firstValue = passwordField.getText().toString();
                    title.setText(CONFIRM_TITLE);
                    errorTextView.setVisibility(View.INVISIBLE);
                }
                passwordField.setText("");
                CodebookApplication.getInstance().setKeyboardFocus(passwordField);
                break;
            case error:
                // Clears the first entry so the new password has to be typed twice again.
                firstValue = "";
                errorTextView.setText(ERROR_TITLE);
                errorTextView.setVisibility(View.VISIBLE);
                windowToken = passwordField.getWindowToken();
                CodebookApplication.getInstance().dismissKeyboard(windowToken);
                // A bad current password returns to initial, while a mismatched confirmation
                // returns to update.
                if (errorState == ChangePasswordState.verifyInitial) {
                    applyState(ChangePasswordState.initial);
                } else {
                    applyState(ChangePasswordState.update);
                }
                break;
            case authfailure:
                // Reached from onLoginFailure after the biometric prompt is dismissed or fails.
                firstValue = "";
                errorTextView.setText(BIOMETRIC_AUTH_FAIL_TITLE);
                errorTextView.setVisibility(View.VISIBLE);
                windowToken = passwordField.getWindowToken();
                CodebookApplication.getInstance().dismissKeyboard(windowToken);
                if (errorState == ChangePasswordState.verifyInitial) {
                    applyState(ChangePasswordState.initial);
                } else {
                    applyState(ChangePasswordState.update);
                }
                break;
            case complete:
                final String userInput = passwordField.getText().toString();
                windowToken = passwordField.getWindowToken();
                CodebookApplication.getInstance().dismissKeyboard(windowToken);
                // A mismatch records complete as errorState, so error sends the user back to
                // update to enter the new password again.
                if (firstValue.equals(userInput)) {
                    // A password with any non-digit character turns off the numeric login
                    // keyboard; an all-digit one leaves that setting as it was.
                    if (!userInput.matches("[0-9]+")) {
                        settings.setUseNumericKeyboardForLogin(false);
                    }

                    // The biometric route is used only when the preference is on and no lockout is
                    // active; otherwise the password is changed directly.
                    if (useTouchID() && !settings.getErrorLockOut()) {
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            final BiometricAuthorizer biometricAuthorizer =
                                    new BiometricAuthorizer(getActivity(), new BiometricAuthenticationListener() {
                                        @Override
                                        public void dismissed() {
                                            // Dismissal and failure both mark the keystore status
                                            // and route to authfailure with a lockout countdown.
                                            settings.setKeyStoreStatus("MasterPassChanged");
                                            onLoginFailure();
                                        }

                                        @Override
                                        public void error(int errorCode, CharSequence errString) {
                                            // A user cancel is ignored, so no message is shown and
                                            // no state change happens.
                                            if (errorCode == BiometricPrompt.ERROR_USER_CANCELED) {
                                                return;
                                            }
                                            final View view = findViewById(android.R.id.content);
                                            CodebookApplication.getInstance().displayBiometricAuthenticationError(view, errString.toString());
                                        }

                                        @Override
                                        public void failure() {
                                            settings.setKeyStoreStatus("MasterPassChanged");
                                            onLoginFailure();
                                        }

                                        @Override
                                        public void success(BiometricCryptoManager cryptoManager, BiometricPrompt.CryptoObject cryptoObject) {
                                            onLoginSuccessful(cryptoManager, cryptoObject);
                                        }

                                        @Override
                                        public void keystorePermanentlyInvalidated() {
                                        }
                                    });

                            if (biometricAuthorizer.isBiometricSupported()) {
                                // The Encrypt operation supplies the cipher that onLoginSuccessful
                                // uses to store the new password.
                                biometricAuthorizer.authorize(CipherOperation.Encrypt);
                            } else {
                                biometricAuthorizer.alertBiometricCredentialUnavailable();
                            }
                        }
                    } else {
                        // The event carries the result even when the change failed, and the
                        // fragment pops either way.
                        boolean didChangePassword = authenticationService.changePassword(firstValue);
                        if (didChangePassword) {
                            queueEvent("PasswordReset");
                        }

                        if (didChangePassword && notifyRequiredPasswordChange) {
                            getActivity().getIntent().removeExtra("PasswordChangeRequired");
                        }
                        EventService.getInstance().fireEvent(this, "passwordChanged", didChangePassword);
                        popFragment();
                    }
                } else {
                    errorState = ChangePasswordState.complete;
                    applyState(ChangePasswordState.error);
                }
                break;
        }
    }

    @Override
    public void configureInterface() {
        // The required-change dialog is shown only in that mode; its listener moves focus back to
        // the password field when the field still exists.
        if (notifyRequiredPasswordChange) {
            CodebookApplication.getInstance().setPasswordChangeRequiredListener((dialog, id) -> {
                final ZeteticEditText changePassword = findViewById(R.id.editText_changePassword);
                if (changePassword != null) {
                    CodebookApplication.getInstance().setKeyboardFocus(changePassword);
                }
            });
            getActivity().showDialog(103);
        }
        getSupportActionBar().setTitle(R.string.change_password_menu_title);
        // Re-renders the current state, so a rebuilt view resumes the same step; currentState must
        // already be set by onStart.
        applyState(currentState);
        if (useTouchID()) {
            // A lockout left from an earlier failure restarts its countdown when the screen is
            // configured.
            if (settings.getErrorLockOut()) {
                touchAuthLockoutTimer();
                return;
            }
        }
    }

    /**
     * In initial only next is accepted; in update and verifyUpdate next or done advances the step.
     * Returning true consumes the action, and any other state or action returns false.
     */
    public boolean handleKeyboardAction(int actionId) {
        if (currentState.equals(ChangePasswordState.initial)) {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                applyState(ChangePasswordState.verifyInitial);
                return true;
            }
            return false;
        }

        if (currentState.equals(ChangePasswordState.update) || currentState.equals(ChangePasswordState.verifyUpdate)) {
            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                if (currentState.equals(ChangePasswordState.update)) {
                    applyState(ChangePasswordState.verifyUpdate);
                    return true;
                } else {
                    applyState(ChangePasswordState.complete);
                    return true;
                }
            }
            return false;
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Queued once per created instance, before the view exists.
        queueEvent("PasswordResetAccessed");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.category_selector, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // A failed inflation returns null instead of throwing.
            return inflater.inflate(R.layout.change_password, container, false);
        } catch (Exception e) {
            return null;
        }
    }

    public void onLoginFailure() {
        // authfailure runs first so the message shows, then the countdown reads the lockout time
        // from settings.
        applyState(ChangePasswordState.authfailure);
        touchAuthLockoutTimer();
    }

    public void onLoginSuccessful(BiometricCryptoManager cryptoManager, BiometricPrompt.CryptoObject cryptoObject) {
        // The new password is encrypted with the prompt's cipher and the reset queued only when
        // the change succeeds.
        boolean didChangePassword = authenticationService.changePassword(firstValue);
        if (didChangePassword) {
            cryptoManager.encrypt(firstValue, cryptoObject.getCipher());
            queueEvent("PasswordReset");
        }

        if (didChangePassword && notifyRequiredPasswordChange) {
            getActivity().getIntent().removeExtra("PasswordChangeRequired");
        }
        EventService.getInstance().fireEvent(this, "passwordChanged", didChangePassword);
        popFragment();
    }

    @Override
    public void onDestroyView() {
        // Cancelling here stops ticks from writing to views that are being torn down.
        if (lockoutTimer != null) {
            lockoutTimer.cancel();
            lockoutTimer = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only a missing state is defaulted, so an instance restarted later keeps its current
        // step.
        if (currentState == null) {
            currentState = ChangePasswordState.initial;
        }
    }

    /**
     * Lets a different AuthenticationService replace the default one created in the constructor.
     */
    public void setAuthenticationService(AuthenticationService authenticationService) {
        this.authenticationService = authenticationService;
    }

}
