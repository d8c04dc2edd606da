/*
 * Checks that InCallRetransmissionThread sends its INVITE, repeats it on a timer and stops once
 * acknowledged. The provider is a subclass whose sendMessage puts each packet's text into a queue
 * instead of sending it. This lets the test time the repeats without a network.
 */
package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Robolectric only for android.util.Log and the service the provider is built with.
@RunWith(RobolectricTestRunner.class)
public class InCallRetransmissionThreadTest {
    @Test
    public void retransmitsUntilAcknowledged() throws Exception {
        BlockingQueue<String> sent = new LinkedBlockingQueue<>();
        DialerService service = Robolectric.buildService(DialerService.class).get();
        // Only sendMessage is overridden; the rest of SIPProvider is built with a real
        // DialerService.
        SIPProvider provider = new SIPProvider(service) {
            @Override
            public void sendMessage(ByteArray message) {
                sent.add(message.toString());
            }
        };
        InCallRetransmissionThread retransmission = new InCallRetransmissionThread(provider);
        String invite = "INVITE sip:200@127.0.0.1 SIP/2.0\r\nCSeq: 1 INVITE\r\n\r\n";
        ByteArray buffer = new ByteArray().append(invite);
        try {
            retransmission.send(buffer, InCallRetransmissionThread.State.INVITE);
            // The caller's buffer is reset and refilled right after send; since both polls below
            // must still see the INVITE, send has to work from its own copy.
            buffer.reset();
            buffer.append("reused by the caller");
            // The first send is expected within a second of the call.
            assertEquals(invite, sent.poll(1, TimeUnit.SECONDS));
            assertEquals(invite, sent.poll(2, TimeUnit.SECONDS)); // T1 = 500 ms
            retransmission.acknowledge(InCallRetransmissionThread.State.INVITE);
            assertNull(sent.poll(3, TimeUnit.SECONDS)); // the next two were due at 1.5 s and 3.5 s
        } finally {
            // stop runs in finally so the retransmission thread cannot outlive a failed assertion.
            retransmission.stop();
        }
    }
}
