package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import localswitch.Codec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Login and a call under each packet encoding of the profile: what sendPacket sends the switch
// decodes, and what the switch sends decodeMessage restores (either failing stops the login).
@RunWith(RobolectricTestRunner.class)
public class EncodingTest extends ProfileOnSwitch {
    static final byte[] HEADER = "HDR-0123".getBytes(StandardCharsets.UTF_8), FOOTER = "-FTR".getBytes(StandardCharsets.UTF_8),
            KEYS = "k\u00e9ys".getBytes(StandardCharsets.UTF_8), NONE = new byte[0];

    void loginAndCall(Codec codec, Consumer<StunInfo> profile) {
        sw.codec = codec;
        echoCall(login(s -> {
            s.HEADER = new ByteArray(HEADER, 0, HEADER.length);
            s.keys = new ByteArray(KEYS, 0, KEYS.length);
            profile.accept(s);
        }));
    }

    @Test
    public void xorWithRandomHeader() {
        loginAndCall(new Codec(0, true, HEADER, NONE, KEYS), s -> s.useXorEncoding = true);
    }

    @Test
    public void headerFooterAndKeys() {
        loginAndCall(new Codec(0, false, HEADER, FOOTER, KEYS), s -> s.FOOTER = new ByteArray(FOOTER, 0, FOOTER.length));
    }

    @Test
    public void advancedLevel1() {
        loginAndCall(new Codec(1, false, HEADER, NONE, KEYS), s -> s.advancedEncodingLevel = 1);
    }

    @Test
    public void advancedLevel2() {
        loginAndCall(new Codec(2, false, HEADER, NONE, KEYS), s -> s.advancedEncodingLevel = 2);
    }
}
