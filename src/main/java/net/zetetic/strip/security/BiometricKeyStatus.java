/*
 * Biometric key state derived from the stored status string and settings.
 */
package net.zetetic.strip.security;

public enum BiometricKeyStatus {
    NoKeyRegistered,
    ValidKeyRegistered,
    MasterPasswordChanged,
    FirstTimeSetup,
    LockedOutError
}
