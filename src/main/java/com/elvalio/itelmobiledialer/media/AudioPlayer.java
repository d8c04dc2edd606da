/*
 * Runs one playback thread that either synthesises a ringback tone or receives RTP packets and
 * feeds the decoded frames to an AudioTrack. start copies SIPProvider.playLocalRingback into the
 * ringback flag and reuses a thread that is still alive. stop clears the flags and detaches the
 * thread, which exits at its next loop check or when interrupted. Packets come from the
 * DatagramSocket given to setSocket for UDP, or are cut out of the provider's signalling TCP or
 * TLS stream by receiveFramed. MediaStream.transport decides which on every receive. With bypass
 * on, every loop pass asks the provider to check keep-alives, and every UDP source is reported to
 * it.
 */
package com.elvalio.itelmobiledialer.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;
import app.dialer.core.net.TlsSocket;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Incoming audio: RTP (payload 18) from the call's socket, decoded and played through AudioTrack;
 * or a local ringback tone while SIPProvider.playLocalRingback was set at start().
 * Video, when enabled, is received and dropped (no renderer).
 */
public class AudioPlayer implements Runnable {

    private final SIPProvider provider;
    private volatile Thread thread;
    private volatile DatagramSocket socket;
    /**
     * These flags are written by other threads and read by the loops, hence volatile.
     */
    private volatile boolean ringback, bypass, video;
    /**
     * stream holds TCP/TLS bytes not yet cut into packets. Only its first streamLength bytes are
     * valid, and only the playback thread touches them.
     */
    private final byte[] stream = new byte[4096];
    private int streamLength;

    public AudioPlayer(SIPProvider provider) {
        this.provider = provider;
    }

    public void setSocket(DatagramSocket socket) {
        this.socket = socket;
    }

    /** Bypass on: RTP sources are checked against the bypass addresses and keep-alives go out. */
    public void setBypassMode(boolean on) {
        bypass = on;
    }

    public void stopRingback() {
        ringback = false;
    }

    public synchronized void start() {
        // Set before the alive check, so calling start on a running player still switches between
        // tone and RTP.
        ringback = provider.playLocalRingback;
        if (thread != null && thread.isAlive())
            return;
        thread = new Thread(this, "AudioPlayer");
        thread.start();
    }

    public synchronized void stop() {
        ringback = false;
        video = false;
        // Clearing thread first makes run's thread == me check fail. The interrupt wakes its
        // sleeps, and a blocked socket receive ends at its 200 ms timeout.
        Thread t = thread;
        thread = null;
        if (t != null)
            t.interrupt();
    }

    public synchronized void enableVideo() {
        // A second call while draining returns at once.
        if (video)
            return;
        video = true;
        // Video packets are received into one reused buffer and discarded. The loop ends at its
        // next check after stop clears video.
        new Thread(() -> {
            DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
            while (video) {
                DatagramSocket v = SIPProvider.videoSocket;
                try {
                    // Polls every 100 ms until the provider opens a video socket, so video can be
                    // enabled before that socket exists.
                    if (v == null || v.isClosed()) {
                        Thread.sleep(100);
                    } else {
                        v.setSoTimeout(200);
                        v.receive(p);
                    }
                } catch (Exception e) {
                    // timeout or closed: look again
                }
            }
        }, "VideoDrain").start();
    }

    @Override
    public void run() {
        Thread me = Thread.currentThread();
        // Each run starts with an empty TCP/TLS reassembly buffer, dropping any bytes left from an
        // earlier run.
        streamLength = 0;
        // track is null when there is no audio output. The loop still runs, so packets keep being
        // received and counted.
        AudioTrack track = openTrack();
        byte[] buf = new byte[2048];
        short[] pcm = new short[G729Codec.FRAME_SAMPLES * 2];
        // Ringback is paced at 20 ms per 160-sample chunk against an absolute deadline, so sleep
        // jitter does not accumulate. When behind, the deadline restarts from now instead of
        // writing a burst.
        long next = System.nanoTime();
        int ringPos = 0;
        try {
            while (thread == me) {
                if (ringback) {
                    ringPos = ring(track, pcm, ringPos);
                    next += 20_000_000L;
                    long wait = next - System.nanoTime();
                    if (wait > 0)
                        Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                    else
                        next = System.nanoTime();
                    continue;
                }
                // Kept current so that switching back to ringback starts its deadline from now.
                next = System.nanoTime();
                int n = receive(buf);
                // Runs even when no packet arrived, so keep-alive checks continue at each 200 ms
                // timeout during silence.
                if (bypass)
                    provider.checkKeepAlive();
                if (n <= 0)
                    continue;
                // Counts whole packets including the RTP header, also those that play then drops
                // for another payload type.
                SIPProvider.receivedRtpLength += n;
                play(track, buf, n, pcm);
            }
        } catch (InterruptedException e) {
            // stopped
        } finally {
            if (track != null) {
                try {
                    track.stop();
                } catch (Exception e) {
                    // not playing
                }
                track.release();
            }
        }
    }

