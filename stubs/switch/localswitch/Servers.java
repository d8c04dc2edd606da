/*
 * Runs one daemon thread per UDP port. Each thread splits a datagram's four-byte header and
 * type-length-value fields into a map for balance, sms or signup and sends back their reply bytes,
 * while the rate port parses SIP instead and answers with rateInfo. The constructor also routes
 * matching INFO requests from the switch to the rate port. It also sets the switch's billing hook,
 * so INVITE 18x and 200 responses carry the same rate line.
 */
package localswitch;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

// Stand-in for the operator's balance, SMS, rate and sign-up servers (the real ones cannot be had): UDP on
// 127.0.0.1 at the profile's ports, in the binary formats the dialer writes, over the switch's accounts.
public class Servers implements Closeable {
    public static final int BALANCE = 45190, SMS = 45191, RATE = 45192, SIGNUP = 45193;
    public static final String SECRET = "localswitch-key"; // the operator's device key (the app's auth_secret)
    // dialed prefix, rate per minute (USD), billing pulse in seconds; longest prefix first
    static final String[][] RATES = {{"880", "0.0300", "1"}, {"44", "0.0500", "60"}, {"1", "0.0200", "6"}, {"", "0.1000", "30"}};

    final Switch sw;
    final List<DatagramSocket> sockets = new CopyOnWriteArrayList<>();
    final Random random = new Random();
    public final List<String[]> outbox = new CopyOnWriteArrayList<>();         // sent SMS: from, number, text
    public final Map<String, String> devices = new ConcurrentHashMap<>();      // device id -> signed-up user
    final Map<String, String> nonces = new ConcurrentHashMap<>();              // user -> nonce issued

    public Servers(Switch sw) throws IOException {
        this.sw = sw;
        serve(BALANCE, this::balance);
        serve(SMS, this::sms);
        serve(SIGNUP, this::signup);
        DatagramSocket rate = serve(RATE, null);
        // the switch hands the dialer's rate question (INFO iTelSwitchPlus:DialedNumber) to the rate server
        route(sw, "INFO", m -> m.body.contains("iTelSwitchPlus:DialedNumber:"), (m, from) -> {
            sw.transactions.put(Switch.branch(m), from);
            sw.send(m.toString(), (InetSocketAddress) rate.getLocalSocketAddress());
        });
        // and bills calls: their 18x/200 carry the rate of the dialed number
        sw.billing = r -> r.method().equals("INVITE") && r.code() > 100 && r.code() < 300
                ? r.set("iTelSwitchPlus", rateInfo(Sip.user(r.get("From")), Sip.user(r.get("To")))) : r;
    }

    // handler h takes the requests of method that match when; the others go where they went before
    static void route(Switch sw, String method, Predicate<Sip> when, Switch.Handler h) {
        Switch.Handler before = sw.handlers.get(method);
        sw.handlers.put(method, (m, from) -> {
            if (when.test(m)) h.handle(m, from);
            else if (before != null) before.handle(m, from);
            else sw.proxy(m, from);
        });
    }

    interface Server {
        byte[] answer(int type, Map<Integer, String> f) throws Exception;
    }

