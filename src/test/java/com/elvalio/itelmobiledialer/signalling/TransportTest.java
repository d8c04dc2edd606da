/*
 * Runs a logged-in SIPProvider against the switch that ProfileOnSwitch sets up, over TLS and TCP.
 * Tests wrap the switch's REGISTER handler and echo extension so that each request records whether
 * it came over a stream link, then log in, place an echo call and wait for the balance text. The
 * fallback test leaves stream REGISTERs unanswered to force UDP. The oversized-frame test closes
 * the switch and speaks the two-byte-length framing itself through frame and send. restore resets
 * the static TLS delay and the echo wrapper after each test.
 */
package com.elvalio.itelmobiledialer.signalling;

import static com.elvalio.itelmobiledialer.signalling.ProviderHarness.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import localswitch.Servers;
import localswitch.StreamListener;
import localswitch.Switch;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the stand-in's TLS server runs on the JDK's provider
public class TransportTest extends ProfileOnSwitch {
    /**
     * Keeps the original ECHO handler so that restore can put it back; it stays null in tests that
     * never call overStream, and restore then skips it.
     */
    Switch.Handler echo;

    // where REGISTERs and the echo extension's call requests came from: true for a TCP/TLS connection
    List<Boolean> overStream() {
        // A thread-safe list, so the test thread can read it while the wrapped handlers append to
        // it.
        List<Boolean> seen = new CopyOnWriteArrayList<>();
        Switch.Handler register = sw.handlers.get("REGISTER");
        echo = sw.extensions.get(Switch.ECHO);
        // Each wrapper records the source first and then calls the original handler, so the switch
        // still answers as before.
        sw.handlers.put("REGISTER", (m, from) -> {
            seen.add(sw.links.containsKey(from));
            register.handle(m, from);
        });
        sw.extensions.put(Switch.ECHO, (m, from) -> {
            seen.add(sw.links.containsKey(from));
            echo.handle(m, from);
        });
        return seen;
    }

    @After
    public void restore() {
        // The delay is static, so it must be cleared here or it would carry into later tests.
        StreamListener.tlsDelayMs = 0;
        if (echo != null) sw.extensions.put(Switch.ECHO, echo);
    }

    // TLS to SWITCH_PORT+1: REGISTER, INVITE, ACK, BYE and their answers on the TLS connection;
    // the balance query after login goes over TLS (BalanceTlsThread) and its answer reaches handlePacket.
    @Test
    public void signallingAndBalanceOverTls() throws Exception {
        // The switch's stream listeners exist only inside this block and are closed when it ends.
        try (Servers servers = new Servers(sw)) {
            List<Boolean> overStream = overStream();
            SIPProvider p = login(s -> s.useTLSforSignaling = true);
            echoCall(p);
            // No recorded REGISTER or echo request may have come over UDP.
            assertFalse(overStream.contains(false));
            waitFor("balance", () -> service.getBalanceText().equals("Credit: 12.50 USD"));
        }
    }

    // The switch leaves REGISTERs over TLS unanswered: 5 s after the first one the provider turns
    // TLS off (fallBackFromTls()) and logs in over UDP (401, REGISTER with the digest, 200, bound). The 3 s login
    // retries reconnect TLS, and each new connection restarts the 3 s read timeout that checks the 5 s;
    // with no network delay the reconnect always comes first.
    @Test
    public void silentTlsFallsBackToUdp() throws Exception {
        StreamListener.tlsDelayMs = 300;
        List<Boolean> overStream = new CopyOnWriteArrayList<>();
        Switch.Handler register = sw.handlers.get("REGISTER");
        // Only REGISTERs that do not come from a stream link reach the original handler, so every
        // TLS REGISTER goes unanswered.
        sw.handlers.put("REGISTER", (m, from) -> {
            overStream.add(sw.links.containsKey(from));
            if (!sw.links.containsKey(from)) register.handle(m, from);
        });
        start(s -> s.useTLSforSignaling = true);
        waitFor("REGISTER over TLS", () -> overStream.contains(true));
        // Both the static fallback flag and the profile's TLS field must have changed.
        waitFor("TLS off", () -> SIPProvider.tlsFallback && !SIPProvider.getStunInfo().useTLSforSignaling);
        waitFor("registered over UDP", () -> service.getStatusText(3).equals(service.getStatus()) && sw.bindings.containsKey("1001"));
        // The switch must have challenged a REGISTER with 401, and the last REGISTER it received
        // must carry the Authorization digest.
        assertTrue(count(sw.sent, "REGISTER", 401) > 0 && last(sw.received, "REGISTER", 0).get("Authorization") != null);
    }

