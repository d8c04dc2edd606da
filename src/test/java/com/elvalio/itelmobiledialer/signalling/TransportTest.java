package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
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
    Switch.Handler echo;

    // where REGISTERs and the echo extension's call requests came from: true for a TCP/TLS connection
    List<Boolean> overStream() {
        List<Boolean> seen = new CopyOnWriteArrayList<>();
        Switch.Handler register = sw.handlers.get("REGISTER");
        echo = sw.extensions.get(Switch.ECHO);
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
        StreamListener.tlsDelayMs = 0;
        if (echo != null) sw.extensions.put(Switch.ECHO, echo);
    }

    // TLS to SWITCH_PORT+1: REGISTER, INVITE, ACK, BYE and their answers on the TLS connection;
    // the balance query after login goes over TLS (BalanceTlsThread) and its answer reaches handlePacket.
    @Test
    public void signallingAndBalanceOverTls() throws Exception {
        try (Servers servers = new Servers(sw)) {
            List<Boolean> overStream = overStream();
            SIPProvider p = login(s -> s.useTLSforSignaling = true);
            echoCall(p);
            assertFalse(overStream.contains(false));
            waitFor("balance", () -> service.getBalanceText().equals("Credit: 12.50 USD"));
        }
    }

    // The switch leaves REGISTERs over TLS unanswered: 5 s after the first one the provider turns
    // TLS off (stop()) and registers over UDP. The 3 s login retries reconnect TLS, and each new
    // connection restarts the 3 s read timeout that checks the 5 s; with no network delay the
    // reconnect always comes first.
    @Test
    public void silentTlsFallsBackToUdp() throws Exception {
        StreamListener.tlsDelayMs = 300;
        List<Boolean> overStream = new CopyOnWriteArrayList<>();
        sw.handlers.put("REGISTER", (m, from) -> overStream.add(sw.links.containsKey(from)));
        start(s -> s.useTLSforSignaling = true);
        waitFor("REGISTER over TLS", () -> overStream.contains(true));
        waitFor("TLS off", () -> SIPProvider.tlsFallback && !SIPProvider.getStunInfo().useTLSforSignaling);
        waitFor("REGISTER over UDP", () -> overStream.contains(false));
    }

    // TCP after TLS fallback: connectTcp to SWITCH_PORT+1, frames of header + two-byte length both
    // ways (ReceiverThread); the balance query after login goes over TCP (BalanceTcpThread).
    @Test
    public void signallingAndBalanceOverTcp() throws Exception {
        try (Servers servers = new Servers(sw)) {
            List<Boolean> overStream = overStream();
            SIPProvider p = login(s -> {
                s.useTCPforSignaling = true;
                s.enableSocialBypass = 1;
                SIPProvider.tlsFallback = true;
            });
            echoCall(p);
            assertFalse(overStream.contains(false));
            waitFor("balance", () -> service.getBalanceText().equals("Credit: 12.50 USD"));
        }
    }

    // A frame announcing more than the 2000-byte buffer is dropped unread; the next frame is read.
    @Test
    public void tcpFrameLongerThanTheBufferIsRejected() throws Exception {
        sw.close();
        try (ServerSocket tcp = new ServerSocket(Switch.PORT + 1, 5, Switch.LOOPBACK)) {
            start(s -> {
                s.useTCPforSignaling = true;
                s.enableSocialBypass = 1;
                SIPProvider.tlsFallback = true;
            });
            tcp.setSoTimeout(10000);
            try (Socket c = tcp.accept()) {
                DataInputStream in = new DataInputStream(c.getInputStream());
                byte[] register = new byte[in.readUnsignedShort()];
                in.readFully(register);
                assertTrue(new String(register, StandardCharsets.UTF_8).startsWith("REGISTER "));
                byte[] ok = "SIP/2.0 200 OK\r\nCSeq: 1 REGISTER\r\nExpires: 60\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.UTF_8);
                OutputStream out = c.getOutputStream();
                out.write(new byte[]{0x07, (byte) 0xD1}); // 2001
                out.write(new byte[]{0, (byte) ok.length});
                out.write(ok);
                out.flush();
                waitFor("registered", service::isRegistered);
                service.getProvider().releaseResources(false); // before the connection ends (the reader spins on EOF)
            }
        }
    }
}
