/*
 * Runs a profile with byteSaver = 3 against the local switch, checking that each short form is
 * both understood by the app and sent back in the form the switch expects. ProfileOnSwitch
 * supplies the shared sw, service, login, waitFor and count. Each test is one sequence on a single
 * provider. The switch's received list only grows, so later checks count upward (for example, ACK
 * >= 2 after ACK >= 1). Re-ordering the steps changes the totals those checks expect.
 */
package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import java.net.InetSocketAddress;
import localswitch.Phone;
import localswitch.Sip;
import localswitch.Switch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The switch's short forms: REG2U -> "SIP/2.0 200RG2", INVITE2U -> SIP180/SIP183/SIP200 (CI=, MI=,
// MP=), ACKFR, CANCELFR, BYEFR, DC=INV, DC=REG and PING2U.
@RunWith(RobolectricTestRunner.class)
public class ByteSaverTest extends ProfileOnSwitch {
    /**
     * Counts the requests of one method the switch has taken in; code 0 selects requests rather
     * than responses, as the other tests here use it.
     */
    long received(String method) {
        return count(sw.received, method, 0);
    }

    @Test
    public void shortCallsConnectCancelAndEnd() throws Exception {
        // The profile change runs before login, so the very first REGISTER already goes out in its
        // short form.
        SIPProvider p = login(s -> s.byteSaver = 3); // REG2U, answered "SIP/2.0 200RG2" with the balance
        assertTrue(service.getBalanceText(), service.getBalanceText().contains("12.50"));
        // PING2U from a new socket moves the login there; the call below comes from that socket
        InetSocketAddress before = sw.bindings.get("1001");
        p.sendPing();
        waitFor("binding moved", () -> sw.bindings.get("1001") != null && !sw.bindings.get("1001").equals(before));

        // INVITE2U -> SIP180, SIP200 with MI=/MP= -> connected, ACKFR; hang up -> BYEFR
        p.sendInvite(new ByteArray(Switch.ECHO));
        waitFor("connected", service::isInCall);
        // A connected call alone is not enough: the switch must also have received the ACKFR the
        // app sends for its SIP200.
        waitFor("ACKFR", () -> received("ACK") >= 1);
        p.hangUp();
        waitFor("BYEFR", () -> received("BYE") >= 1 && !service.isInCall());

        // ringing -> CANCELFR -> 487 as DC=INV ST=487 -> ACKFR
        sw.echoAnswerMs = 60000;
        p.sendInvite(new ByteArray(Switch.ECHO));
        // Ringing shows as the caller text being equal to status text 8.
        waitFor("ringing", () -> service.getStatusText(8).equals(service.getCallerText()));
        p.hangUp();
        // The count is two because the first ACK belongs to the earlier connected call; the second
        // acknowledges the 487 that ends the cancelled INVITE.
        waitFor("CANCELFR and ACKFR", () -> received("CANCEL") >= 1 && received("ACK") >= 2);

        // a SIP user answers (SIP200 without media), then hangs up: BYE -> DC=INV ST=200
        try (Phone phone = new Phone("1002", "1002", Switch.PORT)) {
            assertEquals(200, phone.register(3600));
            p.sendInvite(new ByteArray("1002"));
            // Code 0 waits for the INVITE request itself, not a response to it.
            Sip invite = phone.await("INVITE", 0, 5000);
            phone.respond(invite, 200, "OK");
            waitFor("connected", service::isInCall);
            assertNotNull(phone.await("ACK", 0, 5000));
            // The BYE mirrors the dialog: From is the INVITE's To plus a tag, To is its From, and
            // the Call-ID is the same, so the switch can match it to the call and pass it on as
            // DC=INV ST=200.
            phone.send(Sip.request("BYE", "sip:1001@127.0.0.1:" + Switch.PORT).add("Via", "SIP/2.0/UDP 127.0.0.1;branch=z9hG4bKbye")
                    .add("From", invite.get("To") + ";tag=callee").add("To", invite.get("From")).add("Call-ID", invite.get("Call-ID"))
                    .add("CSeq", "2 BYE"));
            assertNotNull(phone.await("BYE", 200, 5000));
            waitFor("remote hang-up", () -> !service.isInCall());
        }
    }

    // DC=INV with a failure status fails the call (ACKFR goes back); DC=REG drops the login
    @Test
    public void dcInvFailsTheCallAndDcRegTheLogin() throws Exception {
        SIPProvider p = login(s -> s.byteSaver = 3);
        // No phone registers 5555, so the switch answers with a failure; the app must acknowledge
        // it and return to READY.
        p.sendInvite(new ByteArray("5555"));
        waitFor("404 acknowledged", () -> received("ACK") >= 1);
        waitFor("call over", () -> SIPProvider.callState == CallState.READY);

        // The replacement Switch has no binding for 1001, so the INVITE below draws DC=REG, which
        // must clear the registration and show status text 7.
        sw.close(); // a restarted switch has forgotten the login
        sw = new Switch();
        p.sendInvite(new ByteArray(Switch.ECHO));
        waitFor("logged out", () -> !service.isRegistered());
        assertEquals(service.getStatusText(7), service.getStatus());
    }
}
