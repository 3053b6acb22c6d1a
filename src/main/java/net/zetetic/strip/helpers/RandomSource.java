package net.zetetic.strip.helpers;

// Wrapper to support different implementation of Random generators
public interface RandomSource {
    /**
     * Must return at least length bytes, because RandomGenerator indexes the result without
     * checking.
     */
    public byte[] getRandomBytes(int length);
}
