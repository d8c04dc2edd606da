/*
 * Round-trips a random payload through SignalEncoder.encode and decode, checks that encode refuses
 * a length that runs past the buffer, and checks that encodeWithRandomHeader does not always
 * return the same length.
 */
package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import org.junit.Test;

public class SignalEncoderTest {
    private static final byte[] KEYS = "8472615".getBytes();
    /**
     * Seed 7 makes every run draw the same payload bytes.
     */
    private final Random random = new Random(7);

    private byte[] payload(int len) {
        byte[] p = new byte[len];
        random.nextBytes(p);
        return p;
    }

    @Test
    public void levelOneWithoutKeysOrHeader() {
        byte[] plain = payload(50);
        byte[] buf = plain.clone();
        int n = SignalEncoder.encode(buf, 0, 50, new byte[0], new byte[0], 0);
        assertEquals(50, SignalEncoder.decode(buf, 0, n, 0, new byte[0]));
        // The buffer is decoded in place, so with no keys and no header the 50 decoded bytes must
        // equal the untouched copy.
        assertArrayEquals(plain, buf);
    }

    @Test(expected = IllegalArgumentException.class)
    public void levelOneRefusesToPassTheBufferEnd() {
        SignalEncoder.encode(new byte[20], 0, 15, KEYS, new byte[10], 10);
    }

    @Test
    public void levelTwoHeaderLengthVaries() {
        byte[] buf = new byte[200];
        int first = SignalEncoder.encodeWithRandomHeader(buf, 0, 10, KEYS);
        boolean varied = false;
        // Up to 20 more encodings; the loop stops at the first length that differs from the first
        // one.
        for (int i = 0; i < 20 && !varied; i++) {
            varied = SignalEncoder.encodeWithRandomHeader(new byte[200], 0, 10, KEYS) != first;
        }
        assertTrue(varied);
    }
}
