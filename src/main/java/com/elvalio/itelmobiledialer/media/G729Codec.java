/*
 * Two stateless static functions map one frame of 80 samples to 10 bytes and back. MediaStream
 * encodes with them and AudioPlayer decodes.
 */
package com.elvalio.itelmobiledialer.media;

/**
 * STAND-IN for the G.729 codec (no pure-Java G.729 is served on Maven Central): it keeps only
 * G.729's frame sizes, 80 PCM samples (10 ms at 8 kHz) to a 10-byte frame. Each byte is the
 * square-root-companded mean of 8 samples; decoding holds that value for the 8 samples.
 */
public final class G729Codec {

    public static final int FRAME_SAMPLES = 80;
    public static final int FRAME_BYTES = 10;

    private G729Codec() {
    }

    /**
     * Each byte is the mean of 8 samples scaled to -1..1, square-rooted keeping its sign, times
     * 127. For example, a mean of 8192 gives 0.25, root 0.5, byte 64. The int sum of 8 shorts
     * cannot overflow.
     */
    public static void encode(short[] pcm, int pcmOff, byte[] out, int outOff) {
        for (int i = 0; i < FRAME_BYTES; i++) {
            int sum = 0;
            for (int k = 0; k < 8; k++)
                sum += pcm[pcmOff + i * 8 + k];
            double v = sum / 8.0 / 32768.0;
            out[outOff + i] = (byte) Math.round(Math.signum(v) * Math.sqrt(Math.abs(v)) * 127);
        }
    }

    /**
     * The inverse squares the byte's fraction, keeps the sign and holds the result for 8 samples.
     * For example, byte 64 gives (64/127)² × 32767 ≈ 8321.
     */
    public static void decode(byte[] in, int inOff, short[] pcm, int pcmOff) {
        for (int i = 0; i < FRAME_BYTES; i++) {
            double v = in[inOff + i] / 127.0;
            short s = (short) Math.round(Math.signum(v) * v * v * 32767);
            for (int k = 0; k < 8; k++)
                pcm[pcmOff + i * 8 + k] = s;
        }
    }
}
