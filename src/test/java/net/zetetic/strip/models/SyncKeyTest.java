/*
 * Checks that a generated key's text parses back to the same raw bytes, and that isValid refuses
 * three texts: one with a first character outside the Base32 alphabet, one cut to 48 characters,
 * and one eight characters too long.
 */
package net.zetetic.strip.models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncKeyTest {

    @Test
    public void theKeyTextRoundTripsAndTextThatIsNotA32ByteBase32KeyIsRefused() {
        SyncKey key = SyncKey.generateNew();
        String text = key.toString();
        assertArrayEquals(key.getRawKey(), new SyncKey(text).getRawKey());

        assertFalse(new SyncKey("1" + text.substring(1)).isValid());
        assertFalse(new SyncKey(text.substring(0, 48)).isValid());
        assertFalse(new SyncKey(text + "AAAAAAAA").isValid());
    }
}
