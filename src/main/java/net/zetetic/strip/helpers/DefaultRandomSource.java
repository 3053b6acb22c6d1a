/*
 * Supplies random bytes from a single SecureRandom instance created along with the object.
 */
package net.zetetic.strip.helpers;

import java.security.SecureRandom;

public class DefaultRandomSource implements RandomSource {
    private final SecureRandom random = new SecureRandom();

    @Override
    public byte[] getRandomBytes(int length) {
        return this.random.generateSeed(length);
    }
}
