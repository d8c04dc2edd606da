/*
 * A daemon thread parses each datagram from the switch into inbox, and the await methods take
 * messages off it in order, dropping any that do not match, so a message skipped by one await
 * cannot be found by a later one.
 */
package localswitch;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

// Part of the switch stand-in: a second user agent that tests drive. It registers with the switch as
// another user, places INVITEs (SDP on its own RTP port, whose packets it echoes), cancels, ACKs, sends BYE
// and answers requests; everything it receives waits in `inbox`.
public class Phone implements Closeable {
    public final String user, password;
    public final BlockingQueue<Sip> inbox = new LinkedBlockingQueue<>();
    final DatagramSocket socket, rtp;
    final InetSocketAddress server;
    int cseq = 1, branches;

    public Phone(String user, String password, int switchPort) throws IOException {
        this.user = user;
        this.password = password;
        server = new InetSocketAddress(Switch.LOOPBACK, switchPort);
        socket = new DatagramSocket(0, Switch.LOOPBACK);
        rtp = new DatagramSocket(0, Switch.LOOPBACK);
        Switch.daemon(() -> Switch.echo(rtp), "phone-rtp").start();
        Switch.daemon(this::loop, "phone-" + user).start();
    }

    private void loop() {
        byte[] buf = new byte[65536];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                inbox.add(Sip.parse(new String(buf, 0, p.getLength(), StandardCharsets.ISO_8859_1)));
            } catch (IOException e) {
                return;
            }
        }
    }

    public void send(Sip m) throws IOException {
        byte[] b = m.toString().getBytes(StandardCharsets.ISO_8859_1);
        socket.send(new DatagramPacket(b, b.length, server));
    }

    // the next received message that matches, within ms (null if none)
    public Sip await(Predicate<Sip> match, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        for (Sip m; (m = inbox.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null; ) {
            if (match.test(m)) return m;
        }
        return null;
    }

    // a response with this code to the method, or a request of this method (code 0)
    public Sip await(String method, int code, long ms) throws InterruptedException {
        return await(m -> m.method().equals(method) && m.code() == code, ms);
    }

    public Sip request(String method, String to, String callId, String fromTag) {
        String host = "127.0.0.1:" + server.getPort();
        return Sip.request(method, "sip:" + to + "@" + host)
                .add("Via", "SIP/2.0/UDP 127.0.0.1:" + socket.getLocalPort() + ";branch=z9hG4bKph" + user + (++branches))
                .add("From", "<sip:" + user + "@" + host + ">;tag=" + fromTag).add("To", "<sip:" + to + "@" + host + ">")
                .add("Call-ID", callId).add("CSeq", (cseq++) + " " + method)
                .add("Contact", "<sip:" + user + "@127.0.0.1:" + socket.getLocalPort() + ">").add("Max-Forwards", "70");
    }

    // REGISTER, answering the 401 challenge; the final response code
    public int register(int expires) throws IOException, InterruptedException {
        String callId = "reg" + user + socket.getLocalPort();
        Sip r = request("REGISTER", user, callId, "r" + user).set("Expires", "" + expires);
        send(r);
        Sip challenge = await("REGISTER", 401, 5000);
        String nonce = Sip.param(challenge.get("WWW-Authenticate"), "nonce"), uri = r.uri();
        r = request("REGISTER", user, callId, "r" + user).set("Expires", "" + expires).add("Authorization",
                "Digest username=\"" + user + "\", realm=\"" + Switch.REALM + "\", nonce=\"" + nonce + "\", uri=\"" + uri
                        + "\", response=\"" + Sip.digest(user, Switch.REALM, password, "REGISTER", uri, nonce, "00000001", "ph", "auth")
                        + "\", algorithm=MD5, cnonce=\"ph\", qop=auth, nc=00000001");
        send(r);
        return await(m -> m.method().equals("REGISTER") && m.code() >= 200, 5000).code();
    }

    // sends r and answers a 401 once with r again (next CSeq) carrying the digest; the final response
    public Sip sendAuthorized(Sip r) throws IOException, InterruptedException {
        send(r);
        Sip a = await(m -> m.method().equals(r.method()) && m.code() >= 200, 5000);
        if (a == null || a.code() != 401) return a;
        String nonce = Sip.param(a.get("WWW-Authenticate"), "nonce"), uri = r.uri();
        send(r.set("CSeq", (cseq++) + " " + r.method()).add("Authorization", "Digest username=\"" + user + "\", realm=\""
                + Switch.REALM + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", response=\"" + Sip.digest(user, Switch.REALM,
                password, r.method(), uri, nonce, "00000001", "ph", "auth") + "\", algorithm=MD5, cnonce=\"ph\", qop=auth, nc=00000001"));
        return await(m -> m.method().equals(r.method()) && m.code() >= 200, 5000);
    }

    public Sip invite(String to) throws IOException {
        String sdp = "v=0\r\no=phone 1 1 IN IP4 127.0.0.1\r\ns=phone\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio "
                + rtp.getLocalPort() + " RTP/AVP 18 101\r\na=rtpmap:18 G729/8000\r\na=rtpmap:101 telephone-event/8000\r\n";
        Sip m = request("INVITE", to, "call" + System.nanoTime() + "@127.0.0.1", "t" + user).body("application/sdp", sdp);
        send(m);
        return m;
    }

    // CANCEL of a pending INVITE: same branch, Call-ID and CSeq number
    public void cancel(Sip invite) throws IOException {
        Sip m = Sip.request("CANCEL", invite.uri());
        for (String h : new String[]{"Via", "From", "To", "Call-ID"}) m.add(h, invite.get(h));
        send(m.add("CSeq", invite.get("CSeq").split(" ")[0] + " CANCEL").add("Max-Forwards", "70"));
    }

    // ACK for a final response to the INVITE (a new branch for 2xx, the INVITE's own otherwise)
    public void ack(Sip invite, Sip response) throws IOException {
        Sip m = Sip.request("ACK", invite.uri()).add("Via", response.code() < 300 ? invite.get("Via") + "a" : invite.get("Via"))
                .add("From", invite.get("From")).add("To", response.get("To")).add("Call-ID", invite.get("Call-ID"))
                .add("CSeq", invite.get("CSeq").split(" ")[0] + " ACK").add("Max-Forwards", "70");
        send(m);
    }

    public void bye(Sip invite, Sip ok) throws IOException {
        Sip m = request("BYE", Sip.user(invite.uri()), invite.get("Call-ID"), "t" + user).set("To", ok.get("To"));
        send(m.set("From", invite.get("From")));
    }

    public void respond(Sip request, int code, String reason) throws IOException {
        send(Sip.response(request, code, reason));
    }

    @Override
    public void close() {
        socket.close();
        rtp.close();
    }
}
