package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialerServiceTest {
    // The bundled profile points the switch at 127.0.0.1:45060; with saved credentials the ready
    // provider logs in, so its first REGISTER arrives there from the bound signalling socket.
    @Test
    public void startsFromBundledProfileAndLogsIn() throws Exception {
        try (DatagramSocket switchSocket = new DatagramSocket(45060, InetAddress.getLoopbackAddress())) {
            switchSocket.setSoTimeout(10000);
            DialerService service = Robolectric.buildService(DialerService.class).get();
            service.saveCredentials("1001", "", "secret");
            service.onCreate();

            DatagramPacket packet = new DatagramPacket(new byte[2000], 2000);
            switchSocket.receive(packet);
            String register = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
            assertTrue(register, register.startsWith("REGISTER sip:127.0.0.1:45060 SIP/2.0"));
            assertTrue(register, register.contains("<sip:1001@127.0.0.1"));
            assertEquals("Local switch", service.getOperatorName());
            // the receive thread starts just after the login begins
            for (long end = System.currentTimeMillis() + 10000; !service.getProvider().isSipThreadAlive()
                    && System.currentTimeMillis() < end; ) Thread.sleep(20);
            assertTrue(service.getProvider().isSipThreadAlive());
        }
    }
}
