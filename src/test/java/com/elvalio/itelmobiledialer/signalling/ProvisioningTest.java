/*
 * Checks how the provider takes in provisioning data: a DNS answer listing servers, a profile
 * datagram sent to its signalling port, and a profile stored in a file. ProviderHarness starts the
 * real service, calls private parsers by reflection and stops it. A loopback DatagramSocket acts
 * as one of the listed servers. The test builds the byte arrays with answer and attribute, masks
 * them as the provider expects, and checks the results through StunInfo, the provider's address
 * fields, the stored file and a rebuilt request.
 */
package com.elvalio.itelmobiledialer.signalling;

import static com.elvalio.itelmobiledialer.signalling.AppOnSwitch.waitFor;
import static com.elvalio.itelmobiledialer.signalling.ProviderHarness.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import localswitch.Switch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {
    private static final int K = 127; // the DNS answer's key: the first byte of the first address

    // A DNS answer names the provisioning servers (the stored list, read back into the server
    // list); an answer from one of them (127.0.0.1) to the signalling socket is then read as a
    // profile, but the signing check turns it into "BAD DIALER" (sign-up, flags, access numbers and
    // languages go with it; the server addresses and default access number were already taken);
    // with that profile the next provisioning request carries the full identification.
    @Test
    public void dnsAnswerListsServersWhoseProfileAnswerMeetsTheSigningCheck() throws Exception {
        DialerService service = ProviderHarness.start(null, null);
        SIPProvider provider = service.getProvider();
        // Port 0 takes a free port; the DNS answer carries that port, so the provider lists this
        // socket as a server and the profile sent from it counts.
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            ByteArrayOutputStream dns = new ByteArrayOutputStream();
            dns.write(new byte[] {0x12, 0x34, (byte) 0x81, (byte) 0x80, 0, 1, 0, 3, 0, 0, 0, 0});
            dns.write(new byte[] {3, 's', 'i', 'p', 7, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 0, 0, 1, 0, 1});
            // The first byte stays plain 127, the key itself; every other data byte is XORed with
            // K.
            answer(dns, 127, 0 ^ K, 0 ^ K, 1 ^ K);                           // 127.0.0.1
            // Addresses and ports run across records: the first holds an address, this one its
            // port and the next address's first two bytes, the third that address's last two bytes
            // and its port.
            answer(dns, (server.getLocalPort() >> 8) ^ K, server.getLocalPort() & 0xFF ^ K, 127 ^ K, 0 ^ K);
            answer(dns, 0 ^ K, 2 ^ K, (45062 >> 8) ^ K, 45062 & 0xFF ^ K);    // 127.0.0.2:45062
            // The cast keeps the byte array a single argument to the reflective call; 1 is the
            // parser's result for this answer.
            assertEquals(1, call(provider, "parseStunResponse", (Object) dns.toByteArray()));
            byte[] stored = new byte[64];
            int n;
            // One read into a 64-byte buffer; n is how many bytes the file held, and the expected
            // list is shorter than 64.
            try (InputStream in = service.openFileInput("DNS_STUN_IP.txt")) { n = in.read(stored); }
            ByteArrayOutputStream list = new ByteArrayOutputStream();
            // Each stored entry is a byte 12, the address as decimal digits, then the port high
            // byte and low byte. write keeps only the low 8 bits, so the unmasked port gives its
            // low byte.
            list.write(12); list.write("2130706433".getBytes()); list.write(server.getLocalPort() >> 8); list.write(server.getLocalPort());
            list.write(12); list.write("2130706434".getBytes()); list.write(45062 >> 8); list.write(45062 & 0xFF);
            assertArrayEquals(list.toByteArray(), Arrays.copyOf(stored, n));

            // The answer, XORed with its 4 leading bytes (the list is in state 2).
            ByteArrayOutputStream tlv = new ByteArrayOutputStream();
            tlv.write(new byte[] {11, 22, 33, 44});
            attribute(tlv, 0x8001, 0, 0, Switch.PORT >> 8, Switch.PORT & 0xFF, 127, 0, 0, 1);   // switch
            attribute(tlv, 0x8003, "Test operator".getBytes());
            attribute(tlv, 0x8005, 0, 0, 46091 >> 8, 46091 & 0xFF, 127, 0, 0, 1);   // SMS
            attribute(tlv, 0x8013, 0, 0, 46090 >> 8, 46090 & 0xFF, 127, 0, 0, 1);   // balance
            attribute(tlv, 0x9009, 46092 >> 8, 46092 & 0xFF, 127, 0, 0, 1);         // rate
            attribute(tlv, 0x9008, 46093 >> 8, 46093 & 0xFF, 127, 0, 0, 1);         // sign-up
            attribute(tlv, 0x8012, 0, 1);                                         // incoming calls
            attribute(tlv, 0x8015, 0, 1);                                         // send IMEI
            attribute(tlv, 0x9013, "5551234;Local;City;1".getBytes());
            attribute(tlv, 0x9014, "en;English;1".getBytes());
            byte[] body = tlv.toByteArray();
            // The key bytes at 0 to 3 are never changed, so each later byte is XORed with key byte
            // i mod 4; for example, byte 9 is XORed with byte 1, which is 22.
            for (int i = 4; i < body.length; i++) body[i] ^= body[i % 4];
            // Sent from a listed address to the provider's private signalling port, which is read
            // by reflection, so it is taken as a profile.
            server.send(new DatagramPacket(body, body.length, InetAddress.getLoopbackAddress(),
                    (Integer) call(provider, "localPort")));

            // The signing check swaps the name for BAD DIALER; the SMS, balance and rate addresses
            // and the access number asserted next were taken before that.
            waitFor("profile", () -> SIPProvider.getStunInfo().operatorName.toString().equals("BAD DIALER"));
            assertEquals(new InetSocketAddress("127.0.0.1", 46091), provider.smsServerAddress);
            assertEquals(new InetSocketAddress("127.0.0.1", 46090), provider.balanceAddress);
            assertEquals(new InetSocketAddress("127.0.0.1", 46092), provider.rateServerAddress);
            assertEquals("5551234", service.getDefaultAccessNumber());
            StunInfo bad = SIPProvider.getStunInfo();
            assertEquals(0, bad.SWITCH_PORT);
            assertEquals(1 << 24, bad.switchIPInt);
            assertEquals("Please contact with www.vendor.example", bad.operatorWebsite.get(0));
            assertTrue(bad.languageId.isEmpty() && bad.accessNumbers.isEmpty() && bad.signupInt == 0);
            assertEquals(new InetSocketAddress("1.0.0.0", 0), provider.serverAddress);
            waitFor("operator name", () -> service.getOperatorName().equals("BAD DIALER"));

            // buildSignalPacket fills a 2000-byte ByteArray with the next provisioning request.
            ByteArray request = new ByteArray(2000);
            call(provider, "buildSignalPacket", request);
            byte[] r = request.getBytes();
            // The first 20 bytes are the request's key; XORing each later byte with r[i % 20]
            // undoes the masking before parsing.
            for (int i = 20; i < r.length; i++) r[i] ^= r[i % 20];
            Map<Integer, String> attributes = new HashMap<>();
            // Attributes are a 2-byte type, a 2-byte length and the value. The loop stops only
            // after 0x9011, so a request without it runs off the array with an exception.
            for (int p = 20, type = 0; type != 0x9011; ) {
                type = (r[p] & 0xFF) << 8 | r[p + 1] & 0xFF;
                int len = (r[p + 2] & 0xFF) << 8 | r[p + 3] & 0xFF;
                attributes.put(type, new String(r, p + 4, len, StandardCharsets.ISO_8859_1));
                p += 4 + len;
            }
            // Expected: four zero bytes, the operator code 77 written by ProviderHarness.start,
            // the SDK level in the last byte of 0x3800, a 4-byte 0x9013 and the version string.
            assertEquals("\0\0\0\0", attributes.get(0x0003));
            assertEquals("77", attributes.get(0x8000));
            assertEquals("\2", attributes.get(0x8007));
            assertEquals("\0\0\0" + (char) android.os.Build.VERSION.SDK_INT, attributes.get(0x3800));
            assertEquals(4, attributes.get(0x9013).length());
            assertEquals(SIPProvider.getVersion(), attributes.get(0x9011));
        } finally {
            ProviderHarness.stop(service);
        }
    }

    // A later start (first_run false, as onProfileLoaded leaves it) loads the stored profile, here one with
    // the short forms, which the provider takes from the file: the signing check marks that profile.
    @Test
    public void storedProfileMeetsTheSigningCheck() throws Exception {
        // byteSaver 2 is set on the live profile before saveStunInfo writes it, so the file holds
        // the short-form profile the second start reads.
        DialerService first = ProviderHarness.start(null, null);
        SIPProvider.getStunInfo().byteSaver = 2;
        call(first.getProvider(), "saveStunInfo");
        ProviderHarness.stop(first);
        // Set after stop, so the next onCreate takes the later-start path and loads the saved
        // file.
        first.getSharedPreferences(DialerService.PREFS, Context.MODE_PRIVATE).edit().putBoolean("first_run", false).commit();

        // Built without ProviderHarness.start, so no operator code is written and there is no wait
        // for the bundled profile's name, which the stored profile replaces.
        DialerService service = Robolectric.buildService(DialerService.class).get();
        service.onCreate();
        try {
            waitFor("stored profile", () -> service.getOperatorName().equals("BAD DIALER"));
            // Switch port 0 marks the profile the signing check rejected, as in the first test.
            assertEquals(0, SIPProvider.getStunInfo().SWITCH_PORT);
        } finally {
            ProviderHarness.stop(service);
        }
    }

    private static void answer(ByteArrayOutputStream out, int a, int b, int c, int d) {
        // Every record gets the same fixed header and then exactly four data bytes.
        byte[] head = {(byte) 0xC0, 0x0C, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4};
        out.write(head, 0, head.length);
        out.write(a); out.write(b); out.write(c); out.write(d);
    }

    private static void attribute(ByteArrayOutputStream out, int type, int... value) {
        // Each int is cut to its low byte, so callers pass values from 0 to 255.
        byte[] b = new byte[value.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) value[i];
        attribute(out, type, b);
    }

    private static void attribute(ByteArrayOutputStream out, int type, byte[] value) {
        // Type and length go out big-endian, two bytes each; only the low 16 bits of the length
        // are written.
        out.write(type >> 8); out.write(type); out.write(value.length >> 8); out.write(value.length);
        out.write(value, 0, value.length);
    }
}
