// Stand-in for the desktop program that Wi-Fi sync talks to (it cannot be had here): a small
// working replacement written from what NetworkSessionSyncEvaluator sends and reads. It keeps the
// shared shards and their metadata database in one folder and listens on 127.0.0.1 only.
package wifipeer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * One device at a time, in the order the evaluator speaks; numbers are big-endian longs:
 * <ol>
 * <li>the device sends the protocol number (3), the operation (1 sync, 2 overwrite, 3 restore,
 * 4 merge), the conflict authority, the length of its name and the name;</li>
 * <li>each side sends 1024 random bytes and answers the other's with their HMAC-SHA1 under the raw
 * sync key, the device first; the device checks the answer, and on a wrong one the peer ends the
 * session;</li>
 * <li>the peer sends a status (0, or 32 for another protocol), then the size and bytes of the
 * metadata database, a fresh one for an overwrite, so that the device's data replaces the
 * shared data;</li>
 * <li>the device sends the length of the names of the shards it wants (0 for none) and the names,
 * joined with commas; the peer sends each shard's bytes, the sizes being in the metadata;</li>
 * <li>the device sends the status of its own sync; on success, the size of the updated metadata
 * (0 when it has nothing to upload), or else the metadata, the length and name of its new shard,
 * and the shard's size and bytes; the peer stores them and sends a last status (0).</li>
 * </ol>
 */
public class WifiPeer {
    public static final int DEFAULT_PORT = 57419;
    static final String METADATA_FILE = "codebook-metadata.db";
    private static final long PROTOCOL = 3;
    private static final long OVERWRITE = 2;
    private static final long SUCCESS = 0;
    private static final long PROTOCOL_MISMATCH = 32;
    private static final int MESSAGE_SIZE = 1024;
    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    private final File folder;
    private final byte[] syncKey;
    private final ServerSocket server;
    private final SecureRandom random = new SecureRandom();

    /**
     * The sync key in its text form (Base32, as the app's SyncKey prints it). An empty folder gets
     * a metadata database with no shards.
     */
    public WifiPeer(File folder, String syncKey, int port) throws IOException {
        this.folder = folder;
        this.syncKey = decode(syncKey);
        File metadata = new File(folder, METADATA_FILE);
        if (!metadata.exists()) {
            folder.mkdirs();
            Files.write(metadata.toPath(), MetadataDatabase.create(this.syncKey, UUID.randomUUID()));
        }
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: WifiPeer FOLDER SYNC_KEY [PORT]");
            System.exit(2);
        }
        int port = args.length > 2 ? Integer.parseInt(args[2]) : DEFAULT_PORT;
        WifiPeer peer = new WifiPeer(new File(args[0]), args[1], port);
        System.out.printf("Wi-Fi peer on 127.0.0.1:%d, shards in %s%n", port, new File(args[0]).getAbsolutePath());
        peer.serve();
    }

    /** Serves on a daemon thread until stop. */
    public WifiPeer start() {
        Thread thread = new Thread(this::serve, "wifipeer");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                // A device that stops answering does not hold the peer for long.
                socket.setSoTimeout(120_000);
                session(new DataInputStream(socket.getInputStream()), new DataOutputStream(socket.getOutputStream()));
            } catch (IOException e) {
                if (!server.isClosed()) {
                    System.err.println("wifipeer: session ended: " + e);
                }
            }
        }
    }

    private void session(DataInputStream in, DataOutputStream out) throws IOException {
        long protocol = in.readLong();
        long operation = in.readLong();
        in.readLong(); // the conflict authority, which only the device uses
        String device = new String(read(in, in.readLong()), StandardCharsets.UTF_8);

        byte[] challenge = read(in, MESSAGE_SIZE);
        byte[] message = new byte[MESSAGE_SIZE];
        random.nextBytes(message);
        out.write(message);
        byte[] answer = read(in, 20);
        out.write(hmac(challenge));
        if (!MessageDigest.isEqual(answer, hmac(message))) {
            System.err.printf("wifipeer: %s does not hold the sync key%n", device);
            return;
        }
        if (protocol != PROTOCOL) {
            out.writeLong(PROTOCOL_MISMATCH);
            return;
        }
        out.writeLong(SUCCESS);

        File metadataFile = new File(folder, METADATA_FILE);
        boolean overwrite = operation == OVERWRITE;
        byte[] metadata = overwrite ? MetadataDatabase.create(syncKey, UUID.randomUUID()) : Files.readAllBytes(metadataFile.toPath());
        out.writeLong(metadata.length);
        out.write(metadata);

        long requested = in.readLong();
        if (requested > 0) {
            for (String name : new String(read(in, requested), StandardCharsets.UTF_8).split(",")) {
                out.write(Files.readAllBytes(shard(name).toPath()));
            }
        }

        if (in.readLong() != SUCCESS) {
            return;
        }
        long metadataSize = in.readLong();
        if (metadataSize > 0) {
            byte[] updated = read(in, metadataSize);
            File shard = shard(new String(read(in, in.readLong()), StandardCharsets.UTF_8));
            byte[] data = read(in, in.readLong());
            if (overwrite) {
                for (File old : folder.listFiles((dir, name) -> name.startsWith("codebook-changesets-"))) {
                    old.delete();
                }
            }
            store(shard, data);
            store(metadataFile, updated);
            System.out.printf("wifipeer: %s uploaded %s%n", device, shard.getName());
        }
        out.writeLong(SUCCESS);
    }

    /** Only plain names inside the folder. */
    private File shard(String name) throws IOException {
        File file = new File(folder, name);
        if (!file.getName().equals(name)) {
            throw new IOException("not a shard name: " + name);
        }
        return file;
    }

    /** Written beside the target and moved over it, so a broken session leaves no half file. */
    private static void store(File target, byte[] data) throws IOException {
        File temporary = new File(target.getParentFile(), target.getName() + ".part");
        Files.write(temporary.toPath(), data);
        Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static byte[] read(DataInputStream in, long size) throws IOException {
        if (size < 0 || size > Integer.MAX_VALUE) {
            throw new IOException("bad size " + size);
        }
        byte[] bytes = new byte[(int) size];
        in.readFully(bytes);
        return bytes;
    }

    private byte[] hmac(byte[] message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(syncKey, "HmacSHA1"));
            return mac.doFinal(message);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Base32 (RFC 4648), case, spaces and padding ignored; a sync key is 32 bytes. */
    private static byte[] decode(String text) {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        int buffer = 0;
        int bits = 0;
        for (char c : text.toUpperCase().toCharArray()) {
            if (c == '=' || Character.isWhitespace(c)) {
                continue;
            }
            int value = BASE32.indexOf(c);
            if (value < 0) {
                throw new IllegalArgumentException("not Base32: " + c);
            }
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                bytes.write((buffer >> (bits - 8)) & 0xff);
                bits -= 8;
            }
        }
        if (bytes.size() != 32) {
            throw new IllegalArgumentException("a sync key is 32 bytes, this is " + bytes.size());
        }
        return bytes.toByteArray();
    }
}
