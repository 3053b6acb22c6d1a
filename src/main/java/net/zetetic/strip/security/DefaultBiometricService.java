/*
 * Default BiometricService backed by LocalSettingsRepository and the androidx BiometricManager.
 * Authentication goes through a new BiometricAuthorizer on each call. The hardware status checks
 * for strong biometrics. The key status combines the fingerprint preference, the lockout flag and
 * the stored status string. Key removal resets the status and deletes the keystore key.
 */
package net.zetetic.strip.security;

import android.os.Build;

import androidx.biometric.BiometricManager;
import androidx.fragment.app.FragmentActivity;

import net.zetetic.strip.core.ApplicationContext;
import net.zetetic.strip.core.Consumer;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.VisualPreference;
import net.zetetic.strip.repositories.LocalSettingsRepository;

import timber.log.Timber;

public class DefaultBiometricService implements BiometricService {

    private final LocalSettingsRepository settingsRepository;
    private final ApplicationContext context;
    private final String TAG = getClass().getSimpleName();

    public DefaultBiometricService(){
        this(CodebookApplication.getInstance(), new LocalSettingsRepository());
    }

    public DefaultBiometricService(ApplicationContext context, LocalSettingsRepository settingsRepository) {
        this.context = context;
        this.settingsRepository = settingsRepository;
    }

    @Override
    public void authenticate(FragmentActivity activity, BiometricAuthenticationListener listener, Consumer<BiometricAuthorizer> hardwareNotSupportedConsumer) {
        BiometricAuthorizer authorizer = new BiometricAuthorizer(activity, listener);
        // Unsupported hardware hands the unused authorizer to the consumer; with a null consumer
        // the call does nothing.
        if (authorizer.isBiometricSupported())
            authorizer.authorize();
        else if (hardwareNotSupportedConsumer != null)
            hardwareNotSupportedConsumer.accept(authorizer);
    }

    @Override
    public BiometricHardwareStatus getBiometricHardwareStatus() {
        // The status stays unsupported below API 23 or when the check throws.
        BiometricHardwareStatus status = BiometricHardwareStatus.HardwareNotSupported;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            try {
                BiometricManager biometricManager = BiometricManager.from(CodebookApplication.getInstance());
                boolean isSupported = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS;
                status = isSupported ? BiometricHardwareStatus.HardwareSupported : status;
            } catch(Exception e) {
                Timber.tag(TAG).e(e, "Failed to determine fingerprint hardware support");
            }
        }

        return status;
    }

    @Override
    public BiometricKeyStatus getKeyStatus() {
        // A lockout outranks every stored status, because the first case requires no lockout. For
        // example, the preference off with ValidKeyRegistered and no lockout matches no case and
        // stays NoKeyRegistered, as do unknown strings and any exception.
        BiometricKeyStatus status = BiometricKeyStatus.NoKeyRegistered;

        try {
            // The setting is read as a VisualPreference whose Value holds the boolean; a null or
            // non-boolean Value throws and falls back to NoKeyRegistered.
            VisualPreference fingerprintPreference = (VisualPreference) settingsRepository.getPreferenceBoolean(
                    "TouchID",
                    "TouchID",
                    VisualPreference.Titles.EnableBiometricAuthentication,
                    "Enable fingerprint authentication").getValue();

            boolean hasErrorLockout = settingsRepository.getErrorLockOut();
            String keyStoreStatus = settingsRepository.getKeyStoreStatus();
            boolean fingerprintsEnabled = (boolean) fingerprintPreference.Value;

            if (fingerprintsEnabled && BiometricAuthorizer.ValidKeyRegistered.equals(keyStoreStatus) && !hasErrorLockout){
                status = BiometricKeyStatus.ValidKeyRegistered;
            } else if(hasErrorLockout){
                status = BiometricKeyStatus.LockedOutError;
            } else if("MasterPassChanged".equals(keyStoreStatus)){
                status = BiometricKeyStatus.MasterPasswordChanged;
            } else if(BiometricAuthorizer.FirstTimeSetup.equals(keyStoreStatus)){
                status = BiometricKeyStatus.FirstTimeSetup;
            } else if(BiometricAuthorizer.NoKeyRegistered.equals(keyStoreStatus)){
                status = BiometricKeyStatus.NoKeyRegistered;
            }

        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Failed to determine key status for fingerprint service");
        }
        return status;
    }

    @Override
    public void removeBiometricKey() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The status is reset before the key is deleted, so even if deletion fails, the next
            // authorize() takes the encryption path; below API 23 nothing changes.
            settingsRepository.setKeyStoreStatus(BiometricAuthorizer.NoKeyRegistered);
            new BiometricCryptoManager(settingsRepository).removeKeyFromKeyStore(BiometricCryptoManager.SECRET_KEY_NAME);
        }
    }
}
