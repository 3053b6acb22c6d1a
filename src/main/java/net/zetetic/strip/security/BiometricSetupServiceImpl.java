/*
 * Asks the user whether to enable biometric unlock and, if they agree, enrolls a value by
 * encrypting it with a biometric-authenticated cipher. Accepting turns the fingerprint preference
 * on and runs a BiometricAuthorizer. Its success callback encrypts and stores the value, and
 * onSuccess runs after a confirmation dialog. Declining, a dismissed or rejected prompt, and
 * unsupported hardware each end in a callback with the same value, with FirstTimeSetup recorded as
 * the key status. Errors and key invalidation invoke no callback.
 */
package net.zetetic.strip.security;

import android.content.Context;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import net.zetetic.strip.R;
import net.zetetic.strip.core.ApplicationContext;
import net.zetetic.strip.core.generic.Action;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.views.AlertDialogFragment;
import net.zetetic.strip.views.listeners.AlertDialogShowListener;

import timber.log.Timber;

public class BiometricSetupServiceImpl implements BiometricSetupService {

    private final FragmentActivity activity;
    private final ApplicationContext application;
    private final Context context;
    private final String TAG = this.getClass().getSimpleName();

    public BiometricSetupServiceImpl(ApplicationContext application, Context context, FragmentActivity activity){
        this.application = application;
        this.context = context;
        this.activity = activity;
    }

    private void onLoginSuccessfulFirstLaunch(BiometricCryptoManager biometricCryptoManager,
                                              BiometricPrompt.CryptoObject cryptoObject,
                                              Action<String> onSuccess,
                                              String value) {
        try {
            biometricCryptoManager.encrypt(value, cryptoObject.getCipher());
            AlertDialogFragment.newInstance(activity, builder -> {
                builder.setIcon(R.drawable.warning);
                builder.setTitle(CodebookApplication.getInstance().getString(R.string.setting_TouchID_title));
                builder.setMessage(CodebookApplication.getInstance().getString(R.string.dialog_setTouchID_message));
                // onSuccess runs only once the user taps OK in the non-cancelable confirmation,
                // not as soon as encryption finishes.
                builder.setPositiveButton(R.string.dialog_button_ok, (di, i) -> {
                    di.dismiss();
                    onSuccess.invoke(value);
                });
                builder.setCancelable(false);
            }, (dialog) -> {
                int colorID = ContextCompat.getColor(CodebookApplication.getInstance(), R.color.green_safe);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(colorID);
            }).show();
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Failed to encrypt password for fingerprint authentication");
        }
    }

    /**
     * Records FirstTimeSetup so a later authorize() takes the encryption path again, then passes
     * the value back through onFailure.
     */
    private void onLoginFailureFirstLaunch(Action<String> onFailure, String value) {
        new LocalSettingsRepository().setKeyStoreStatus(BiometricAuthorizer.FirstTimeSetup);
        onFailure.invoke(value);
    }

    @Override
    public void promptUserToEnableBiometricAuthentication(String value, Action<String> onSuccess, Action<String> onFailure, Action<String> onNegative) {
        android.app.AlertDialog.Builder messageBoxBuilder = new android.app.AlertDialog.Builder(activity)
                .setTitle(R.string.setting_TouchID_title);
        // The localized biometric label is substituted into the message's format placeholder.
        String BIOMETRICAL_LABEL = CodebookApplication.getInstance().getString(R.string.text_Biometric);

        messageBoxBuilder.setMessage(String.format(application.getString(R.string.dialog_enablingBiometricAuthentication_message), BIOMETRICAL_LABEL))
                .setPositiveButton(R.string.dialog_ok, (di, i) -> {
                    // The preference is enabled before prompting; the unavailable alert switches
                    // it back off.
                    LocalSettingsRepository localSettingsRepository = new LocalSettingsRepository();
                    localSettingsRepository.setPreferenceBoolean("TouchID",
                            "Enable fingerprint authentication", true);

                    // The error and invalidation callbacks are empty, so those outcomes invoke
                    // none of the three actions.
                    BiometricAuthorizer authorizer = new BiometricAuthorizer(activity, new BiometricAuthenticationListener() {
                        @Override
                        public void success(BiometricCryptoManager biometricCryptoManager, BiometricPrompt.CryptoObject cryptoObject) {
                            onLoginSuccessfulFirstLaunch(biometricCryptoManager, cryptoObject, onSuccess, value);
                        }

                        @Override
                        public void dismissed() {
                            onLoginFailureFirstLaunch(onFailure, value);
                        }

                        @Override
                        public void failure() {
                            // failure() fires for each unrecognized biometric while the prompt
                            // stays open, so onFailure can run more than once in one session.
                            onLoginFailureFirstLaunch(onFailure, value);
                        }

                        @Override
                        public void error(int code, CharSequence errString) {
                        }

                        @Override
                        public void keystorePermanentlyInvalidated() {

                        }
                    });

                    // Without strong biometrics, the unavailable alert's OK ends in dismissed()
                    // and so in onFailure.
                    if(authorizer.isBiometricSupported())
                        authorizer.authorize();
                    else authorizer
                            .alertBiometricCredentialUnavailable();

                    di.dismiss();
                })
                .setNegativeButton(R.string.dialog_alert_button_NoThanks, (di, i) -> {
                    // Declining also records FirstTimeSetup, as a failed enrollment does, before
                    // onNegative runs.
                    new LocalSettingsRepository().setKeyStoreStatus(BiometricAuthorizer.FirstTimeSetup);
                    onNegative.invoke(value);
                    di.dismiss();
                });
        final android.app.AlertDialog alert = messageBoxBuilder.create();
        alert.setOnShowListener(new AlertDialogShowListener(alert));
        alert.show();
    }

    @Override
    public boolean supportsBiometricAuthentication() {
        BiometricManager biometricManager = BiometricManager.from(context);
        // Below API 23 this returns false without calling canAuthenticate. Otherwise it runs the
        // same strong-biometric check as BiometricAuthorizer.isBiometricSupported, but against
        // this instance's context.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ?
                false : biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS;
    }
}
