/*
 * Keeps a 60-second presence SUBSCRIBE alive for each number in DialerService.subscribedNumbers
 * and each open session, from one daemon thread. Each pass picks, under this object's lock, the
 * wanted numbers whose due time has passed, and it sends them outside the lock so callers are not
 * held up by the network. A sent number is due again after 5 s unless onSubscribeResponse moves it
 * to 50 s, so unanswered requests are retried and answered ones are renewed before they expire.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.service.DialerService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

// Presence subscriptions: SUBSCRIBEs (60 s) to every number of DialerService.subscribedNumbers and to
// every open session, re-sent when unanswered and renewed before they expire.
public class SignallingThread implements Runnable {
    private static final long RENEW_MS = 50_000, RETRY_MS = 5_000, POLL_MS = 1_000;

    private final SIPProvider provider;
    /**
     * Number or session id to the time in ms its next SUBSCRIBE is due; a value of 0 or no entry
     * means send now.
     */
    private final Map<String, Long> due = new HashMap<>();
    /**
     * CSeq of the outstanding SUBSCRIBE to each number, at most one per number, so a late reply to
     * a superseded CSeq finds nothing.
     */
    private final Map<Integer, String> pending = new HashMap<>();
    private final Set<String> sessions = new HashSet<>();
    private int cseq = 1;
    private Thread thread;

    public SignallingThread(SIPProvider provider) {
        this.provider = provider;
    }

    public synchronized void start() {
        if (thread != null) return;
        thread = new Thread(this, "SignallingThread");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        if (thread != null) thread.interrupt();
        // Clearing thread makes the loop return at its next check, even when the interrupt lands
        // during a send rather than in wait().
        thread = null;
        due.clear();
        pending.clear();
    }

    public synchronized void onSubscribeResponse(int cseq) {
        String number = pending.remove(cseq);
        // Only a reply to the latest CSeq of a still-wanted number counts; e.g. sent at 0 with
        // CSeq 7 and answered at 300 ms, the next send is at 50 300 ms.
        if (number != null && due.containsKey(number))
            due.put(number, System.currentTimeMillis() + RENEW_MS);
    }

    // event 0 closes the session with sessionId (a number), any other value opens it and subscribes now.
    public synchronized void notifySession(int event, String sessionId) {
        if (event == 0) {
            sessions.remove(sessionId);
        } else if (sessions.add(sessionId)) {
            due.put(sessionId, 0L);
            // Wakes the loop from its 1 s wait so the new session is subscribed at once; reopening
            // a session that is already open does nothing.
            notifyAll();
        }
    }

    @Override
    public void run() {
        Thread self = Thread.currentThread();
        while (true) {
            Map<String, Integer> send = new HashMap<>();
            synchronized (this) {
                if (thread != self) return;
                Set<String> wanted = new HashSet<>(sessions);
                wanted.addAll(DialerService.subscribedNumbers);
                due.keySet().retainAll(wanted);
                pending.values().retainAll(wanted);
                long now = System.currentTimeMillis();
                for (String number : wanted) {
                    Long at = due.get(number);
                    if (at != null && at > now) continue;
                    pending.values().remove(number);
                    pending.put(cseq, number);
                    send.put(number, cseq++);
                    due.put(number, now + RETRY_MS);
                }
                if (send.isEmpty()) {
                    try {
                        wait(POLL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
            }
            // A failed send is only logged; its due time is already 5 s ahead, so it is retried.
            for (Map.Entry<String, Integer> s : send.entrySet()) {
                try {
                    provider.sendSubscribeRequest(s.getKey(), 0, s.getValue());
                } catch (Exception e) {
                    Log.e("SignallingThread", "SUBSCRIBE " + s.getKey() + " failed", e);
                }
            }
        }
    }
}
