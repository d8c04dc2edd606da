/*
 * Exercises ByteArray's parsing on a SIP 200 OK: value lookups up to the CR, chained on each
 * other's results, a line loop driven by forward and reset, searches and character reads relative
 * to the offset, read-only views, counted appends and prepend in front of the offset.
 */
package com.elvalio.itelmobiledialer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ByteArrayTest {
    /**
     * Two SIG_IP lines, so the loop test must find both of them and then stop at Content-Length.
     */
    private static final String OK_200 = "SIP/2.0 200 OK\r\n"
            + "Via: SIP/2.0/UDP 10.0.0.2:5060;branch=z9hG4bK776\r\n"
            + "From: <sip:5000@127.0.0.1>;tag=abc\r\n"
            + "To: \"Bob\" <sip:1234@127.0.0.1:5060>;tag=xyz9\r\n"
            + "Call-ID: 77@10.0.0.2\r\n"
            + "CSeq: 2 INVITE\r\n"
            + "SIG_IP 127.0.0.1:5062\r\n"
            + "SIG_IP 127.0.0.2:5063\r\n"
            + "Content-Length: 0\r\n\r\n";

    @Test
    public void valueChainOnToHeader() {
        ByteArray packet = new ByteArray(OK_200);
        ByteArray to = new ByteArray(300);
        assertTrue(packet.getStrValueUptoSlashR("To:", to, 300));
        // The value starts right after "To:" and keeps its leading space; it ends before the \r.
        assertEquals(" \"Bob\" <sip:1234@127.0.0.1:5060>;tag=xyz9", to.toString());
        ByteArray uri = new ByteArray(300);
        to.getStrValueUptoSlashR("<sip:", uri, 300);
        ByteArray tag = new ByteArray(74);
        uri.getStrValueUptoSlashR("tag=", tag, 74);
        assertEquals("xyz9", tag.toString());
        ByteArray number = new ByteArray(10);
        number.append(uri, uri.iTelStrstr("@"));
        assertEquals("1234", number.toString());

        // The target's capacity is 3, yet the whole 11-character value arrives, because the limit
        // passed is 150.
        ByteArray callId = new ByteArray(3);
        assertTrue(packet.getStrValueUptoSlashR(new ByteArray("Call-ID: "), callId, 150));
        assertEquals("77@10.0.0.2", callId.toString());
        ByteArray limited = new ByteArray();
        // A limit of 3 cuts "2 INVITE" to "2 I".
        packet.getStrValueUptoSlashR("CSeq: ", limited, 3);
        assertEquals("2 I", limited.toString());
        ByteArray empty = new ByteArray();
        // A key at the very end of its line counts as found and yields an empty value.
        assertTrue(new ByteArray("a=rtpmap:99 h264/90000\r\n").getStrValueUptoSlashR("h264/90000", empty, 10));
        assertTrue(empty.isEmpty());
        assertFalse(packet.getStrValueUptoSlashR("Record-Route: ", empty, 10));
    }

    @Test
    public void lineLoopCollectsEverySigIp() {
        ByteArray msg = new ByteArray(OK_200);
        // The view moves independently: forwarding it leaves msg whole, as the final assert shows.
        ByteArray msgBa = msg.readOnlyCopy();
        ByteArray line = new ByteArray(150);
        List<String> found = new ArrayList<>();
        msgBa.forward(msgBa.iTelStrstr(new ByteArray("SIG_IP ")));
        // The line found starts with the key itself, so forward(line.length) moves msgBa past that
        // line to the next search point, and forward(7) then drops the 7 characters of "SIG_IP ".
        while (msgBa.getStrUptoSlashR(new ByteArray("SIG_IP "), line, 150)) {
            msgBa.forward(line.length);
            line.forward(7);
            found.add(line.toString());
            // reset puts the offset back to 0 so the next call fills line from its start.
            line.reset();
        }
        assertEquals(Arrays.asList("127.0.0.1:5062", "127.0.0.2:5063"), found);
        assertEquals(OK_200, msg.toString());
        assertEquals(0, line.offset);
    }

    @Test
    public void searchAndCharactersAreRelativeToOffset() {
        ByteArray b = new ByteArray("Min-Expires: 60\r\n");
        // "60" is at index 13, and after this forward every index below is counted from there;
        // "Min" lies before the offset, so it is no longer found.
        b.forward(b.iTelStrstr("60"));
        assertEquals(0, b.iTelStrstr("60"));
        assertEquals(2, b.iTelStrstr("\r\n"));
        assertEquals(-1, b.iTelStrstr("Min"));
        // With length 1, searches and reads stop after "6"; positions past the length, or negative
        // ones, read as 0.
        b.length = 1;
        assertEquals(-1, b.iTelStrstr("60"));
        assertEquals('6', b.getCharacterAt(0));
        assertEquals(0, b.getCharacterAt(1));
        assertEquals(0, b.getCharacterAt(-1));
        b.forward(-1);
        // forward(-1) left the view unchanged.
        assertEquals("6", b.toString());

        ByteArray route = new ByteArray("<sip:p1@h;lr>, <sip:p2@h>");
        int k = 0;
        while (route.getCharacterAt(k) != 0) k++;
        assertEquals(route.length, k);
    }

    @Test
    public void viewsCopiesAndPrepend() {
        ByteArray src = new ByteArray("\"realm\"");
        ByteArray view = src.readOnlyCopy();
        view.increment();
        assertEquals("realm\"", view.toString());
        assertEquals("\"realm\"", src.toString());

        ByteArray out = new ByteArray(2);
        // A count of -1 appends nothing, 5 (the index of the quote) appends "realm", and 100 is
        // capped at the view's 6 bytes, giving "realmrealm\"" in a target that began with capacity
        // 2.
        out.append(view, -1).append(view, view.iTelStrstr("\"")).append(view, 100);
        assertEquals("realmrealm\"", out.toString());

        ByteArray data = new ByteArray(4).append("XXpayload");
        data.forward(2);
        data.prepend(new ByteArray("HDR"));
        assertEquals(2, data.offset);
        // prepend leaves the offset at 2, and the view then reads the header followed by the
        // payload.
        assertEquals("HDRpayload", data.toString());
        assertTrue(data.equals(new ByteArray("HDRpayload")));
        data.reset();
        assertEquals(0, data.offset);
    }
}
