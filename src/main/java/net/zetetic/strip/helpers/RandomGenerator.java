/*
 * Draws bounded random bytes and ints from a pluggable RandomSource. It uses rejection sampling so
 * the modulo reduction stays unbiased: candidates from the source are redrawn until isBiasedForMax
 * accepts them, then reduced with %.
 */
package net.zetetic.strip.helpers;

import java.nio.ByteBuffer;

public class RandomGenerator {
    private static final int bufferSize = 4;
    private final RandomSource randomSource;

    public RandomGenerator(RandomSource randomSource) {
        this.randomSource = randomSource;
    }

    private byte[] generateRandomBytesFromSource(int length) {
        return randomSource.getRandomBytes(length);

    }

    /**
     * Accepts only values in [0, maxValue / max * max), the largest span that is an exact multiple
     * of max. For example, max 10 with Integer.MAX_VALUE accepts 0..2147483639, so each remainder
     * 0..9 is equally likely; negative values are rejected.
     */
    private static boolean isBiasedForMax(int max, int maxValue, int value) {
        return value >= (maxValue / max * max) || value < 0;
    }

    public byte[] generateRandomBytes(int length) {
        byte[] bytes = new byte[length];
        for (int index = 0; index < length; index++) {
            // With max 127, every stored byte lies in 0..126.
            bytes[index] = randomByte(127);
        }
        return bytes;
    }

    public byte randomByte(int max) {
        if (max <= 0) {
            throw new IllegalArgumentException("max");
        }
        // Reject values that would bias the modulo result
        byte b;
        do {
            b = generateRandomBytesFromSource(1)[0];
        }
        while (isBiasedForMax(max, 127, b));
        return (byte) (b % max);
    }

    public int randomInt(int max) {
        if (max <= 0) {
            throw new IllegalArgumentException("max");
        }
        int randomInt;
        do {
            randomInt = ByteBuffer.wrap(generateRandomBytesFromSource(bufferSize)).getInt();
        } while (isBiasedForMax(max, Integer.MAX_VALUE, randomInt));
        return randomInt % max;
    }
}
