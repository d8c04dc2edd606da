/*
 * Accepts TCP connections on three ports and gives each its own daemon thread. That thread sniffs
 * the first byte to choose TLS or length-framed TCP, then loops reading messages. On the
 * signalling ports each message goes to sw.take, with a Link registered for replies; on the
 * balance port each is forwarded over UDP by ask and the answer is written back.
 */
package localswitch;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

// Part of the stand-in for the operator's switch: its TCP and TLS ports, SWITCH_PORT+1 and +22 for
// signalling and the balance server's port. A connection that opens with a TLS ClientHello (0x16) is
// TLS, one message per record, with the self-signed key of stubs/switch/switch.p12; any other is TCP,
// each message framed as a header of the profile's header length and a two-byte big-endian length.
// Signalling goes to the switch and its answers come back on the connection; the balance port relays
// each request to the UDP balance server and sends back its answer.
public class StreamListener {
    public interface Link {
        void send(byte[] message) throws IOException;
    }

    final Switch sw;
    final InetSocketAddress relay;
    final ServerSocket server;
    private final Thread acceptor;
    final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private static SSLContext tls;
    public static volatile long tlsDelayMs; // the network's delay before a TLS handshake starts (a distant switch)

    StreamListener(Switch sw, int port, InetSocketAddress relay) throws IOException {
        this.sw = sw;
        this.relay = relay;
        server = new ServerSocket(port, 50, Switch.LOOPBACK);
        acceptor = Switch.daemon(this::accept, "switch-stream-" + port);
        acceptor.start();
    }

    public static List<StreamListener> open(Switch sw, int switchPort) throws IOException {
        return List.of(new StreamListener(sw, switchPort + 1, null), new StreamListener(sw, switchPort + 22, null),
                new StreamListener(sw, Servers.BALANCE, new InetSocketAddress(Switch.LOOPBACK, Servers.BALANCE)));
    }

    static synchronized SSLContext tls() throws Exception {
        if (tls == null) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream("stubs/switch/switch.p12")) {
                keys.load(in, "localswitch".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keys, "localswitch".toCharArray());
            tls = SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(kmf.getKeyManagers(), null, null);
        }
        return tls;
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                sockets.add(s);
                Switch.daemon(() -> serve(s), "switch-stream-peer").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        InetSocketAddress from = (InetSocketAddress) s.getRemoteSocketAddress();
        try (Socket plain = s) {
            int first = s.getInputStream().read();
            boolean secure = first == 0x16;
            Socket c = s;
            if (secure) {
                Thread.sleep(tlsDelayMs);
                SSLSocket t = (SSLSocket) tls().getSocketFactory().createSocket(s, new ByteArrayInputStream(new byte[]{0x16}), true);
                t.setUseClientMode(false);
                c = t;
            }
            InputStream in = secure ? c.getInputStream()
                    : new SequenceInputStream(new ByteArrayInputStream(new byte[]{(byte) first}), s.getInputStream());
            OutputStream out = c.getOutputStream();
            int hl = Codec.headerLength(sw.codec);
            Link link = b -> {
                byte[] f = b;
                if (!secure) {
                    f = new byte[hl + 2 + b.length];
                    f[hl] = (byte) (b.length >> 8);
                    f[hl + 1] = (byte) b.length;
                    System.arraycopy(b, 0, f, hl + 2, b.length);
                }
                synchronized (out) {
                    out.write(f);
                    out.flush();
                }
            };
            if (relay == null) sw.links.put(from, link);
            DataInputStream data = new DataInputStream(in);
            byte[] buf = new byte[65536];
            while (true) {
                int n;
                if (secure) {
                    n = in.read(buf);
                    if (n < 0) return;
                } else {
                    data.readFully(buf, 0, hl + 2);
                    n = (buf[hl] & 0xFF) << 8 | buf[hl + 1] & 0xFF;
                    data.readFully(buf, 0, n);
                }
                byte[] message = Codec.decode(sw.codec, buf, n);
                if (relay == null) sw.take(message, from);
                else link.send(Codec.encode(sw.codec, ask(message)));
            }
        } catch (Exception e) {
            // the peer went away
        } finally {
            sw.links.remove(from);
            sockets.remove(s);
        }
    }

    // the UDP server's answer to one request
    private byte[] ask(byte[] request) throws IOException {
        try (DatagramSocket udp = new DatagramSocket(0, Switch.LOOPBACK)) {
            udp.setSoTimeout(3000);
            udp.send(new DatagramPacket(request, request.length, relay));
            DatagramPacket answer = new DatagramPacket(new byte[4096], 4096);
            udp.receive(answer);
            return java.util.Arrays.copyOf(answer.getData(), answer.getLength());
        }
    }

    public void close() {
        try {
            server.close();
            acceptor.join(1000); // the port is free once its accept has returned
        } catch (IOException | InterruptedException e) {
            // closed already
        }
        sockets.forEach(s -> {
            try {
                s.close();
            } catch (IOException e) {
                // closed already
            }
        });
    }
}
