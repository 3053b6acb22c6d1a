/*
 * Runs a strong-biometric prompt bound to a keystore cipher and reports the outcome to a
 * BiometricAuthenticationListener. The stored key-store status chooses between an encryption
 * cipher, used to enroll, and a decryption cipher, used to unlock. The cipher comes from a
 * BiometricCryptoManager that shares this object's LocalSettingsRepository. A successful encrypt
 * run records ValidKeyRegistered, while a missing cipher resets the status to NoKeyRegistered and
 * shows a warning. Nothing is prompted while the repository reports an error lockout.
 */
package net.zetetic.strip.security;

import android.app.AlertDialog;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import javax.crypto.Cipher;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.repositories.LocalSettingsRepository;

import timber.log.Timber;

public class BiometricAuthorizer {

    public static class ErrorCodes {
        /**
         * Codes compared against BiometricPrompt error callbacks; only Cancel is checked here, and
         * it turns that error into a dismissal instead of an error.
         */
        public static final int Cancel = 13, BiometricAuthenticationCanceledByUser = 10;
    }

    private final String TAG = getClass().getSimpleName();
    private final LocalSettingsRepository localSettingsRepository;
    private final FragmentActivity activity;
    private final BiometricAuthenticationListener listener;
    private final BiometricCryptoManager biometricCryptoManager;

    /**
     * Key-store status strings kept in LocalSettingsRepository; NoKeyRegistered and FirstTimeSetup
     * both lead to the encryption path, and any other value leads to decryption.
     */
    public static final String NoKeyRegistered = "NoKeyRegistered";
    public static final String ValidKeyRegistered = "ValidKeyRegistered";
    public static final String FirstTimeSetup = "FirstTimeSetup";

    public BiometricAuthorizer(FragmentActivity activity, BiometricAuthenticationListener listener){
        this.activity = activity;
        this.listener = listener;
        this.localSettingsRepository = new LocalSettingsRepository();
        // The crypto manager gets this same repository instance, so the IV it saves and the status
        // written here go through one settings object.
        this.biometricCryptoManager = new BiometricCryptoManager(this.localSettingsRepository);
    }

    private void fingerPrintErrorCallback(){
        if (listener != null) listener.dismissed();
    }

