/*
 * Gives every Totp a fixed clock from at, so each code depends only on the secret and the given
 * Unix seconds. Each code is compared as a six-character string, so leading zeros, as in 005924,
 * must be kept.
 */
package net.zetetic.strip.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Totp: the six-digit codes of the RFC 6238 SHA-1 test vectors, a secret written in lower case
 * with spaces (as the sample entry keeps it), a secret read from an otpauth URI, and secrets that
 * are refused.
 */
@RunWith(RobolectricTestRunner.class)
public class TotpTest {

    /** The RFC's SHA-1 key "12345678901234567890" in Base32. */
    private static final String RFC_SECRET = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";

    @Test
    public void codesMatchTheRfc6238TestVectors() {
        long[] times = {59L, 1111111109L, 1111111111L, 1234567890L, 2000000000L, 20000000000L};
        String[] codes = {"287082", "081804", "050471", "005924", "279037", "353130"};
        for (int i = 0; i < times.length; i++) {
            // generate returns an Optional, and get fails the test when no code was produced.
            assertEquals(codes[i], new Totp(RFC_SECRET, at(times[i])).generate().get());
        }
        // The same secret in lower case with spaces must give the same code as the upper-case form
        // at 59 seconds.
        assertEquals("287082", new Totp("gezd gnbv gy3t qojq gezd gnbv gy3t qojq", at(59L)).generate().get());
    }

    @Test
    public void codesKeepAsciiDigitsUnderALocaleWithOtherDigits() {
        Locale old = Locale.getDefault();
        // The default locale is switched to one with non-ASCII digits; the finally block restores
        // it so that later tests keep their own default.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            assertEquals("081804", new Totp(RFC_SECRET, at(1111111109L)).generate().get());
        } finally {
            Locale.setDefault(old);
        }
    }

    @Test
    public void secretsAreReadFromOtpauthUrisAndChecked() {
        String secret = Totp.parseSecret("otpauth://totp/Example:alice@example.com?secret=" + RFC_SECRET + "&issuer=Example");
        assertEquals(RFC_SECRET, secret);
        assertTrue(Totp.validateSecret(secret));
        // A URI with no secret parameter gives null instead of an empty string.
        assertEquals(null, Totp.parseSecret("otpauth://totp/Example?issuer=Example"));
        assertFalse(Totp.validateSecret(null));
        assertFalse(Totp.validateSecret(""));
        assertFalse(Totp.validateSecret("not base32!"));
        // A secret that is not Base32 yields an empty Optional instead of an exception.
        assertFalse(new Totp("not base32!", at(59L)).generate().isPresent());
    }

    private static TotpClock at(long seconds) {
        return new TotpClock() {
            @Override
            public long getCurrentValue() {
                // Each time step is 30 seconds, and integer division truncates: at(59) gives
                // counter 1, and at(1111111109) gives 37037036.
                return seconds / 30;
            }
        };
    }
}
