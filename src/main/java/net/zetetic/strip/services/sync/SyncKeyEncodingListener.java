/*
 * Callbacks marking when sync key encoding and decoding begin and end.
 */
package net.zetetic.strip.services.sync;

public interface SyncKeyEncodingListener {
    void encodingBeginning();
    void encodingEnded();
    void decodingBeginning();
    void decodingEnded();
}