    /**
     * Shows a non-cancelable warning whose OK button turns the fingerprint preference off, deletes
     * the biometric key and reports dismissed to the listener, so callers finish through that
     * callback.
     */
    public void alertBiometricCredentialUnavailable() {
        AlertDialog.Builder messageBoxBuilder = new AlertDialog.Builder(activity)
                .setIcon(R.drawable.warning)
                .setTitle(R.string.setting_alertNoFingerprintRegistered_title)
                .setMessage(R.string.setting_alertNoFingerprintRegistered_message)
                .setPositiveButton(R.string.button_ok, (di, i) -> {
                    LocalSettingsRepository localSettingsRepository = new LocalSettingsRepository();
                    localSettingsRepository.setPreferenceBoolean("TouchID", "Enable fingerprint authentication", false);
                    biometricCryptoManager.removeKeyFromKeyStore(BiometricCryptoManager.SECRET_KEY_NAME);
                    fingerPrintErrorCallback();
                    di.dismiss();
                });
        final AlertDialog alert = messageBoxBuilder.create();
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Picks the operation from the stored status: FirstTimeSetup gives Encrypt, while
     * ValidKeyRegistered gives Decrypt. Returns without prompting under an error lockout.
     */
    public void authorize() {
        if (localSettingsRepository.getErrorLockOut()) return;
        if (localSettingsRepository.getKeyStoreStatus().equals(NoKeyRegistered) || localSettingsRepository.getKeyStoreStatus().equals(FirstTimeSetup))
            authorize(CipherOperation.Encrypt);
        else authorize(CipherOperation.Decrypt);
    }

    /**
     * True only when a strong-class biometric can authenticate right now; any other
     * canAuthenticate result, such as none enrolled, counts as unsupported.
     */
    public boolean isBiometricSupported(){
        BiometricManager biometricManager = BiometricManager.from(CodebookApplication.getInstance());
        return biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    public void authorize(final CipherOperation operation){
        if (localSettingsRepository.getErrorLockOut()) return;

        Cipher cipher = null;

        try {
            // An explicit Encrypt, or a status with no usable key yet, takes the encryption
            // cipher, even when Decrypt was requested.
            if(operation == CipherOperation.Encrypt || localSettingsRepository.getKeyStoreStatus().equals(NoKeyRegistered) || localSettingsRepository.getKeyStoreStatus().equals(FirstTimeSetup))
                cipher = biometricCryptoManager.getInitializedCipherForEncryption();
            else if (operation == CipherOperation.Decrypt) {
                cipher = biometricCryptoManager.getInitializedCipherForDecryption();
            }
        } catch (KeyPermanentlyInvalidatedException exception) {
            Timber.tag(TAG).i(exception, "Key invalidated");
            if (listener != null) listener.keystorePermanentlyInvalidated();
        }

        if(cipher != null){
            // The CryptoObject ties the cipher to this authentication, because the key can only be
            // used after the user authenticates.
            final BiometricPrompt.CryptoObject cryptoObject = new BiometricPrompt.CryptoObject(cipher);
            BiometricPrompt.AuthenticationCallback authenticationCallback = new BiometricPrompt.AuthenticationCallback() {

                @Override
                public void onAuthenticationError(int errorCode,
                                                  @NonNull CharSequence errString) {
                    // The Cancel code is reported as dismissed; every other error code passes
                    // through to error() with its message.
                    if (listener != null)
                        if(!(errorCode == ErrorCodes.Cancel)) listener.error(errorCode, errString);
                        else listener.dismissed();
                }

                @Override
                public void onAuthenticationFailed() {
                    if (listener != null) listener.failure();
                }

                @Override
                public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult authenticationResult) {
                    // The status is marked valid before the listener runs, so code in success()
                    // already sees ValidKeyRegistered.
                    if (operation == CipherOperation.Encrypt)
                        localSettingsRepository.setKeyStoreStatus(ValidKeyRegistered);

                    if (listener != null)
                        listener.success(biometricCryptoManager, authenticationResult.getCryptoObject());
                }
            };
            BiometricPrompt myBiometricPrompt = new BiometricPrompt(activity, authenticationCallback);
            // Only strong biometrics are allowed, with no device-credential fallback, so negative
            // button text is required. Confirmation is turned off, so a passive biometric
            // completes without an extra tap.
            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(CodebookApplication.getInstance().getString(R.string.biometric_prompt_title))
                    .setSubtitle(CodebookApplication.getInstance().getString(R.string.setting_TouchID))
                    .setNegativeButtonText(CodebookApplication.getInstance().getString(R.string.dialog_button_cancel))
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    .setConfirmationRequired(false)
                    .setDescription(CodebookApplication.getInstance().getString(R.string.biometric_sensor_description))
                    .build();
            myBiometricPrompt.authenticate(promptInfo, cryptoObject);
        }
        else {
            // No usable cipher: reset the key status and warn the user
            localSettingsRepository.setKeyStoreStatus(NoKeyRegistered);

            AlertDialog.Builder messageBoxBuilder = new AlertDialog.Builder(activity)
                    .setIcon(R.drawable.warning)
                    .setTitle(R.string.dialog_warning)
                    .setMessage(R.string.setting_alertMasterPasswordChangedFingerprintsResourcesChanged_message)
                    .setPositiveButton(R.string.dialog_button_ok, (di, i) -> {
                        di.dismiss();
                    });

            final AlertDialog alert = messageBoxBuilder.create();
            alert.setCancelable(false);
            alert.show();
        }
    }
}
