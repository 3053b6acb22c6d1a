// Stand-in for the Play licensing library's Base64 (served by no registry), used here: encode, encodeWebSafe, decode.
package com.google.android.vending.licensing.util;

public class Base64 {

    /** Standard alphabet, padded, on one line. */
    public static String encode(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    /** URL-safe alphabet ('-' and '_'), padded only when doPadding is true. */
    public static String encodeWebSafe(byte[] source, boolean doPadding) {
        java.util.Base64.Encoder encoder = java.util.Base64.getUrlEncoder();
        return (doPadding ? encoder : encoder.withoutPadding()).encodeToString(source);
    }

    /**
     * Standard alphabet; input that is not valid Base64 throws Base64DecoderException. As in the
     * library, the value ends at the padding: '=' signs past the ones needed are not counted.
     */
    public static byte[] decode(String s) throws Base64DecoderException {
        try {
            return java.util.Base64.getDecoder().decode(s.replaceAll("=+$", ""));
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
