package net.zetetic.strip.security;

/**
 * Selects whether the prompt's cipher encrypts a new value or decrypts the stored one.
 */
public enum CipherOperation{
    Encrypt,
    Decrypt
}
