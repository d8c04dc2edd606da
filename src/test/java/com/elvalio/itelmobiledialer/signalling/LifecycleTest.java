/*
 * Checks the provider's life cycle against one UDP socket on Switch.PORT that
 * ProviderHarness.answerRegisters answers until a condition holds. The first test changes the
 * recorded local address, expects a fresh registration from another port, and then saves the last
 * contact to a file. The second stops the receive thread, then needs restart followed by
 * startWorker to register again.
 */
package com.elvalio.itelmobiledialer.signalling;

import static com.elvalio.itelmobiledialer.signalling.ProviderHarness.answerRegisters;
import static com.elvalio.itelmobiledialer.signalling.ProviderHarness.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import java.io.ObjectInputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import localswitch.Switch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    // Registered, the provider registers again from a new socket when the local address changes,
    // and keeps the last contact in its file.
    @Test
    public void networkChangeAndLastContact() throws Exception {
        try (DatagramSocket sw = new DatagramSocket(Switch.PORT, InetAddress.getLoopbackAddress())) {
            DialerService service = ProviderHarness.start("1001", "secret");
            SIPProvider provider = service.getProvider();
            try {
                // answerRegisters returns the source port of the REGISTERs it answered, which
                // identifies the provider's current socket.
                int firstPort = answerRegisters(sw, provider::isConnected);
                assertTrue(provider.isSipThreadAlive() && provider.isReceiving() && service.isRegistered());

                // The recorded local address is set to one the machine does not have, so
                // checkNetworkChange sees a change.
                call(provider, "localIp", new ByteArray("192.0.2.1"));
                provider.checkNetworkChange();
                int newPort = answerRegisters(sw, () -> service.isRegistered() && provider.isConnected());
                // A different port shows the second registration came from a new socket, not the
                // old one.
                assertNotEquals(firstPort, newPort);

                service.refreshContact("1002");
                provider.saveLastContact();
                // The file holds a serialized object; its first object must be the contact set by
                // refreshContact.
                try (ObjectInputStream in = new ObjectInputStream(service.openFileInput("LAST_CONTACT.txt"))) {
                    assertEquals("1002", in.readObject());
                }
            } finally {
                // lastContact is static, so it is reset to keep it from leaking into other tests.
                DialerService.lastContact = "";
                ProviderHarness.stop(service);
            }
        }
    }

    // Stopping the receive thread halts the refresh; restart and the worker bring up a fresh session.
    @Test
    public void stopReceiveThreadThenRestart() throws Exception {
        try (DatagramSocket sw = new DatagramSocket(Switch.PORT, InetAddress.getLoopbackAddress())) {
            DialerService service = ProviderHarness.start("1001", "secret");
            SIPProvider provider = service.getProvider();
            try {
                answerRegisters(sw, provider::isConnected);
                provider.stopReceiveThread();
                // Stopping the receive thread also drops the connected state, so no refresh can
                // happen.
                assertFalse(provider.isReceiving() || provider.isConnected());

                provider.restart();
                // restart leaves the SIP thread stopped; only startWorker brings it back and
                // registers again.
                assertFalse(provider.isSipThreadAlive());
                provider.startWorker();
                answerRegisters(sw, provider::isConnected);
                assertTrue(provider.isSipThreadAlive() && service.isRegistered());
            } finally {
                ProviderHarness.stop(service);
            }
        }
    }
}
