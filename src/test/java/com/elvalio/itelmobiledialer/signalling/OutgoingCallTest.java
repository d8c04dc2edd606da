/*
 * Places outgoing calls through SIPProvider against the switch and checks the SIP exchanges, call
 * state and call log. login from AppOnSwitch gives a registered service. sendInvite returns a code
 * at once while the call goes on in the provider, so each step is awaited through the caller text
 * and the switch's message counts. ProviderHarness reaches the private ringback flag and ACK
 * builder. callState and the RTP byte counts are static on SIPProvider, so they reflect the latest
 * call.
 */
package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import localswitch.Switch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest extends AppOnSwitch {
    /**
     * Reads the provider's private playLocalRingback by reflection. Any failure becomes an
     * AssertionError, so the helper can sit inside a waitFor lambda that may not throw checked
     * exceptions.
     */
    static boolean ringback(SIPProvider p) {
        try {
            return (Boolean) ProviderHarness.call(p, "playLocalRingback");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // INVITE to the echo extension -> 100/180 (ringing, local ringback) -> 200 with SDP -> ACK -> RTP both
    // ways -> hangUp: BYE -> 200, the call logged with its duration
    @Test
    public void callsEchoAndHangsUp() throws Exception {
        DialerService s = login("1001");
        SIPProvider p = s.getProvider();
        long logged = calls();
        // Delays the echo extension's answer by half a second, so ringing and local ringback can
        // be seen before the 200.
        sw.echoAnswerMs = 500;
        // 1 is the code for an INVITE that was started.
        assertEquals(1, p.sendInvite(new ByteArray(Switch.ECHO)));
        waitFor("ringing, local ringback", () -> s.getStatusText(8).equals(s.getCallerText())
                && ringback(p));
        waitFor("answer", () -> s.isInCall() && s.getStatusText(4).equals(s.getCallerText()));
        waitFor("ACK", () -> count(sw.received, "ACK", 0) == 1);
        // Both counters must grow, showing media goes out and comes back.
        waitFor("RTP both ways", () -> SIPProvider.sentRtpLength > 0 && SIPProvider.receivedRtpLength > 0);

        p.hangUp();
        waitFor("BYE answered", () -> count(sw.sent, "BYE", 200) == 1);
        waitFor("call logged", () -> calls() == logged + 1);
        // The second value of the newest log entry, its duration, is above zero after an answered
        // call.
        assertTrue(lastCall()[1] > 0);
        assertEquals(CallState.READY, SIPProvider.callState);
    }

    // an empty number; an unknown one (404 -> ACK, failed); a 407 -> INVITE again with credentials,
    // then hanging up while it rings: CANCEL -> 200 + 487 -> ACK
    @Test
    public void failsChallengesAndCancels() throws Exception {
        DialerService s = login("1001");
        SIPProvider p = s.getProvider();
        // An empty number is refused with -3 before anything is sent, so nothing is awaited.
        assertEquals(-3, p.sendInvite(new ByteArray("")));

        // The switch answers 5555 with 404; the provider must ACK that final failure and go back
        // to READY.
        p.sendInvite(new ByteArray("5555"));
        waitFor("404 failure", () -> "404 Not Found".equals(s.getCallerText()));
        waitFor("ACK for 404", () -> count(sw.received, "ACK", 0) == 1);
        assertEquals(CallState.READY, SIPProvider.callState);

        // challengeInvites makes the switch answer the first INVITE with 407; a 60 s answer delay
        // keeps the retried call ringing while it is hung up.
        sw.challengeInvites = true;
        sw.echoAnswerMs = 60000;
        p.sendInvite(new ByteArray(Switch.ECHO));
        waitFor("ringing", () -> s.getStatusText(8).equals(s.getCallerText()));
        assertEquals(1, count(sw.sent, "INVITE", 407));
        // Two ACKs by now, one for the 404 and one for the 407, and the resent INVITE carries a
        // digest response.
        assertEquals(2, count(sw.received, "ACK", 0));
        assertTrue(last(sw.received, "INVITE", 0).get("Proxy-Authorization").contains("response="));
        p.hangUp();
        waitFor("CANCEL answered", () -> count(sw.sent, "CANCEL", 200) == 1 && count(sw.sent, "INVITE", 487) == 1);
        // The third ACK is the one for the 487 that the CANCEL produced.
        waitFor("ACK for 487", () -> count(sw.received, "ACK", 0) == 3);
        assertEquals(CallState.READY, SIPProvider.callState);
    }

    // the ACK for a 200 through proxies: Record-Routes in reverse as its Route; a first route without ";lr"
    // (a strict router) becomes the request URI and the remote target ends the Route
    @Test
    public void ackFollowsTheRecordRoutes() throws Exception {
        SIPProvider p = login("1001").getProvider();
        // A 200 for INVITE with slots for the Record-Route headers and a Call-ID unique to each
        // case, so the wait can pick out that case's ACK.
        String ok = "SIP/2.0 200 OK\r\nVia: SIP/2.0/UDP 127.0.0.1:5060;branch=z9hG4bK7\r\n%sFrom: <sip:1001@local>;tag=1\r\n"
                + "To: <sip:1002@local>;tag=2\r\nCall-ID: %s\r\nCSeq: 1 INVITE\r\nContact: <sip:1002@127.0.0.1:5070>\r\n\r\n";
        // Rows hold Record-Routes, Call-ID, expected request line and Route. Loose: Route is the
        // Record-Routes reversed (b, a) and the request URI is the Contact. Strict: reversed,
        // strict.example comes first without ;lr, so it becomes the request URI, and a.example is
        // followed by the Contact.
        String[][] cases = {
                {"Record-Route: <sip:a.example;lr>\r\nRecord-Route: <sip:b.example;lr>\r\n", "loose",
                        "ACK sip:1002@127.0.0.1:5070 SIP/2.0", "<sip:b.example;lr>, <sip:a.example;lr>"},
                {"Record-Route: <sip:a.example;lr>\r\nRecord-Route: <sip:strict.example>\r\n", "strict",
                        "ACK sip:strict.example SIP/2.0", "<sip:a.example;lr>,<sip:1002@127.0.0.1:5070>"}};
        for (String[] c : cases) {
            // Calls the private ACK builder directly with the callee and the crafted response, as
            // the provider would on receiving it.
            ProviderHarness.call(p, "sendAckForResponse", new ByteArray("1002"), 1, new ByteArray(String.format(ok, c[0], c[1])));
            waitFor("ACK " + c[1], () -> last(sw.received, "ACK", 0) != null && c[1].equals(last(sw.received, "ACK", 0).get("Call-ID")));
            assertEquals(c[2], last(sw.received, "ACK", 0).first);
            assertEquals(c[3], last(sw.received, "ACK", 0).get("Route"));
        }
    }
}
