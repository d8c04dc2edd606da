/*
 * One daemon loop sleeps on its own monitor and sends REGISTER through provider.register outside
 * that monitor. The provider steers the loop through reset, shutdown and stopInCall, which set
 * flags and notify. The flags active, stopped, pending and registerNow together decide how long
 * the next wait is. isConnected reports a REGISTER that reset accepted as answered within the last
 * expireTime seconds.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

// Keeps the registration alive: re-sends REGISTER before expireTime runs out.
// reset(0) restarts the cycle; when it comes right after this thread's own REGISTER it is the answer
// to it (the provider's resetSession after a 200 OK), so the next REGISTER waits for the refresh time
// instead of going out again at once. A 423 sets expireTime above what was sent: that one goes again.
public class ReceiveThread extends Thread {
    private static final long ANSWER_MS = 10_000, RETRY_MS = 10_000, STOP_GRACE_MS = 35_000;

    public volatile int expireTime = 60;
    private final SIPProvider provider;
    /**
     * pending marks a REGISTER awaiting its answer, and registerNow skips the wait on the next
     * pass. confirmedAt stays 0 until reset accepts an answer.
     */
    private boolean active, stopped, pending, registerNow;
    private long lastSent, confirmedAt, stoppedAt;
    private int sentExpire;

    public ReceiveThread(SIPProvider provider) {
        super("ReceiveThread");
        this.provider = provider;
        setDaemon(true);
    }

    /**
     * Refreshes at the later of half the expiry and ten seconds before it, but never under one
     * second. For example, 60 gives 50000 ms, 10 gives 5000 ms and 1 gives 1000 ms.
     */
    private long interval() {
        int e = expireTime > 0 ? expireTime : 60;
        return Math.max(1000L, 1000L * Math.max(e / 2, e - 10));
    }

    @Override
    public void run() {
        while (true) {
            int e;
            synchronized (this) {
                try {
                    if (stopped) { // a reset() within a login's ten 3 s attempts keeps the thread
                        long left = stoppedAt + STOP_GRACE_MS - System.currentTimeMillis();
                        if (left <= 0) return;
                        wait(left); // a notify (e.g. the shutdown() of resetSession's pair) does not end it
                        continue;
                    }
                    // While an answer is pending, the retry comes within RETRY_MS. With expireTime
                    // 60, the next REGISTER goes 10 s after the send instead of 50 s.
                    long w = registerNow ? 0 : lastSent + (pending ? Math.min(interval(), RETRY_MS) : interval())
                            - System.currentTimeMillis();
                    if (!active || w > 0) {
                        // the provider sets expireTime after reset(), so look at it again within a second
                        wait(active ? Math.min(w, 1000) : 0);
                        continue;
                    }
                } catch (InterruptedException ex) {
                    return;
                }
                // The sent value is recorded under the lock, so reset compares expireTime with
                // what register was actually given.
                e = expireTime > 0 ? expireTime : 60;
                sentExpire = e;
                lastSent = System.currentTimeMillis();
                pending = provider.isLoginReady(); // else register() skips it: no answer to wait for
                registerNow = false;
            }
            try {
                // A thrown exception is only logged. lastSent and pending are already updated, so
                // the next attempt follows the retry timing.
                provider.register(e);
            } catch (Exception ex) {
                Log.e("ReceiveThread", "register failed", ex);
            }
        }
    }

    public synchronized void reset(int state) {
        stopped = false;
        active = state == 0;
        // A REGISTER still unanswered after ANSWER_MS, or none pending at all, makes this reset
        // send one at once. A nonzero state clears active, so that send waits until a later
        // reset(0).
        if (pending && System.currentTimeMillis() - lastSent < ANSWER_MS && expireTime <= sentExpire) {
            pending = false;
            confirmedAt = lastSent;
        } else {
            registerNow = true;
        }
        notifyAll();
    }

    public synchronized void shutdown() {
        stopped = true;
        // The loop returns once STOP_GRACE_MS has passed, unless reset or stopInCall clears
        // stopped first.
        stoppedAt = System.currentTimeMillis();
        notifyAll();
    }

    // Ends the REGISTER attempt in progress: no quick retries, only the regular refresh. One sent
    // within the answer time (e.g. right after a login's own reset) still waits for its answer.
    // After a shutdown() of a confirmed registration whose login the provider has let go (reconnect()
    // clears loginPending; a refused login keeps it) it registers again at once, once.
    public synchronized void stopInCall() {
        if (System.currentTimeMillis() - lastSent >= ANSWER_MS) pending = false;
        if (stopped && confirmedAt > 0 && !SIPProvider.loginPending) {
            stopped = false;
            registerNow = true;
            confirmedAt = 0;
        }
        notifyAll();
    }

    public synchronized boolean isReceiving() {
        return isAlive() && active && !stopped;
    }

    public synchronized boolean isConnected() {
        return isReceiving() && confirmedAt > 0
                && System.currentTimeMillis() - confirmedAt < 1000L * (expireTime > 0 ? expireTime : 60);
    }
}
