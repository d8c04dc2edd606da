/*
 * Keeps at most one pending retransmission per State in an EnumMap, guarded by this object's
 * monitor, with one daemon scheduler created on first need. send replaces any earlier packet for
 * its state, transmits once at once and schedules repeats only over UDP. acknowledge cancels one
 * state; stop drops all states and the scheduler, which the next send recreates.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.util.EnumMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

// Retransmits INVITE, the 200 OK to an INVITE and BYE/CANCEL over UDP on SIP's timers (T1 doubling;
// capped at T2 except for INVITE) until acknowledge(state) or 64*T1 have passed.
public class InCallRetransmissionThread {
    public enum State { INVITE, ACCEPT, DISCONNECT }

    static final long T1 = 500, T2 = 4000, TIMEOUT = 64 * T1;

    private final SIPProvider provider;
    private final EnumMap<State, Task> tasks = new EnumMap<>(State.class);
    private ScheduledExecutorService timer;

    public InCallRetransmissionThread(SIPProvider provider) {
        this.provider = provider;
    }

    private class Task implements Runnable {
        final State state;
        final byte[] bytes;
        long delay = T1, elapsed;
        ScheduledFuture<?> future;

        Task(State state, byte[] bytes) {
            this.state = state;
            this.bytes = bytes;
        }

        @Override
        public void run() {
            synchronized (InCallRetransmissionThread.this) {
                // A task that is replaced or removed after its run was already due still fires
                // once. This identity check stops it before it resends or reschedules, and because
                // stop clears tasks, timer is non-null below.
                if (tasks.get(state) != this) return;
                elapsed += delay;
                // INVITE resends fall at 500, 1500, 3500, 7500, 15500 and 31500 ms; the last run
                // removes the task because 31500 plus the next delay of 32000 exceeds TIMEOUT.
                // With the T2 cap, the others repeat every 4000 ms after 7500, up to 31500.
                delay = state == State.INVITE ? delay * 2 : Math.min(delay * 2, T2);
                if (elapsed + delay > TIMEOUT) {
                    tasks.remove(state);
                } else {
                    future = timer.schedule(this, delay, TimeUnit.MILLISECONDS);
                }
            }
            // Logging and sending happen outside the lock, so a slow send does not hold up send or
            // acknowledge. The final run still transmits after removing its task.
            Log.i("InCallRetransmission", "retransmitting " + state + " after " + elapsed + " ms");
            transmit(bytes);
        }
    }

    private void transmit(byte[] bytes) {
        provider.sendMessage(new ByteArray(Math.max(2000, bytes.length)).append(bytes));
    }

    private static boolean overUdp() {
        StunInfo s = SIPProvider.getStunInfo();
        // Counts as UDP unless TLS is set without tlsFallback or TCP is set with it. For example,
        // TLS set with tlsFallback and TCP off counts as UDP.
        return !(s.useTLSforSignaling && !SIPProvider.tlsFallback) && !(s.useTCPforSignaling && SIPProvider.tlsFallback);
    }

    public synchronized void send(ByteArray pkt, State state) {
        acknowledge(state);
        Task task = new Task(state, pkt.getBytes());
        // The first copy goes out even over TCP or TLS, which then get no retransmission.
        transmit(task.bytes);
        if (!overUdp()) return;
        if (timer == null) {
            timer = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "InCallRetransmission");
                t.setDaemon(true);
                return t;
            });
        }
        tasks.put(state, task);
        task.future = timer.schedule(task, T1, TimeUnit.MILLISECONDS);
    }

    public synchronized void acknowledge(State state) {
        Task task = tasks.remove(state);
        if (task != null && task.future != null) task.future.cancel(false);
    }

    public synchronized void stop() {
        tasks.clear();
        if (timer != null) timer.shutdownNow();
        timer = null;
    }
}
