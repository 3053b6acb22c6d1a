/*
 * Generates six-digit time-based one-time codes from a Base32 secret. generate reads the step
 * counter from a TotpClock, hash computes HMAC-SHA1 over that counter as eight big-endian bytes,
 * and generate then truncates the 20-byte digest to a number and zero-pads it. Static helpers take
 * the secret out of a URI form and check that it decodes to at least one byte. Any exception
 * raised while generating gives an absent Optional instead of propagating.
 */
package net.zetetic.strip.models;

import android.net.Uri;

import com.google.common.base.Optional;

import java.lang.reflect.UndeclaredThrowableException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.zetetic.strip.helpers.StringHelper;
import timber.log.Timber;

public class Totp {

    private final int[] DIGITS_POWER = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000 };

    private final TotpClock clock;
    private final String secret;

    final int digitsPowerIndex = 6;
    private final String algorithm = "RAW";
    private final String hashFunction = "HmacSHA1";

    final String TAG = this.getClass().getSimpleName();

    public Totp(String secret, TotpClock clock) {
        this.secret = secret;
        this.clock = clock;
    }

    /**
     * A Base32 decoding failure is only logged, which leaves the key null for init. Security
     * exceptions are rethrown unchecked and caught by generate.
     */
    private byte[] hash(String secret, long counter) {

        try {
            Mac hmac = Mac.getInstance(hashFunction);
            SecretKeySpec signKey = null;
            try {
                signKey = new SecretKeySpec(Base32.decode(secret), algorithm);
            } catch (Base32.DecodingException e) {
                Timber.tag(TAG).i(e, "Failure to base32 decode secret");
            }
            hmac.init(signKey);
            return hmac.doFinal(longToBytes(counter));
        } catch (GeneralSecurityException gse) {
            throw new UndeclaredThrowableException(gse);
        }
    }

    /**
     * Pads to six digits to match the modulus chosen by digitsPowerIndex, so 4567 becomes
     * "004567".
     */
    private String leftPadding(int input) {
        return String.format(Locale.US, "%06d", input);
    }

    private byte[] longToBytes(long value) {
        ByteBuffer bb = ByteBuffer.allocate(8);
        bb.putLong(value);
        return bb.array();
    }

    /**
     * Only strings containing "://" are parsed as a URI, and then the "secret" query parameter is
     * returned, which is null when it is absent. Anything else, null included, comes back
     * unchanged.
     */
    public static String parseSecret(String secret) {
        String parsedSecret = secret;
        if(secret != null && secret.contains("://")) {
            Uri uri = Uri.parse(secret);
            parsedSecret = uri.getQueryParameter("secret");
        }
        return parsedSecret;
    }

    public static boolean validateSecret(String secret) {
        boolean status = false;
        try {
            status = !StringHelper.isNullOrEmpty(secret)
                    && Base32.decode(secret).length > 0;
        } catch (Base32.DecodingException e) {
        }
        return status;
    }

    public Optional<String> generate() {
        try {
            byte[] hash = hash(this.secret, clock.getCurrentValue());
            // Dynamic truncation: the low nibble of the last byte selects a 4-byte window
            int offset = hash[hash.length -1] & 0xf;
            // Masking the top byte with 0x7f keeps the 31-bit value non-negative. With a 20-byte
            // digest the offset is at most 15, so offset+3 stays within bounds.
            int bi = (((hash[offset] & 0x7f) << 24)
                    | ((hash[offset +1] & 0xff) << 16)
                    | ((hash[offset +2] & 0xff) << 8)
                    | (hash[offset +3] & 0xff));
            int bo = bi % DIGITS_POWER[digitsPowerIndex];

            String code = leftPadding(bo);

            return Optional.of(code);

        } catch (Exception ex) {
            Timber.tag(TAG).e(ex, "Failed to generate TOTP");
            return Optional.absent();
        }
    }
}
