/*
 * Runs one sender thread that builds one RTP packet per tick. It fills the packet with encoded
 * microphone or silent frames and writes it to whichever transport transport() selects. reset
 * starts a new stream identity and mutes. prepare turns capture on, and the thread opens the
 * recorder lazily on its next packet. start and onRemoteAddressChanged copy provider.mediaAddress
 * into remote, which UDP sends use. Bytes actually sent are added to SIPProvider.sentRtpLength.
 */
package com.elvalio.itelmobiledialer.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;
import app.dialer.core.net.TlsSocket;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Random;

/**
 * Outgoing audio: microphone (after prepare()) or silence, G.729 frames, RTP payload 18, one packet
 * per OUTGOING_FRAME_PER_PACKET frames, to mediaAddress over the call's UDP, TCP or TLS socket.
 * Over TCP/TLS each RTP packet is preceded by its 16-bit big-endian length.
 */
public class MediaStream implements Runnable {

    /**
     * Package-visible so that AudioPlayer chooses its receive path and framing from the same
     * values.
     */
    static final int UDP = 0, TCP = 1, TLS = 2;
    private static final int PAYLOAD_TYPE = 18;

    private final SIPProvider provider;
    private final Random random = new Random();
    private volatile Thread thread;
    private volatile boolean capture;
    private volatile InetSocketAddress remote;
    /**
     * Guarded by this: reset and the header-building block in run both lock it.
     */
    private int sequence, timestamp, ssrc;

    public MediaStream(SIPProvider provider) {
        this.provider = provider;
        reset();
    }

    /** The socket kind the call uses, as SIPProvider opens it when the call connects. */
    static int transport() {
        StunInfo info = SIPProvider.getStunInfo();
        // TLS is chosen only while tlsFallback is false, and TCP only while it is true. Every
        // other combination falls back to UDP; for example, useTLSforRTP with tlsFallback set and
        // useTCPforRTP off gives UDP.
        if (info.useTLSforRTP && !SIPProvider.tlsFallback)
            return TLS;
        if (info.useTCPforRTP && SIPProvider.tlsFallback)
            return TCP;
        return UDP;
    }

    /** New RTP stream (sequence, timestamp, SSRC); silence until prepare(). */
    public synchronized void reset() {
        capture = false;
        // The sequence number is 16-bit, while the timestamp and SSRC take any 32-bit value.
        sequence = random.nextInt(0x10000);
        timestamp = random.nextInt();
        ssrc = random.nextInt();
    }

    /** The call is answered: send the microphone. */
    public void prepare() {
        // The volatile flag is picked up on the next packet, and the recorder opens then.
        capture = true;
    }

    public synchronized void start() {
        // Copied before the alive check, so calling start on a running sender still updates the
        // destination.
        remote = provider.mediaAddress;
        if (thread != null && thread.isAlive())
            return;
        thread = new Thread(this, "MediaStream");
        thread.start();
    }

    public synchronized void stop() {
        Thread t = thread;
        thread = null;
        if (t != null)
            t.interrupt();
    }

    public void onRemoteAddressChanged() {
        remote = provider.mediaAddress;
        Log.i("MediaStream", "remote media address " + remote);
    }

