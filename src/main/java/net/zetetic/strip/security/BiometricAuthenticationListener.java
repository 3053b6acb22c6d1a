/*
 * Callbacks reporting how a biometric authorization attempt ended: success with its cipher,
 * dismissal, rejection, error, or an invalidated key.
 */
package net.zetetic.strip.security;

import androidx.biometric.BiometricPrompt;

public interface BiometricAuthenticationListener {
    void success(BiometricCryptoManager biometricyCryptoManager, BiometricPrompt.CryptoObject cryptoObject);
    void dismissed();
    void failure();
    void error(int code, CharSequence errString);
    void keystorePermanentlyInvalidated();
}
