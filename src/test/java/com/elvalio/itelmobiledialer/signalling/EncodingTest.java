/*
 * Checks each packet encoding end to end by giving the local switch a Codec with the same header,
 * footer, keys and level as the profile. loginAndCall applies the settings and logs in, then
 * pings. It reads how far the provider's server port moved, logs in again at the new port and
 * makes an echo call there. Every test gives an allowed range for that port shift.
 */
package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.util.ByteArray;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import localswitch.Codec;
import localswitch.Switch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Login, a ping and a call under each packet encoding of the profile: what sendPacket sends the switch
// decodes, and what the switch sends decodeMessage restores (either failing stops the login). The ping
// moves the switch port as the encoding says (XOR: +2..+21, advanced levels: +22..+31); the login and the
// call after it go there.
@RunWith(RobolectricTestRunner.class)
public class EncodingTest extends ProfileOnSwitch {
    /**
     * The same byte arrays go to both the Codec and the profile, so the two sides must agree byte
     * for byte; KEYS contains a character that UTF-8 encodes as two bytes, so non-ASCII key bytes
     * are exercised. NONE is passed where a Codec has no footer.
     */
    static final byte[] HEADER = "HDR-0123".getBytes(StandardCharsets.UTF_8), FOOTER = "-FTR".getBytes(StandardCharsets.UTF_8),
            KEYS = "k\u00e9ys".getBytes(StandardCharsets.UTF_8), NONE = new byte[0];

    /**
     * lowest and highest bound the port shift the ping may cause; the profile lambda runs after
     * HEADER and keys are set, so it can add or override settings.
     */
    void loginAndCall(Codec codec, int lowest, int highest, Consumer<StunInfo> profile) throws Exception {
        sw.codec = codec;
        SIPProvider p = login(s -> {
            s.HEADER = new ByteArray(HEADER, 0, HEADER.length);
            s.keys = new ByteArray(KEYS, 0, KEYS.length);
            profile.accept(s);
        });
        // onRegistered ends with a PUBLISH (the switch hands it back to 1001): the last 200 is handled, so its
        // loginDone = true comes before the Login below
        waitFor("answers handled", () -> count(sw.received, "PUBLISH", 0) == count(sw.sent, "REGISTER", 200));
        // The count is snapshotted before the ping so that only a 200 for the new login satisfies
        // the wait below.
        long registered = count(sw.sent, "REGISTER", 200);
        p.sendPing();
        // serverAddress is read through ProviderHarness.call; its port minus Switch.PORT is the
        // shift, for example 5061 + 7 - 5061 = 7 under XOR.
        int moved = ((InetSocketAddress) ProviderHarness.call(p, "serverAddress")).getPort() - Switch.PORT;
        assertTrue("moved by " + moved, moved >= lowest && moved <= highest);
        // The second login goes to the moved port, so it only succeeds if the switch followed the
        // same shift.
        p.startLogin("1001", "1001");
        waitFor("logged in again", () -> count(sw.sent, "REGISTER", 200) > registered);
        echoCall(p);
    }

    @Test
    public void xorWithRandomHeader() throws Exception {
        loginAndCall(new Codec(0, true, HEADER, NONE, KEYS), 2, 21, s -> s.useXorEncoding = true);
    }

    @Test
    public void headerFooterAndKeys() throws Exception {
        // With no XOR and no advanced level the range is 0..0: the ping must leave the port where
        // it was. Only this test sets a footer in the profile.
        loginAndCall(new Codec(0, false, HEADER, FOOTER, KEYS), 0, 0, s -> s.FOOTER = new ByteArray(FOOTER, 0, FOOTER.length));
    }

    @Test
    public void advancedLevel1() throws Exception {
        loginAndCall(new Codec(1, false, HEADER, NONE, KEYS), 22, 31, s -> s.advancedEncodingLevel = 1);
    }

    @Test
    public void advancedLevel2() throws Exception {
        loginAndCall(new Codec(2, false, HEADER, NONE, KEYS), 22, 31, s -> s.advancedEncodingLevel = 2);
    }
}
