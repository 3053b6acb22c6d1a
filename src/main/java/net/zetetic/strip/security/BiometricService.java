/*
 * Entry point for biometric unlock: authenticate, report hardware and key state, and remove the
 * key; the consumer handles unsupported hardware.
 */
package net.zetetic.strip.security;

import androidx.fragment.app.FragmentActivity;

import net.zetetic.strip.core.Consumer;

public interface BiometricService {
    void authenticate(FragmentActivity activity, BiometricAuthenticationListener listener, Consumer<BiometricAuthorizer> hardwareNotSupportedConsumer);
    BiometricHardwareStatus getBiometricHardwareStatus();
    BiometricKeyStatus getKeyStatus();
    void removeBiometricKey();
}
