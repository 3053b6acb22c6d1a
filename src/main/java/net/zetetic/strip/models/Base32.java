/*
 * Converts bytes to and from Base32 text using the 32-symbol table below. Encoding shifts each
 * byte into an int buffer, emits five bits at a time and pads to a multiple of eight characters.
 * Decoding reverses this, skips padding and white space, and throws DecodingException on null or
 * on any character outside the table.
 */
package net.zetetic.strip.models;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

/**
 * Base32 of RFC 4648 (alphabet A-Z, 2-7, "=" padding). Decoding ignores case, white space and
 * padding.
 */
public class Base32 {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    public static class DecodingException extends Exception {
        public DecodingException(String message) {
            super(message);
        }
    }

    public static String encode(byte[] data) {
        // Each 5 input bytes give 8 characters, so 1 byte reserves (1 + 4) / 5 * 8 = 8.
        StringBuilder builder = new StringBuilder((data.length + 4) / 5 * 8);
        int buffer = 0;
        int bits = 0;
        for (byte value : data) {
            // Older bits shift off the top of the int; only the low bits still counted by bits are
            // read.
            buffer = (buffer << 8) | (value & 0xFF);
            bits += 8;
            while (bits >= 5) {
                builder.append(ALPHABET.charAt((buffer >> (bits - 5)) & 0x1F));
                bits -= 5;
            }
        }
        if (bits > 0) {
            // Zero-fills the last group, so byte 0xFF gives '7' (31), then 111 becomes 11100 (28,
            // '4'), padded to "74======".
            builder.append(ALPHABET.charAt((buffer << (5 - bits)) & 0x1F));
        }
        while (builder.length() % 8 != 0) {
            builder.append('=');
        }
        return builder.toString();
    }

    public static byte[] decode(String text) throws DecodingException {
        if (text == null) {
            throw new DecodingException("No text to decode");
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int buffer = 0;
        int bits = 0;
        for (char character : text.toUpperCase(Locale.ROOT).toCharArray()) {
            if (character == '=' || Character.isWhitespace(character)) {
                continue;
            }
            int value = ALPHABET.indexOf(character);
            if (value < 0) {
                throw new DecodingException("Invalid Base32 character: " + character);
            }
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                // Fewer than 8 bits left at the end are dropped, since they are padding.
                output.write((buffer >> (bits - 8)) & 0xFF);
                bits -= 8;
            }
        }
        return output.toByteArray();
    }
}
