package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;
import org.junit.Test;

public class SignalEncoderTest {
    private static final byte[] KEYS = "8472615".getBytes();
    private final Random random = new Random(7);

    private byte[] payload(int len) {
        byte[] p = new byte[len];
        random.nextBytes(p);
        return p;
    }

    @Test
    public void levelOneRoundTrips() {
        byte[] header = {5, 77, 12, -126, 1, 99, 42, 3, 64, 18};
        for (int len : new int[] {0, 1, 9, 10, 11, 300, 1990}) {
            byte[] plain = payload(len);
            byte[] buf = new byte[3 + len + header.length];
            System.arraycopy(plain, 0, buf, 3, len);
            int n = SignalEncoder.encode(buf, 3, len, KEYS, header, header.length);
            assertEquals(len + header.length, n);
            if (len > 10) assertFalse(Arrays.equals(plain, Arrays.copyOfRange(buf, 3 + header.length, 3 + n)));
            assertEquals(len, SignalEncoder.decode(buf, 3, n, header.length, KEYS));
            assertArrayEquals(plain, Arrays.copyOfRange(buf, 3, 3 + len));
        }
    }

    @Test
    public void levelOneWithoutKeysOrHeader() {
        byte[] plain = payload(50);
        byte[] buf = plain.clone();
        int n = SignalEncoder.encode(buf, 0, 50, new byte[0], new byte[0], 0);
        assertEquals(50, SignalEncoder.decode(buf, 0, n, 0, new byte[0]));
        assertArrayEquals(plain, buf);
    }

    @Test(expected = IllegalArgumentException.class)
    public void levelOneRefusesToPassTheBufferEnd() {
        SignalEncoder.encode(new byte[20], 0, 15, KEYS, new byte[10], 10);
    }

    @Test
    public void levelTwoRoundTrips() {
        for (int len : new int[] {0, 1, 37, 500, 1999}) {
            for (int room : new int[] {1, 2, 20, 100}) {
                byte[] plain = payload(len);
                byte[] buf = new byte[4 + len + room];
                System.arraycopy(plain, 0, buf, 4, len);
                int n = SignalEncoder.encodeWithRandomHeader(buf, 4, len, KEYS);
                assertTrue(n > len && n <= len + room);
                assertEquals(len, SignalEncoder.decodeWithRandomHeader(buf, 4, n, KEYS));
                assertArrayEquals(plain, Arrays.copyOfRange(buf, 4, 4 + len));
            }
        }
    }

    @Test
    public void levelTwoHeaderLengthVaries() {
        byte[] buf = new byte[200];
        int first = SignalEncoder.encodeWithRandomHeader(buf, 0, 10, KEYS);
        boolean varied = false;
        for (int i = 0; i < 20 && !varied; i++) {
            varied = SignalEncoder.encodeWithRandomHeader(new byte[200], 0, 10, KEYS) != first;
        }
        assertTrue(varied);
    }
}