    private static AudioTrack openTrack() {
        try {
            // Output is 8 kHz mono 16-bit, matching the decoder. The buffer is at least 3200
            // bytes, that is 1600 samples or 200 ms. A track that fails to initialize is released
            // and treated as no output.
            int min = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            AudioTrack t = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 3200), AudioTrack.MODE_STREAM);
            if (t.getState() != AudioTrack.STATE_INITIALIZED) {
                t.release();
                return null;
            }
            t.play();
            return t;
        } catch (Exception e) {
            Log.w("AudioPlayer", "no audio output: " + e);
            return null;
        }
    }

    /** 20 ms of 440+480 Hz ringback, 2 s on, 4 s off. */
    private static int ring(AudioTrack track, short[] pcm, int pos) {
        // pos counts samples over a 6 s cycle (48000 at 8 kHz). The first 16000, which is 2 s,
        // carry the tone and the rest is silence. For example, pos 15920 yields 80 tone and 80
        // silent samples. Each sine peaks at 4000, so the sum stays within ±8000.
        for (int i = 0; i < 160; i++, pos = (pos + 1) % 48000) {
            double t = pos / 8000.0;
            pcm[i] = pos < 16000 ? (short) (4000 * (Math.sin(2 * Math.PI * 440 * t) + Math.sin(2 * Math.PI * 480 * t))) : 0;
        }
        if (track != null)
            track.write(pcm, 0, 160);
        return pos;
    }

    /** Decodes the G.729 frames of one RTP packet and plays them. */
    private static void play(AudioTrack track, byte[] b, int n, short[] pcm) {
        // Requires the full 12-byte RTP header and payload type 18, with the marker bit masked
        // off. Anything else is dropped without notice.
        if (n < 12 || (b[1] & 0x7F) != 18)
            return;
        // The payload starts after the fixed header plus 4 bytes per CSRC count. For example, a
        // 32-byte packet with no CSRCs holds two 10-byte frames, at offsets 12 and 22. A trailing
        // partial frame is ignored.
        for (int off = 12 + 4 * (b[0] & 0x0F); off + G729Codec.FRAME_BYTES <= n; off += G729Codec.FRAME_BYTES) {
            G729Codec.decode(b, off, pcm, 0);
            if (track != null)
                track.write(pcm, 0, G729Codec.FRAME_SAMPLES);
        }
    }

    /** One RTP packet into b; 0 when none arrived in time. */
    private int receive(byte[] b) throws InterruptedException {
        try {
            // The transport is re-read on every call, so a switch between UDP and TCP/TLS takes
            // effect on the next packet.
            int kind = MediaStream.transport();
            if (kind == MediaStream.UDP) {
                DatagramSocket s = socket;
                // No socket yet, so it sleeps 20 ms and the loop does not spin.
                if (s == null || s.isClosed()) {
                    Thread.sleep(20);
                    return 0;
                }
                // The 200 ms timeout bounds how long stop waits and how often keep-alives are
                // checked.
                s.setSoTimeout(200);
                DatagramPacket p = new DatagramPacket(b, b.length);
                s.receive(p);
                if (bypass)
                    provider.checkServerAddress(p.getSocketAddress());
                return p.getLength();
            }
            return receiveFramed(b, kind);
        } catch (SocketTimeoutException e) {
            return 0;
        } catch (IOException e) {
            Thread.sleep(20);
            return 0;
        }
    }

    /** TCP/TLS: packets come as a 16-bit length and the packet. */
    private int receiveFramed(byte[] b, int kind) throws IOException, InterruptedException {
        // The length header is read only once two bytes are buffered; -1 means it is not known
        // yet.
        int len = streamLength >= 2 ? ((stream[0] & 0xFF) << 8) | (stream[1] & 0xFF) : -1;
        // When the buffer lacks a whole packet, one read is appended and 0 is returned, and the
        // next call tries to cut again. For example, buffered bytes 00 20 plus 30 more need 34 in
        // total, so it reads again. At most one packet is returned per call, so a read holding
        // several packets is drained over the following calls without reading.
        if (len < 0 || streamLength < len + 2) {
            int n;
            if (kind == MediaStream.TLS) {
                TlsSocket t = provider.signallingTlsSocket;
                if (t == null) {
                    Thread.sleep(20);
                    return 0;
                }
                n = t.read(b);
            } else {
                Socket s = provider.signallingSocket;
                if (s == null || s.isClosed()) {
                    Thread.sleep(20);
                    return 0;
                }
                n = s.getInputStream().read(b);
            }
            if (n < 0)
                throw new EOFException();
            // On overflow everything buffered is dropped, and this read starts a new buffer.
            if (streamLength + n > stream.length)
                streamLength = 0;
            System.arraycopy(b, 0, stream, streamLength, Math.min(n, stream.length));
            streamLength += Math.min(n, stream.length);
            return 0;
        }
        // A packet longer than the caller's buffer cannot be returned, so the whole buffer is
        // dropped.
        if (len > b.length) {
            streamLength = 0;
            return 0;
        }
        // Copies the packet out and shifts the remainder to the front. For example, streamLength
        // 40 with len 32 returns 32 and leaves 6 bytes.
        System.arraycopy(stream, 2, b, 0, len);
        System.arraycopy(stream, len + 2, stream, 0, streamLength - len - 2);
        streamLength -= len + 2;
        return len;
    }
}
