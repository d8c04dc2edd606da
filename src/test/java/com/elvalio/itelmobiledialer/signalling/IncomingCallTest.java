/*
 * Covers calls that arrive at the app from phones registered on the local switch: one is answered,
 * one is refused as busy, a second is refused while the first rings, and a cancelled one becomes
 * missed. After each, nextCallCancelsItsCallee checks that the app's own next call, hung up while
 * ringing, ends at its callee. Call-log size and the last call's fields come from the calls and
 * lastCall helpers.
 */
package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import localswitch.Phone;
import localswitch.Sip;
import localswitch.Switch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest extends AppOnSwitch {
    /**
     * Notifications are looked up by the id title.hashCode(), so the app must post them under that
     * id.
     */
    boolean notified(String title) {
        return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(title.hashCode()) != null;
    }

    // after the caller has ended a call: the user's next call, hung up while it rings, cancels at its own callee
    void nextCallCancelsItsCallee(SIPProvider p) {
        synchronized (p) { } // the end of the last call is over: fireDisconnectedEvent holds the provider
        // Snapshot of the 487s so far, so exactly one more can be required below.
        long terminated = count(sw.sent, "INVITE", 487);
        // The echo now rings for a minute, which keeps the call ringing until the hang-up.
        sw.echoAnswerMs = 60000;
        p.sendInvite(new ByteArray(Switch.ECHO));
        waitFor("ringing", () -> service.getStatusText(8).equals(service.getCallerText()));
        p.hangUp();
        // Exactly one more 487 means the CANCEL reached the echo call's callee, and nothing was
        // sent to the caller of the finished call.
        waitFor("487 from the echo", () -> count(sw.sent, "INVITE", 487) == terminated + 1);
    }

    // INVITE from 1002 -> 183, incoming screen and notification -> acceptCall: 200 with SDP -> ACK -> RTP
    // both ways; the caller's BYE -> 200, disconnected and logged
    @Test
    public void answersIncomingCall() throws Exception {
        DialerService s = login("1001");
        SIPProvider p = s.getProvider();
        try (Phone phone = new Phone("1002", "1002", Switch.PORT)) {
            assertEquals(200, phone.register(600));
            // The log size is taken before the call, so exactly one new entry is required at the
            // end.
            long logged = calls();
            Sip invite = phone.invite("1001");
            // A 183 must come back before the app shows the call as incoming.
            assertNotNull(phone.await("INVITE", 183, 5000));
            waitFor("incoming", () -> SIPProvider.callState == CallState.INCOMING && s.getStatusText(6).equals(s.getCallerText()));
            waitFor("incoming call screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            assertEquals(ITelMobileDialerGUI.class.getName(),
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
            assertEquals("1002", s.getCallNumber());
            assertTrue(notified("incoming"));

            p.acceptCall();
            Sip ok = phone.await("INVITE", 200, 5000);
            assertTrue(ok.body, ok.body.contains("m=audio "));
            phone.ack(invite, ok);
            // Both static RTP counters must move, so media flows in each direction, not just one.
            waitFor("RTP both ways", () -> SIPProvider.sentRtpLength > 0 && SIPProvider.receivedRtpLength > 0);

            phone.bye(invite, ok);
            assertNotNull(phone.await("BYE", 200, 5000));
            waitFor("call logged", () -> calls() == logged + 1);
            assertEquals(CallState.READY, SIPProvider.callState);
            // The first field is 1 for an answered call and 2 for the missed one in the next test.
            assertEquals(1, lastCall()[0]);
            assertTrue(lastCall()[1] > 0);
            nextCallCancelsItsCallee(p);
        }
    }

    // busy -> 486; a second call while one rings -> 486; the caller's CANCEL -> 200 + 487, missed call
    @Test
    public void refusesBusyAndMissesCancelled() throws Exception {
        login("1001");
        try (Phone phone = new Phone("1002", "1002", Switch.PORT); Phone other = new Phone("1003", "1003", Switch.PORT)) {
            assertEquals(200, phone.register(600));
            assertEquals(200, other.register(600));
            long logged = calls();
            // The static busy flag makes the service refuse with 486; it is cleared so the next
            // INVITE rings.
            DialerService.busy = true;
            Sip invite = phone.invite("1001");
            // The 486 is acknowledged so the phone closes its transaction before the next INVITE.
            phone.ack(invite, phone.await("INVITE", 486, 5000));
            DialerService.busy = false;

            invite = phone.invite("1001");
            assertNotNull(phone.await("INVITE", 183, 5000));
            // A second caller while the first still rings must be refused with 486, leaving the
            // first call untouched.
            Sip second = other.invite("1001");
            other.ack(second, other.await("INVITE", 486, 5000));

            // The CANCEL draws both its own 200 and the INVITE's 487, which the phone
            // acknowledges.
            phone.cancel(invite);
            assertNotNull(phone.await("CANCEL", 200, 5000));
            phone.ack(invite, phone.await("INVITE", 487, 5000));
            // A missed call must produce both a notification and one new log entry.
            waitFor("missed call", () -> notified("Missed call") && calls() == logged + 1);
            assertEquals(2, lastCall()[0]);
            assertEquals(CallState.READY, SIPProvider.callState);
            nextCallCancelsItsCallee(service.getProvider());
        }
    }
}