    @Override
    public void run() {
        Thread me = Thread.currentThread();
        AudioRecord recorder = null;
        boolean opened = false;
        short[] pcm = new short[G729Codec.FRAME_SAMPLES];
        long next = System.nanoTime();
        try {
            while (thread == me) {
                // Frames per packet are re-read for every packet, at least 1. For example, 2
                // frames give 20 payload bytes, 160 timestamp units and 20 ms pacing.
                int frames = Math.max(1, SIPProvider.getStunInfo().OUTGOING_FRAME_PER_PACKET);
                // The recorder is opened at most once per thread. If that fails, opened stays true
                // and silence is sent for the rest of the run.
                if (capture && !opened) {
                    opened = true;
                    recorder = openRecorder();
                }
                // two spare bytes in front for the TCP/TLS length
                byte[] out = new byte[2 + 12 + frames * G729Codec.FRAME_BYTES];
                synchronized (this) {
                    // 0x80 is RTP version 2 with no padding, extension or CSRCs, and the marker is
                    // never set.
                    out[2] = (byte) 0x80;
                    out[3] = (byte) PAYLOAD_TYPE;
                    // Shifting by 16 puts the low 16 bits where putInt's 2-byte write takes them,
                    // so the sequence wraps at 65536 on the wire.
                    putInt(out, 4, sequence << 16, 2);
                    putInt(out, 6, timestamp, 4);
                    putInt(out, 10, ssrc, 4);
                    sequence++;
                    timestamp += frames * G729Codec.FRAME_SAMPLES;
                }
                for (int f = 0; f < frames; f++) {
                    // A short read leaves the rest of the frame zeroed. A negative error code from
                    // read is clamped to 0, so the whole frame is silent.
                    int n = capture ? read(recorder, pcm) : 0;
                    if (n < pcm.length)
                        Arrays.fill(pcm, Math.max(n, 0), pcm.length, (short) 0);
                    G729Codec.encode(pcm, 0, out, 14 + f * G729Codec.FRAME_BYTES);
                }
                // The length excludes the two spare prefix bytes.
                send(out, out.length - 2);
                // pace at the packet time when capture does not block (no device, silence)
                next += frames * 10_000_000L;
                long wait = next - System.nanoTime();
                if (wait > 0)
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                else if (wait < -200_000_000L)
                    next = System.nanoTime();
            }
        } catch (InterruptedException e) {
            // stopped
        } finally {
            if (recorder != null) {
                try {
                    recorder.stop();
                } catch (Exception e) {
                    // not recording
                }
                recorder.release();
            }
        }
    }

    /**
     * Writes the top len bytes of v big-endian; with len 2 only bits 31..16 are written.
     */
    private static void putInt(byte[] b, int off, int v, int len) {
        for (int i = 0; i < len; i++)
            b[off + i] = (byte) (v >>> (24 - 8 * i));
    }

    private static AudioRecord openRecorder() {
        try {
            int min = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // Voice-communication source at 8 kHz mono 16-bit, with a buffer of at least 1600
            // bytes (100 ms). A recorder that fails to initialize is released and null is
            // returned.
            AudioRecord r = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 1600));
            if (r.getState() != AudioRecord.STATE_INITIALIZED) {
                r.release();
                return null;
            }
            r.startRecording();
            return r;
        } catch (Exception e) {
            Log.w("MediaStream", "no microphone: " + e);
            return null;
        }
    }

    /**
     * Blocking read of one 80-sample frame, which paces the loop while a microphone is open.
     */
    private static int read(AudioRecord r, short[] pcm) {
        if (r == null)
            return 0;
        try {
            return r.read(pcm, 0, pcm.length);
        } catch (Exception e) {
            return 0;
        }
    }

    /** b holds the RTP packet from index 2; len is its length. */
    private void send(byte[] b, int len) {
        try {
            int kind = transport();
            if (kind == UDP) {
                DatagramSocket s = provider.rtpSocket;
                InetSocketAddress to = remote;
                // Drops the packet without error while the socket is not open or no remote port is
                // known. Such drops are not counted.
                if (s == null || s.isClosed() || to == null || to.getPort() == 0)
                    return;
                s.send(new DatagramPacket(b, 2, len, to));
            } else {
                // The prefix is the RTP length big-endian in the two spare bytes; for example, 32
                // gives 00 20. One write then sends prefix and packet together.
                b[0] = (byte) (len >> 8);
                b[1] = (byte) len;
                if (kind == TLS) {
                    TlsSocket t = provider.signallingTlsSocket;
                    if (t == null)
                        return;
                    t.write(b, 0, len + 2);
                } else {
                    Socket s = provider.signallingSocket;
                    if (s == null || s.isClosed())
                        return;
                    s.getOutputStream().write(b, 0, len + 2);
                }
            }
            // Counts RTP bytes only, not the 2-byte prefix. Any send error is logged and the
            // packet is lost, while the loop continues.
            SIPProvider.sentRtpLength += len;
        } catch (Exception e) {
            Log.w("MediaStream", "send: " + e);
        }
    }
}
