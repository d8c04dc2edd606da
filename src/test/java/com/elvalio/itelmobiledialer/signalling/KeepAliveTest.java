/*
 * Uses plain UDP sockets in place of the local switch, so the test can see exactly which packets
 * the provider sends and to which address. ProviderHarness starts the service and provider,
 * receives a packet filtered by a prefix, replies, and reads private members. The first test
 * checks that a ping goes to the switch and to every SIG_IP address learnt at registration. The
 * second drives checkKeepAlive and checkServerAddress by hand on a bypass address. Static address
 * lists are cleared in finally so later tests start empty.
 */
package com.elvalio.itelmobiledialer.signalling;

import static com.elvalio.itelmobiledialer.signalling.AppOnSwitch.waitFor;
import static com.elvalio.itelmobiledialer.signalling.ProviderHarness.call;
import static com.elvalio.itelmobiledialer.signalling.ProviderHarness.receive;
import static com.elvalio.itelmobiledialer.signalling.ProviderHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.service.DialerService;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import localswitch.Switch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    // With social bypass, the byte-saver 200 to REGISTER lists signalling addresses (SIG_IP);
    // a ping then goes to the switch and to each of them.
    @Test
    public void pingReachesSwitchAndSigIpAddresses() throws Exception {
        // The switch socket takes Switch.PORT on loopback, where the provider sends; the SIG_IP
        // sockets take any free port so both can be listed in the reply.
        try (DatagramSocket sw = new DatagramSocket(Switch.PORT, InetAddress.getLoopbackAddress());
             DatagramSocket sig1 = new DatagramSocket(0, InetAddress.getLoopbackAddress());
             DatagramSocket sig2 = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            DialerService service = ProviderHarness.start("1001", "secret");
            try {
                // These settings are changed after start but before the REGISTER is answered, so
                // the 200 below is handled as a byte-saver reply with social bypass on.
                SIPProvider.getStunInfo().byteSaver = 2;
                SIPProvider.getStunInfo().enableSocialBypass = 1;
                DatagramPacket register = receive(sw, "REG");
                ProviderHarness.reply(sw, register, "SIP/2.0 200RG2\r\nExpires: 60\r\nSIG_IP 127.0.0.1:"
                        + sig1.getLocalPort() + "\r\nSIG_IP 127.0.0.1:" + sig2.getLocalPort() + "\r\n");
                // Two SIG_IP lines must yield exactly two pending addresses; the static list is
                // cleared in finally.
                waitFor("SIG_IP addresses", () -> SIPProvider.pendingAddresses.size() == 2);
                assertTrue(service.isRegistered());

                service.getProvider().sendPing();
                // All three receivers must see the same ping text; startsWith allows more lines
                // after the version.
                String ping = "PING2U=1001\r\nP=secret\r\nO=77\r\nANDROID\r\nV=" + SIPProvider.getVersion() + "\r\n";
                assertTrue(text(receive(sw, "PING2U")).startsWith(ping));
                assertTrue(text(receive(sig1, "PING2U")).startsWith(ping));
                assertTrue(text(receive(sig2, "PING2U")).startsWith(ping));
            } finally {
                SIPProvider.pendingAddresses.clear();
                ProviderHarness.stop(service);
            }
        }
    }

    // In a bypass call the media socket keeps the bypass paths open every second, until media
    // arrives from a bypass address; then only every 30-60 s. Punch packets open a path at once.
    @Test
    public void keepAlivesGoToBypassAddressesUntilMediaComesFromOne() throws Exception {
        // No user or password: only the provider's media keep-alive is exercised, with no login.
        DialerService service = ProviderHarness.start(null, null);
        SIPProvider provider = service.getProvider();
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // The media socket is set directly and the peer is added as the one bypass address, so
            // every keep-alive should arrive at peer.
            provider.rtpSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            InetSocketAddress peerAddress = (InetSocketAddress) peer.getLocalSocketAddress();
            SIPProvider.bypassAddresses.add(peerAddress);

            provider.checkKeepAlive();
            DatagramPacket keepAlive = receive(peer, "");
            // A keep-alive is 1 to 200 bytes, each below 10.
            assertTrue(keepAlive.getLength() >= 1 && keepAlive.getLength() <= 200);
            for (int i = 0; i < keepAlive.getLength(); i++) assertTrue(keepAlive.getData()[i] < 10);
            long sent = provider.lastKeepAliveTime;
            assertTrue(sent > 0);
            // An immediate second check sends nothing: lastKeepAliveTime stays put because a
            // second has not passed.
            provider.checkKeepAlive();
            assertEquals(sent, provider.lastKeepAliveTime);

            // Media from an address outside the bypass list leaves keepAliveMode at 0; from the
            // peer it switches to 1.
            provider.checkServerAddress(new InetSocketAddress("127.0.0.1", 9));
            assertEquals(0, provider.keepAliveMode);
            provider.checkServerAddress(peerAddress);
            assertEquals(1, provider.keepAliveMode);
            // Two seconds ago would be due in mode 0, but in mode 1 the next keep-alive waits
            // 30-60 s, so the time must not change.
            provider.lastKeepAliveTime = System.currentTimeMillis() - 2000;
            long held = provider.lastKeepAliveTime;
            provider.checkKeepAlive();
            assertEquals(held, provider.lastKeepAliveTime);

            // sendPunchPackets is private and reached by reflection; the five packets read must
            // each be all digits.
            call(provider, "sendPunchPackets", provider.rtpSocket, peerAddress);
            for (int i = 0; i < 5; i++) assertTrue(text(receive(peer, "")).matches("\\d+"));
        } finally {
            SIPProvider.bypassAddresses.clear();
            ProviderHarness.stop(service);
        }
    }
}
