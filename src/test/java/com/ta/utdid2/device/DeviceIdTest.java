/*
 * Checks that UtdidCodec stores a device id ciphered rather than as the id's plain Base64, and
 * that decoding the stored form gives back that id.
 */
package com.ta.utdid2.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdTest {

    @Test
    public void storedIdIsCipheredAndReadsBackAsTheId() {
        UtdidCodec codec = new UtdidCodec();
        // Eighteen bytes of a fixed pattern (0, 13, 26 and so on, wrapping past 127) give a
        // repeatable id; 18 is a multiple of 3, so its Base64 has no padding.
        byte[] raw = new byte[18];
        for (int i = 0; i < raw.length; i++) {
            raw[i] = (byte) (i * 13);
        }
        String id = Base64.encodeToString(raw, Base64.NO_WRAP);
        // the stored form (RC4, then Base64) is not the id's plain Base64, and decodes to the id
        String stored = codec.encodeRaw(raw);
        assertNotEquals(Base64.encodeToString(id.getBytes(), Base64.NO_WRAP), stored);
        assertEquals(id, codec.decodeUtdid(stored));
    }
}
