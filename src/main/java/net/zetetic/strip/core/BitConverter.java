package net.zetetic.strip.core;

public class BitConverter {

    /**
     * Upper-case hex of each byte joined by "-", for example "0A-FF-10".
     */
    public static String toString(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 3);
        for (int index = 0; index < bytes.length; index++) {
            if (index > 0) {
                builder.append('-');
            }
            builder.append(String.format("%02X", bytes[index]));
        }
        return builder.toString();
    }
}
