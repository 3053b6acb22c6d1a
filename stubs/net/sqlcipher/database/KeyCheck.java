// A replacement for SQLCipher used here: it checks keys but does not encrypt pages.
package net.sqlcipher.database;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The key check kept for each keyed database, since its pages are not encrypted.
 *
 * A keyed database carries a random non-zero id in its header (PRAGMA application_id), which is
 * copied with the file, so a copied or exported file keeps its key. The id names a record in the
 * key directory (databases/.sqlcipher-keys of the application) holding a random salt and the
 * PBKDF2-HMAC-SHA512 of the key. Id 0 means a database opened without a key. Rekeying gives the
 * database a new id and record, and old records stay, so older copies keep their old key.
 * A raw key (the sync key) needs no record: its id is taken from the key (rawKeyId), so a file
 * keyed with it opens on any device with that key, as the shards of a sync do.
 */
final class KeyCheck {
    private static final Pattern RAW_KEY = Pattern.compile("^x'((?:[0-9a-fA-F]{2})+)'$");
    private static final int PASSPHRASE_ITERATIONS = 64000;
    private static final int RAW_KEY_ITERATIONS = 1000;
    private static final SecureRandom random = new SecureRandom();
    private static volatile Context context;

    private KeyCheck() {
    }

    static void setContext(Context value) {
        Context application = value.getApplicationContext();
        context = application != null ? application : value;
    }

    /**
     * Null for no key (null or empty). A key written x'HEX' is a raw key, anything else a
     * passphrase; the first byte tells them apart, as SQLCipher also treats them as different
     * keys.
     */
    static byte[] material(Object key) {
        if (key == null) {
            return null;
        }
        if (key instanceof byte[]) {
            byte[] bytes = (byte[]) key;
            return bytes.length == 0 ? null : prefixed('R', bytes);
        }
        String text = key.toString();
        if (text.isEmpty()) {
            return null;
        }
        Matcher raw = RAW_KEY.matcher(text);
        return raw.matches() ? prefixed('R', hex(raw.group(1))) : prefixed('P', text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Throws as SQLCipher does when the key does not fit the database with this id.
     */
    static void verify(long id, byte[] material) {
        boolean fits = id == 0 ? material == null : material != null && (id == rawKeyId(material) || matches(id, material));
        if (!fits) {
            throw new SQLiteException("file is not a database");
        }
    }

    /**
     * Records a key under a new id and returns the id, to be written into the database header.
     */
    static int register(byte[] material) {
        int id = rawKeyId(material);
        if (id != 0) {
            return id;
        }
        File directory = directory();
        do {
            id = random.nextInt();
        } while (id == 0 || record(directory, id).exists());
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        int iterations = material[0] == 'P' ? PASSPHRASE_ITERATIONS : RAW_KEY_ITERATIONS;
        byte[] hash = pbkdf2("HmacSHA512", material, salt, iterations, 32);
        String line = String.format(Locale.ROOT, "v1 %d %s %s\n", iterations, hex(salt), hex(hash));
        try {
            File temporary = File.createTempFile("key", ".tmp", directory);
            Files.write(temporary.toPath(), line.getBytes(StandardCharsets.US_ASCII));
            Files.move(temporary.toPath(), record(directory, id).toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new SQLiteException("unable to record the key check: " + e.getMessage());
        }
        return id;
    }

    /**
     * For a raw key, the first four bytes of HMAC-SHA512 keyed with its material (PBKDF2 of one
     * iteration) over "raw key id" and the block number 1, read big-endian, 1 in place of 0; 0 for
     * a passphrase.
     */
    static int rawKeyId(byte[] material) {
        if (material[0] != 'R') {
            return 0;
        }
        byte[] id = pbkdf2("HmacSHA512", material, "raw key id".getBytes(StandardCharsets.US_ASCII), 1, 4);
        int value = ((id[0] & 0xff) << 24) | ((id[1] & 0xff) << 16) | ((id[2] & 0xff) << 8) | (id[3] & 0xff);
        return value == 0 ? 1 : value;
    }

    private static boolean matches(long id, byte[] material) {
        File file = record(directory(), (int) id);
        if (!file.exists()) {
            return false;
        }
        try {
            String[] parts = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim().split(" ");
            byte[] expected = hex(parts[3]);
            byte[] actual = pbkdf2("HmacSHA512", material, hex(parts[2]), Integer.parseInt(parts[1]), expected.length);
            return MessageDigest.isEqual(expected, actual);
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * PBKDF2 (RFC 8018) over raw bytes, with the given HMAC from javax.crypto.
     */
    static byte[] pbkdf2(String macName, byte[] password, byte[] salt, int iterations, int length) {
        try {
            Mac mac = Mac.getInstance(macName);
            // SecretKeySpec refuses an empty key; HMAC pads a short key with zeros, so one zero
            // byte is the same key.
            mac.init(new SecretKeySpec(password.length == 0 ? new byte[1] : password, macName));
            int size = mac.getMacLength();
            byte[] output = new byte[length];
            for (int block = 1, offset = 0; offset < length; block++, offset += size) {
                mac.update(salt);
                mac.update(new byte[] { (byte) (block >>> 24), (byte) (block >>> 16), (byte) (block >>> 8), (byte) block });
                byte[] u = mac.doFinal();
                byte[] t = u.clone();
                for (int i = 1; i < iterations; i++) {
                    u = mac.doFinal(u);
                    for (int j = 0; j < t.length; j++) {
                        t[j] ^= u[j];
                    }
                }
                System.arraycopy(t, 0, output, offset, Math.min(size, length - offset));
            }
            return output;
        } catch (GeneralSecurityException e) {
            throw new SQLiteException("PBKDF2 failed: " + e.getMessage());
        }
    }

    private static File directory() {
        Context current = context;
        if (current == null) {
            throw new IllegalStateException("SQLiteDatabase.loadLibs(Context) must be called before a keyed database is opened");
        }
        File directory = current.getDatabasePath(".sqlcipher-keys");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new SQLiteException("unable to create " + directory);
        }
        return directory;
    }

    private static File record(File directory, int id) {
        return new File(directory, String.format(Locale.ROOT, "%08x.key", id));
    }

    private static byte[] prefixed(char kind, byte[] bytes) {
        byte[] result = new byte[bytes.length + 1];
        result[0] = (byte) kind;
        System.arraycopy(bytes, 0, result, 1, bytes.length);
        return result;
    }

    static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format(Locale.ROOT, "%02x", b));
        }
        return builder.toString();
    }
}
