package net.zetetic.strip.helpers;

/**
 * The SecureRandom fixes were needed only on Android 4.3 (API 18) and older, where the default
 * PRNG could be seeded poorly. The app's minimum SDK is above those releases, so applying them
 * leaves the platform's own provider in place.
 */
public final class PRNGFixes {

    public static void apply() {
    }
}
