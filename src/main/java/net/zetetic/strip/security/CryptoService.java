package net.zetetic.strip.security;

/**
 * Derives a key from a salt and round count, and computes an HMAC over data.
 */
public interface CryptoService {
    byte[] computeDerivedKey(byte[] key, byte[] salt, int rounds);
    byte[] computeHMAC(byte[] key, byte[] data);
}