    DatagramSocket serve(int port, Server s) throws IOException {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(Switch.LOOPBACK, port));
        sockets.add(socket);
        Switch.daemon(() -> {
            byte[] buf = new byte[4096];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    socket.receive(p);
                    if (p.getLength() < 4) continue;
                    byte[] a;
                    if (s == null) { // the rate server speaks SIP
                        Sip m = Sip.parse(new String(buf, 0, p.getLength(), StandardCharsets.ISO_8859_1));
                        String number = m.body.substring(m.body.indexOf("DialedNumber:") + 13).trim();
                        a = Sip.response(m, 200, "OK").add("iTelSwitchPlus", rateInfo(Sip.user(m.get("From")), number))
                                .toString().getBytes(StandardCharsets.ISO_8859_1);
                    } else {
                        Map<Integer, String> f = new HashMap<>();
                        for (int i = 4; i + 4 <= p.getLength(); ) {
                            int t = (buf[i] & 0xFF) << 8 | buf[i + 1] & 0xFF, n = (buf[i + 2] & 0xFF) << 8 | buf[i + 3] & 0xFF;
                            f.put(t, new String(buf, i + 4, Math.min(n, p.getLength() - i - 4), StandardCharsets.ISO_8859_1));
                            i += 4 + n;
                        }
                        a = s.answer((buf[0] & 0xFF) << 8 | buf[1] & 0xFF, f);
                    }
                    if (a != null) socket.send(new DatagramPacket(a, a.length, p.getSocketAddress()));
                } catch (Exception e) {
                    if (!socket.isClosed()) e.printStackTrace();
                }
            }
        }, "server-" + port).start();
        return socket;
    }

    // balance request 0x0201: user 0x0105 and password 0x0106; the answer is the balance as text
    byte[] balance(int type, Map<Integer, String> f) {
        if (type != 0x0201) return null;
        String[] account = sw.users.get(String.valueOf(f.get(0x0105)));
        String text = account != null && account[0].equals(f.get(0x0106)) ? "Credit: " + account[1] + " USD" : "Invalid user";
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    // SMS 0x0101: user 0x0105, password 0x0107 (when the app sends it), from 0x0106, number 0x0102, text
    // 0x0103; answers 0x0401 sent / 0x0402 failed with the number (0x0102)
    byte[] sms(int type, Map<Integer, String> f) throws IOException {
        String[] account = sw.users.get(String.valueOf(f.get(0x0105)));
        String number = f.getOrDefault(0x0102, "");
        boolean ok = type == 0x0101 && account != null && (!f.containsKey(0x0107) || account[0].equals(f.get(0x0107)))
                && number.matches("\\+?\\d{3,15}") && f.containsKey(0x0103);
        // An accepted SMS is only appended to outbox here and is never delivered to the number.
        if (ok) outbox.add(new String[]{f.get(0x0106), number, f.get(0x0103)});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x04);
        out.write(ok ? 0x01 : 0x02);
        tlv(out, 0x0102, number);
        return out.toByteArray();
    }

    // "Rate=… TalkTime=… packageID=… MinInSec=…" for a call from caller to number: talk time in minutes
    public String rateInfo(String caller, String number) {
        String[] r = RATES[RATES.length - 1];
        for (String[] x : RATES) {
            if (number.startsWith(x[0])) { r = x; break; }
        }
        String[] account = sw.users.get(caller);
        double balance = account == null ? 0 : Double.parseDouble(account[1]);
        return "Rate=" + r[1] + " TalkTime=" + (int) (balance / Double.parseDouble(r[1])) + " packageID=1 MinInSec=" + r[2];
    }

    // sign-up 0x0001 (phone 1, device 9) -> 4; password by name 0x0003 (name 1, key 5, hash 6) -> 5;
    // password by call 0x0002 (device 1) -> 6; sign-out 0x0031 (device 9, key 5, hash 6) -> 50.
    // Attributes: status 3, nonce 5, phone 1, user 15, encrypted password 8, error 25, welcome 150.
    byte[] signup(int type, Map<Integer, String> f) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (type == 0x0001) {
            String phone = f.getOrDefault(1, "");
            if (!phone.matches("\\+?\\d{6,15}")) return message(4, out, 0, null, "Invalid phone number");
            sw.users.putIfAbsent(phone, new String[]{digits(8), "0.00"});
            devices.put(f.getOrDefault(9, ""), phone);
            String nonce = nonce(phone);
            tlv(out, 5, nonce);
            return message(4, credentials(out, phone, nonce), 1, "Welcome " + phone, null);
        } else if (type == 0x0003) {
            String user = f.getOrDefault(1, "");
            if (!sw.users.containsKey(user)) return message(5, out, 0, null, "Unknown user");
            if (f.containsKey(5) && f.get(5).equals(nonces.get(user))) {
                if (!verified(f, user)) return message(5, out, 0, null, "Verification failed");
                return message(5, credentials(out, user, f.get(5)), 1, null, null);
            }
            tlv(out, 5, nonce(user));
            return message(5, out, 1, null, null);
        } else if (type == 0x0002) {
            return message(6, out, devices.containsKey(f.getOrDefault(1, "")) ? 1 : 0, null, null);
        } else if (type == 0x0031) {
            String device = f.getOrDefault(9, ""), user = devices.get(device);
            if (user == null) return message(50, out, 2, null, "Not signed up");
            if (f.containsKey(5) && f.get(5).equals(nonces.get(user))) {
                if (!verified(f, user)) return message(50, out, 2, null, "Verification failed");
                devices.remove(device);
                nonces.remove(user);
                return message(50, out, 1, null, null);
            }
            tlv(out, 5, nonce(user));
            return message(50, out, 0, null, null);
        }
        return null;
    }

    String nonce(String user) {
        String n = digits(12);
        nonces.put(user, n);
        return n;
    }

    // the hash is MD5(nonce + device key + user)
    boolean verified(Map<Integer, String> f, String user) {
        return Sip.md5(f.get(5) + SECRET + user).equals(f.get(6));
    }

    // phone, user and the password XOR the nonce and the phone number
    ByteArrayOutputStream credentials(ByteArrayOutputStream out, String user, String nonce) throws IOException {
        byte[] pw = sw.users.get(user)[0].getBytes(StandardCharsets.ISO_8859_1);
        for (int i = 0; i < pw.length; i++) pw[i] ^= nonce.charAt(i % nonce.length()) ^ user.charAt(i % user.length());
        tlv(out, 1, user);
        tlv(out, 15, user);
        tlv(out, 8, new String(pw, StandardCharsets.ISO_8859_1));
        return out;
    }

    byte[] message(int type, ByteArrayOutputStream attributes, int status, String welcome, String error) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0, (byte) type, 0, 0});
        tlv(out, 3, "" + (char) (status >> 8) + (char) status);
        attributes.writeTo(out);
        if (welcome != null) tlv(out, 150, welcome);
        if (error != null) tlv(out, 25, error);
        byte[] b = out.toByteArray();
        b[2] = (byte) ((b.length - 4) >> 8);
        b[3] = (byte) (b.length - 4);
        return b;
    }

    static void tlv(ByteArrayOutputStream out, int type, String value) throws IOException {
        byte[] v = value.getBytes(StandardCharsets.ISO_8859_1);
        out.write(new byte[]{(byte) (type >> 8), (byte) type, (byte) (v.length >> 8), (byte) v.length});
        out.write(v);
    }

    String digits(int n) {
        StringBuilder b = new StringBuilder();
        while (b.length() < n) b.append(random.nextInt(10));
        return b.toString();
    }

    @Override
    public void close() {
        sockets.forEach(DatagramSocket::close);
    }
}
