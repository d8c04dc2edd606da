package localswitch;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;

// Part of the stand-in for the operator's switch: the switch's side of the dialer's packet encodings,
// set from the same profile fields (header, footer, keys, XOR, advanced level). Level 0 with XOR: a random
// header of the header's length, the payload XORed with it. Level 0 without: HEADER, the payload plus the
// keys, FOOTER. Levels 1 and 2: a random header (level 2: of random length, kept in its first byte XOR the
// first key byte), the payload plus the keys, XORed with the header. The dialer may pad what it sends.
public class Codec {
    final int level;
    final boolean xor;
    final byte[] header, footer, keys;
    final Random random = new Random();

    public Codec(int level, boolean xor, byte[] header, byte[] footer, byte[] keys) {
        this.level = level;
        this.xor = xor;
        this.header = header;
        this.footer = footer;
        this.keys = keys;
    }

    // the length of the profile's header, which also leads the TCP frames
    public static int headerLength(Codec c) {
        return c == null ? 0 : c.header.length;
    }

    public static byte[] decode(Codec c, byte[] b, int n) {
        return c == null ? Arrays.copyOf(b, n) : c.decode(b, n);
    }

    public static byte[] encode(Codec c, byte[] b) {
        return c == null ? b : c.encode(b);
    }

    byte[] decode(byte[] b, int n) {
        int hl = level == 2 ? (b[0] ^ keys[0]) & 0xFF : header.length, end = n;
        if (level == 0 && !xor) {
            for (int i = n - footer.length; footer.length > 0 && i >= hl; i--) {
                if (Arrays.equals(b, i, i + footer.length, footer, 0, footer.length)) {
                    end = i;
                    break;
                }
            }
        }
        byte[] out = new byte[Math.max(0, end - hl)];
        for (int i = 0; i < out.length; i++) {
            int x = b[hl + i];
            if (level > 0 || xor) x ^= b[i % hl];
            if (level > 0 || !xor) x -= keys[i % keys.length];
            out[i] = (byte) x;
        }
        return out;
    }

    byte[] encode(byte[] plain) {
        byte[] h = header;
        if (level > 0 || xor) {
            h = new byte[level == 2 ? 8 + random.nextInt(32) : header.length];
            for (int i = 0; i < h.length; i++) h[i] = (byte) (1 + random.nextInt(135));
            if (level == 2) h[0] = (byte) (h.length ^ keys[0]);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(h, 0, h.length);
        for (int i = 0; i < plain.length; i++) {
            int x = plain[i];
            if (level > 0 || !xor) x += keys[i % keys.length];
            if (level > 0 || xor) x ^= h[i % h.length];
            out.write(x);
        }
        if (level == 0 && !xor) out.write(footer, 0, footer.length);
        return out.toByteArray();
    }
}
