/*
 * Works in place on buf through static methods that share one Random. encode moves the payload
 * right, writes the header in front and transforms the payload; decode undoes this and moves the
 * payload back to off. Each returns the resulting length, and the caller must leave room after the
 * payload for the header.
 */
package com.elvalio.itelmobiledialer.signalling;

import java.util.Random;

// Advanced packet encodings (levels 1 and 2), in place in buf starting at off.
// Layout: header bytes, then the payload with the keys added cyclically (as addKeys does)
// and XORed with the header. Level 2 picks the header length at random and hides it in the
// first header byte (XORed with the first key byte).
public class SignalEncoder {

    private static final Random random = new Random();

    public static int encode(byte[] buf, int off, int len, byte[] keys, byte[] header, int headerLen) {
        if (off + headerLen + len > buf.length) {
            throw new IllegalArgumentException("no room for the header");
        }
        // System.arraycopy copies overlapping ranges as if through a temporary array, so shifting
        // the payload right within buf keeps it intact.
        System.arraycopy(buf, off, buf, off + headerLen, len);
        System.arraycopy(header, 0, buf, off, headerLen);
        int k = keys == null ? 0 : keys.length;
        for (int i = 0; i < len; i++) {
            int p = off + headerLen + i;
            if (k > 0) {
                // Byte addition wraps modulo 256, and decode XORs first, then subtracts. For
                // example, payload 0x10 with key 0x05 and header byte 0x03 encodes to 0x16 and
                // decodes back to 0x10.
                buf[p] += keys[i % k];
            }
            if (headerLen > 0) {
                buf[p] ^= header[i % headerLen];
            }
        }
        return headerLen + len;
    }

    public static int decode(byte[] buf, int off, int len, int headerLen, byte[] keys) {
        if (headerLen < 0 || len < headerLen) {
            return 0;
        }
        byte[] header = new byte[headerLen];
        // The header is copied out first because decoded bytes are written from off, over it. Each
        // read position stays ahead of the write position, so no unread byte is overwritten.
        System.arraycopy(buf, off, header, 0, headerLen);
        int k = keys == null ? 0 : keys.length;
        int n = len - headerLen;
        for (int i = 0; i < n; i++) {
            byte b = buf[off + headerLen + i];
            if (headerLen > 0) {
                b ^= header[i % headerLen];
            }
            if (k > 0) {
                b -= keys[i % k];
            }
            buf[off + i] = b;
        }
        return n;
    }

    public static int encodeWithRandomHeader(byte[] buf, int off, int len, byte[] keys) {
        int room = buf.length - off - len;
        if (room < 1) {
            throw new IllegalArgumentException("no room for the header");
        }
        // The header is 8 to 39 bytes long, cut to the room left, so a single free byte gives a
        // one-byte header.
        int headerLen = Math.min(8 + random.nextInt(32), room);
        byte[] header = new byte[headerLen];
        for (int i = 1; i < headerLen; i++) {
            header[i] = (byte) (random.nextInt(135) + 1);
        }
        header[0] = (byte) (headerLen ^ keyByte(keys));
        return encode(buf, off, len, keys, header, headerLen);
    }

    public static int decodeWithRandomHeader(byte[] buf, int off, int len, byte[] keys) {
        if (len < 1) {
            return 0;
        }
        // & 0xFF turns the signed byte into a value from 0 to 255. A recovered length above len
        // makes decode return 0.
        return decode(buf, off, len, (buf[off] ^ keyByte(keys)) & 0xFF, keys);
    }

    private static int keyByte(byte[] keys) {
        return keys == null || keys.length == 0 ? 0 : keys[0] & 0xFF;
    }
}
