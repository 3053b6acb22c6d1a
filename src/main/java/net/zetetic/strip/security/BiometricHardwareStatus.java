/*
 * Whether strong biometric authentication is available on the device.
 */
package net.zetetic.strip.security;

public enum BiometricHardwareStatus {
    HardwareNotSupported,
    HardwareSupported
}
