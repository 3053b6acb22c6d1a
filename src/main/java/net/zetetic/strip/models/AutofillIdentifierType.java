/*
 * Key values for AutofillIdentifier: Unknown, Username, Password and Totp.
 */
package net.zetetic.strip.models;

public enum AutofillIdentifierType {
    Unknown,
    Username,
    Password,
    Totp;
}
