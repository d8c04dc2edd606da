/*
 * Runs a loopback SIP switch for the dialers: one receive thread per UDP port decodes each
 * datagram, and `receive` then sends requests to a method handler, an extension or the bound
 * address of the Request-URI user. Responses go back to whoever sent the request with the same top
 * Via branch, as `proxy` records it in `transactions`. The echo extension keeps per-Call-ID state
 * that its timer tasks check before ringing or answering, so a CANCEL or BYE that arrives first
 * silences them.
 */
package localswitch;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

// Stand-in for the operator's switch (the real one cannot be had): a SIP registrar with MD5 digest auth
// over the users of users.txt, a proxy between registered users by the Request-URI user part, and an echo
// extension (ECHO) that answers calls itself and echoes their RTP. UDP on 127.0.0.1 only: the port it is given
// and the MOVED ports above it, where the dialers move their UDP signalling (+1 after a TLS fallback,
// +2..+21 with XOR encoding, +22..+31 with advanced encoding); it answers from the first.
// Extend it by putting a Handler in `handlers` (by method) or `extensions` (by Request-URI user).
public class Switch implements Closeable {
    public interface Handler {
        void handle(Sip m, InetSocketAddress from) throws Exception;
    }

    public static final int PORT = 45060, MOVED = 31;
    public static final String REALM = "localswitch", ECHO = "9999";
    public static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    public final Map<String, String[]> users = new ConcurrentHashMap<>();            // user -> {password, balance}
    public final Map<String, InetSocketAddress> bindings = new ConcurrentHashMap<>(); // registered user -> address
    public final Map<String, Handler> handlers = new ConcurrentHashMap<>();           // by method, before the proxy
    public final Map<String, Handler> extensions = new ConcurrentHashMap<>();         // by Request-URI user
    public final List<Sip> received = new CopyOnWriteArrayList<>(), sent = new CopyOnWriteArrayList<>(); // SIP seen
    public final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "switch-timer"));
    final Map<String, InetSocketAddress> transactions = new ConcurrentHashMap<>();     // top Via branch -> sender
    final Set<String> nonces = ConcurrentHashMap.newKeySet();
    final Set<String> ownFinals = ConcurrentHashMap.newKeySet(); // branches the switch itself refused (their ACK stops here)
    public volatile boolean challengeInvites;                     // answer INVITEs without credentials with 407
    public volatile long echoAnswerMs = 300;
    public volatile java.util.function.UnaryOperator<Sip> billing = r -> r; // on INVITE answers sent or relayed (Servers: the rate)
    public volatile int minExpires = 60, maxExpires = 3600;       // registrations asked for less get 423; more is cut
    final DatagramSocket socket;
    final List<DatagramSocket> sockets = new ArrayList<>();
    public volatile Codec codec;                                  // the dialers' packet encoding (Codec.java); null: plain
    public final Map<InetSocketAddress, StreamListener.Link> links = new ConcurrentHashMap<>(); // TCP/TLS peers
    final ByteSaver shortForms = new ByteSaver(this);
    final List<StreamListener> streams;
    private final List<Thread> loops = new ArrayList<>();

    public Switch() throws IOException {
        this(Paths.get("stubs/switch/users.txt"), PORT);
    }

    public Switch(Path usersFile, int port) throws IOException {
        for (String line : Files.readAllLines(usersFile)) {
            String[] f = line.trim().split("\\s+");
            if (f.length >= 3 && !f[0].startsWith("#")) users.put(f[0], new String[]{f[1], f[2]});
        }
        socket = new DatagramSocket(new InetSocketAddress(LOOPBACK, port));
        sockets.add(socket);
        for (int moved = port + 1; moved <= port + MOVED; moved++) sockets.add(new DatagramSocket(new InetSocketAddress(LOOPBACK, moved)));
        streams = StreamListener.open(this, port);
        handlers.put("REGISTER", this::register);
        extensions.put(ECHO, new Echo());
        for (DatagramSocket s : sockets) {
            loops.add(daemon(() -> loop(s), "switch-udp-" + s.getLocalPort()));
            loops.get(loops.size() - 1).start();
        }
    }

    static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private void loop(DatagramSocket socket) {
        byte[] buf = new byte[65536];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                take(Codec.decode(codec, buf, p.getLength()), (InetSocketAddress) p.getSocketAddress());
            } catch (Exception e) {
                if (!socket.isClosed()) e.printStackTrace();
            }
        }
    }

    // a decoded message from any transport: SIP, a short form (ByteSaver.java) or a keep-alive
    public void take(byte[] b, InetSocketAddress from) throws Exception {
        String text = new String(b, StandardCharsets.ISO_8859_1);
        if (!text.trim().isEmpty() && !shortForms.take(text, from)) receive(Sip.parse(text), from);
    }

    public void receive(Sip m, InetSocketAddress from) throws Exception {
        received.add(m);
        if (m.isRequest() && m.get("Via") != null) // where it came from, as a switch marks the top Via (RFC 3261, 3581)
            m.set("Via", m.get("Via").replaceFirst(";rport(?=;|$)", ";rport=" + from.getPort())
                    + ";received=" + from.getAddress().getHostAddress());
        if (!m.isRequest()) {
            InetSocketAddress to = transactions.get(branch(m));
            if (to != null) send(billing.apply(m).toString(), to);
            return;
        }
        Handler h = handlers.get(m.method());
        if (h != null) h.handle(m, from);
        else proxy(m, from);
    }

    public void send(String message, InetSocketAddress to) throws IOException {
        if (message.startsWith("SIP/2.0 ") || message.contains(" SIP/2.0\r\n")) sent.add(Sip.parse(message));
        if ((message = shortForms.translate(message, to)) == null) return;
        byte[] b = Codec.encode(codec, message.getBytes(StandardCharsets.ISO_8859_1));
        StreamListener.Link link = links.get(to);
        if (link != null) link.send(b);
        else socket.send(new DatagramPacket(b, b.length, to));
    }

    // a final error answered by the switch itself; the ACK for it ends here
    public void refuse(Sip m, InetSocketAddress from, Sip response) throws IOException {
        if (m.method().equals("INVITE")) ownFinals.add(branch(m));
        timer.schedule(() -> { // a moment later, as over a network: the dialer sets its call state after sending
            send(response.toString(), from);
            return null;
        }, 20, TimeUnit.MILLISECONDS);
    }

    static String branch(Sip m) {
        return Sip.param(m.get("Via"), "branch");
    }

    void proxy(Sip m, InetSocketAddress from) throws Exception {
        if (m.method().equals("ACK") && ownFinals.remove(branch(m))) return;
        if (m.method().equals("INVITE") && challengeInvites && !authorized(m, "Proxy-Authorization")) {
            refuse(m, from, challenge(m, 407, "Proxy Authentication Required", "Proxy-Authenticate"));
            return;
        }
        String user = Sip.user(m.uri());
        Handler ext = extensions.get(user);
        if (ext != null) {
            ext.handle(m, from);
            return;
        }
        InetSocketAddress to = bindings.get(user);
        if (to == null) {
            if (!m.method().equals("ACK")) refuse(m, from, Sip.response(m, 404, "Not Found"));
            return;
        }
        transactions.put(branch(m), from);
        send(m.toString(), to);
    }

    Sip challenge(Sip m, int code, String reason, String header) {
        String nonce = UUID.randomUUID().toString().replace("-", "");
        nonces.add(nonce);
        return Sip.response(m, code, reason).add(header, "Digest realm=\"" + REALM + "\", nonce=\"" + nonce
                + "\", qop=\"auth\", algorithm=MD5");
    }

    // the credentials in header carry a nonce of ours and the right digest for their user
    boolean authorized(Sip m, String header) {
        String a = m.get(header);
        String[] account = a == null ? null : users.get(Sip.param(a, "username"));
        return account != null && nonces.contains(Sip.param(a, "nonce")) && REALM.equals(Sip.param(a, "realm"))
                && Sip.digest(Sip.param(a, "username"), REALM, account[0], m.method(), Sip.param(a, "uri"),
                Sip.param(a, "nonce"), Sip.param(a, "nc"), Sip.param(a, "cnonce"), Sip.param(a, "qop"))
                .equals(Sip.param(a, "response"));
    }

    void register(Sip m, InetSocketAddress from) throws IOException {
        String user = Sip.user(m.get("To"));
        String a = m.get("Authorization");
        if (!users.containsKey(user)) {
            send(Sip.response(m, 404, "Not Found").toString(), from);
        } else if (a == null || !nonces.contains(Sip.param(a, "nonce"))) {
            send(challenge(m, 401, "Unauthorized", "WWW-Authenticate").toString(), from);
        } else if (!user.equals(Sip.param(a, "username")) || !authorized(m, "Authorization")) {
            send(Sip.response(m, 403, "Forbidden").toString(), from);
        } else {
            String e = m.get("Expires") != null ? m.get("Expires") : Sip.param(m.get("Contact"), "expires");
            int asked = e == null ? maxExpires : Integer.parseInt(e), expires = Math.min(asked, maxExpires);
            if (asked > 0 && asked < minExpires) {
                send(Sip.response(m, 423, "Interval Too Brief").add("Min-Expires", "" + minExpires).toString(), from);
                return;
            }
            if (expires == 0) bindings.remove(user);
            else bindings.put(user, from);
            send(Sip.response(m, 200, "OK").add("Contact", m.get("Contact").replaceAll(";expires=\\d+", "") + ";expires=" + expires)
                    .add("Expires", "" + expires)
                    .add("iTelSwitchPlus", "Total-Limit=" + users.get(user)[1] + " Currency=USD").toString(), from);
        }
    }

    @Override
    public void close() {
        sockets.forEach(DatagramSocket::close);
        try {
            for (Thread loop : loops) loop.join(1000); // a port is free once its receive has returned
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        streams.forEach(StreamListener::close);
        timer.shutdownNow();
        ((Echo) extensions.get(ECHO)).calls.values().forEach(c -> c.rtp.close());
    }

    // the echo extension: rings, answers after echoAnswerMs with SDP on its own RTP port, echoes RTP back
    class Echo implements Handler {
        class Call {
            Sip invite;
            DatagramSocket rtp;
            volatile boolean answered;
        }

        final Map<String, Call> calls = new ConcurrentHashMap<>();

        public void handle(Sip m, InetSocketAddress from) throws Exception {
            String id = m.get("Call-ID");
            Call c = calls.get(id);
            switch (m.method()) {
                case "INVITE":
                    if (c != null) {
                        if (c.answered) send(answer(c).toString(), from);
                        return;
                    }
                    Call call = new Call();
                    call.invite = m;
                    call.rtp = new DatagramSocket(0, LOOPBACK);
                    calls.put(id, call);
                    send(Sip.response(m, 100, "Trying").toString(), from);
                    timer.schedule(() -> { // rings a moment later, like a callee's phone
                        if (calls.get(id) == call) send(billing.apply(Sip.response(m, 180, "Ringing")).toString(), from);
                        return null;
                    }, 50, TimeUnit.MILLISECONDS);
                    daemon(() -> echo(call.rtp), "switch-echo-rtp").start();
                    timer.schedule(() -> {
                        if (calls.get(id) != call) return null;
                        call.answered = true;
                        send(answer(call).toString(), from);
                        return null;
                    }, echoAnswerMs, TimeUnit.MILLISECONDS);
                    return;
                case "ACK":
                    return;
                case "CANCEL":
                    send(Sip.response(m, 200, "OK").toString(), from);
                    if (c != null && !c.answered) {
                        calls.remove(id).rtp.close();
                        send(Sip.response(c.invite, 487, "Request Terminated").toString(), from);
                    }
                    return;
                case "BYE":
                    if (c != null) calls.remove(id).rtp.close();
                    send(Sip.response(m, c != null ? 200 : 481, c != null ? "OK" : "Call/Transaction Does Not Exist").toString(), from);
                    return;
                default:
                    send(Sip.response(m, 200, "OK").toString(), from);
            }
        }

        Sip answer(Call c) {
            String offer = c.invite.body, formats = "18";
            int i = offer.indexOf("m=audio ");
            if (i >= 0) {
                String[] f = offer.substring(i, offer.indexOf("\r\n", i)).split(" ", 4);
                if (f.length == 4) formats = f[3];
            }
            String sdp = "v=0\r\no=echo 1 1 IN IP4 127.0.0.1\r\ns=echo\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio "
                    + c.rtp.getLocalPort() + " RTP/AVP " + formats + "\r\n";
            return billing.apply(Sip.response(c.invite, 200, "OK").add("Contact", "<sip:" + ECHO + "@127.0.0.1:" + socket.getLocalPort() + ">")
                    .body("application/sdp", sdp));
        }

    }

    // sends every packet that arrives on rtp back to where it came from, until rtp is closed
    static void echo(DatagramSocket rtp) {
        byte[] buf = new byte[2048];
        while (!rtp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                rtp.receive(p);
                rtp.send(new DatagramPacket(buf, p.getLength(), p.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }
}
