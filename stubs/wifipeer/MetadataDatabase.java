// Part of the Wi-Fi peer stand-in (see WifiPeer): writes the empty shard metadata database the peer
// hands out before any device has uploaded a shard, in SQLite's file format, with no library.
package wifipeer;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The metadata database as the app lays it out: changeset_databases (the shards, none yet),
 * identifier (one row: the uuid and max_schema 31) and the sqlite_sequence that AUTOINCREMENT
 * needs, one page each. The app's database stand-in (stubs/net/sqlcipher) keeps pages plain and
 * tells a file keyed with the raw sync key by the id in the header's application_id, so that id
 * is written here as KeyCheck.rawKeyId reckons it.
 */
final class MetadataDatabase {
    private static final int PAGE_SIZE = 1024;

    private MetadataDatabase() {
    }

    static byte[] create(byte[] syncKey, UUID uuid) {
        ByteBuffer file = ByteBuffer.allocate(4 * PAGE_SIZE);
        file.put("SQLite format 3\0".getBytes(StandardCharsets.US_ASCII));
        file.putShort((short) PAGE_SIZE).put((byte) 1).put((byte) 1).put((byte) 0).put((byte) 64).put((byte) 32).put((byte) 32);
        file.putInt(1);          // file change counter
        file.putInt(4);          // pages
        file.putInt(0).putInt(0); // no free pages
        file.putInt(1);          // schema cookie
        file.putInt(4);          // schema format
        file.putInt(0).putInt(0);
        file.putInt(1);          // text encoding UTF-8
        file.putInt(1);          // user_version, the schema version the app's migration sets
        file.putInt(0);
        file.putInt(keyId(syncKey));
        file.position(92);
        file.putInt(1);          // version-valid-for, equal to the change counter
        file.putInt(3045000);
        page(file, 0, 100,
                record(1, "table", "changeset_databases", "changeset_databases", 2,
                        "CREATE TABLE changeset_databases ( id INTEGER PRIMARY KEY AUTOINCREMENT, filename TEXT, max_csn INTEGER, size INTEGER)"),
                record(2, "table", "sqlite_sequence", "sqlite_sequence", 3, "CREATE TABLE sqlite_sequence(name,seq)"),
                record(3, "table", "identifier", "identifier", 4,
                        "CREATE TABLE identifier ( id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL, max_schema INTEGER)"));
        page(file, 1, 0);
        page(file, 2, 0, record(1, "identifier", 1));
        page(file, 3, 0, record(1, null, uuid.toString(), 31));
        return file.array();
    }

    /**
     * A table leaf page: its header at offset (100 on the first page, after the file header), the
     * cell pointers after it, and the cells packed at the end of the page.
     */
    private static void page(ByteBuffer file, int index, int offset, byte[]... cells) {
        int start = index * PAGE_SIZE;
        int content = PAGE_SIZE;
        file.position(start + offset);
        file.put((byte) 13).putShort((short) 0).putShort((short) cells.length);
        int pointers = file.position() + 3;
        for (byte[] cell : cells) {
            content -= cell.length;
            file.position(start + content);
            file.put(cell);
            file.putShort(pointers, (short) content);
            pointers += 2;
        }
        file.putShort(start + offset + 5, (short) content);
        file.put(start + offset + 7, (byte) 0);
    }

    /**
     * A table leaf cell: payload size, rowid, then the record (header of serial types, values).
     * Values are null, text or integers that fit one byte.
     */
    private static byte[] record(long rowid, Object... values) {
        ByteArrayOutputStream types = new ByteArrayOutputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Object value : values) {
            if (value == null) {
                varint(types, 0);
            } else if (value instanceof Integer) {
                varint(types, 1);
                body.write((Integer) value);
            } else {
                byte[] text = ((String) value).getBytes(StandardCharsets.UTF_8);
                varint(types, 13 + 2L * text.length);
                body.write(text, 0, text.length);
            }
        }
        int headerSize = types.size() + 1;
        if (headerSize >= 128) {
            headerSize++;
        }
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        varint(payload, headerSize);
        payload.write(types.toByteArray(), 0, types.size());
        payload.write(body.toByteArray(), 0, body.size());
        ByteArrayOutputStream cell = new ByteArrayOutputStream();
        varint(cell, payload.size());
        varint(cell, rowid);
        cell.write(payload.toByteArray(), 0, payload.size());
        return cell.toByteArray();
    }

    /**
     * SQLite's varint, most significant group first, seven bits a byte (values here stay far
     * below the nine-byte form).
     */
    private static void varint(ByteArrayOutputStream out, long value) {
        int groups = 1;
        while (groups < 8 && (value >>> (7 * groups)) != 0) {
            groups++;
        }
        for (int i = groups - 1; i > 0; i--) {
            out.write((int) ((value >>> (7 * i)) & 0x7f) | 0x80);
        }
        out.write((int) (value & 0x7f));
    }

    /**
     * The key id of the database stand-in for a raw key: HMAC-SHA512 keyed with 'R' and the key
     * over "raw key id" and the block number 1, its first four bytes big-endian, 1 in place of 0.
     */
    private static int keyId(byte[] syncKey) {
        try {
            byte[] material = new byte[syncKey.length + 1];
            material[0] = 'R';
            System.arraycopy(syncKey, 0, material, 1, syncKey.length);
            Mac mac = Mac.getInstance("HmacSHA512");
            mac.init(new SecretKeySpec(material, "HmacSHA512"));
            mac.update("raw key id".getBytes(StandardCharsets.US_ASCII));
            int id = ByteBuffer.wrap(mac.doFinal(new byte[] { 0, 0, 0, 1 })).getInt();
            return id == 0 ? 1 : id;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