    // TCP after TLS fallback: connectTcp to SWITCH_PORT+1, frames of header + two-byte length both
    // ways (TcpRecvThread); the balance query after login goes over TCP (BalanceTcpThread), which then
    // closes its connection.
    @Test
    public void signallingAndBalanceOverTcp() throws Exception {
        try (Servers servers = new Servers(sw)) {
            List<Boolean> overStream = overStream();
            SIPProvider p = login(s -> {
                s.useTCPforSignaling = true;
                s.enableSocialBypass = 1;
                // Setting the static flag before login makes the provider start from the TLS-off
                // state that the fallback test reaches.
                SIPProvider.tlsFallback = true;
            });
            echoCall(p);
            assertFalse(overStream.contains(false));
            waitFor("balance", () -> service.getBalanceText().equals("Credit: 12.50 USD"));
            // Reads private fields by reflection and takes the third entry of the switch's
            // "streams" as the one the balance query connects to.
            List<?> balancePeers = (List<?>) call(((List<?>) call(sw, "streams")).get(2), "sockets");
            waitFor("balance connection closed", balancePeers::isEmpty);
        }
    }

    // A whole frame longer than the 2000-byte buffer, then a normal one: the long one is rejected before its
    // body is read, and its bytes are then taken two at a time as lengths (too long), the normal one's with them.
    // The end of the connection ends that reader; the next REGISTER connects again and logs in.
    @Test
    public void tcpFrameLongerThanTheBufferIsRejected() throws Exception {
        // Closes the switch so that this test's own ServerSocket can bind Switch.PORT + 1 and
        // answer the provider directly.
        sw.close();
        try (ServerSocket tcp = new ServerSocket(Switch.PORT + 1, 5, Switch.LOOPBACK)) {
            start(s -> {
                s.useTCPforSignaling = true;
                s.enableSocialBypass = 1;
                SIPProvider.tlsFallback = true;
            });
            // Both accepts time out after 10 s, so a provider that never connects fails the test
            // instead of hanging it.
            tcp.setSoTimeout(10000);
            // A 200 to REGISTER whose balance goes in %s; it has no blank line, so each use
            // appends the closing CRLF itself.
            String ok = "SIP/2.0 200 OK\r\nCSeq: 1 REGISTER\r\nExpires: 60\r\niTelSwitchPlus: Total-Limit=%s Currency=USD\r\n";
            Thread reader;
            try (Socket c = tcp.accept()) {
                assertTrue(frame(c).startsWith("REGISTER "));
                Thread[] readers = (Thread[]) call(service.getProvider(), "tcpReceiverThreads");
                waitFor("reader started", () -> Arrays.stream(readers).anyMatch(t -> t != null && t.isAlive())); // after its REGISTER
                // Keeps a reference to the running reader so the test can check later that it
                // ended when the socket closed.
                reader = Arrays.stream(readers).filter(t -> t != null && t.isAlive()).findFirst().get();
                String big = String.format(ok, "99.99");
                // The frame comes to exactly 2001 bytes: 11 for "X-Padding: " plus 4 for
                // "\r\n\r\n" make the 15 subtracted, so big.length() + 11 + (2001 - big.length() -
                // 15) + 4 = 2001, one byte more than the 2000-byte buffer.
                send(c, big + "X-Padding: " + "x".repeat(2001 - big.length() - 15) + "\r\n\r\n");
                send(c, String.format(ok, "12.50") + "\r\n");
            }
            waitFor("reader ended at the end of the stream", () -> !reader.isAlive());
            // Neither frame took effect, because the 12.50 answer was consumed as length bytes.
            assertFalse(service.isRegistered());
            assertEquals("", service.getBalanceText());
            // After the socket closes, the provider's next REGISTER opens a new connection, which
            // must log in normally.
            try (Socket c = tcp.accept()) {
                assertTrue(frame(c).startsWith("REGISTER "));
                send(c, String.format(ok, "1.00") + "\r\n");
                waitFor("registered", () -> service.isRegistered() && service.getBalanceText().contains("1.00"));
            }
        }
    }

    /**
     * Reads one frame: an unsigned big-endian two-byte length, then exactly that many bytes;
     * readFully blocks until they all arrive, or throws EOFException if the stream ends first.
     */
    static String frame(Socket c) throws Exception {
        DataInputStream in = new DataInputStream(c.getInputStream());
        byte[] b = new byte[in.readUnsignedShort()];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    static void send(Socket c, String sip) throws Exception {
        byte[] b = sip.getBytes(StandardCharsets.UTF_8);
        OutputStream out = c.getOutputStream();
        // Writes the length high byte first, so 2001 becomes 7 and 209 (7 × 256 + 209); lengths
        // over 65535 lose their upper bits to the casts.
        out.write(new byte[]{(byte) (b.length >> 8), (byte) b.length});
        out.write(b);
        out.flush();
    }
}
