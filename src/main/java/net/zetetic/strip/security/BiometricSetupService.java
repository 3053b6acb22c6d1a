/*
 * Offers biometric unlock for a value, reporting success, failure or decline through callbacks.
 */
package net.zetetic.strip.security;

import net.zetetic.strip.core.generic.Action;

public interface BiometricSetupService {
    void promptUserToEnableBiometricAuthentication(String value, Action<String> onSuccess, Action<String> onFailure, Action<String> onNegative);
    boolean supportsBiometricAuthentication();
}
