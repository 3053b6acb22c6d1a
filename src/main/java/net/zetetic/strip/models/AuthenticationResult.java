/*
 * Outcome of checking a password: either invalid or valid.
 */
package net.zetetic.strip.models;

public enum AuthenticationResult {
    InvalidPassword,
    ValidPassword
}
