/*
 * Wraps one SSLSocket for blocking writes and reads. AudioPlayer reads and MediaStream writes
 * through it when media travels over TLS. The socket factory is built once and shared by all
 * instances. connect creates the socket, connects and handshakes under a timeout, then clears the
 * read timeout so later reads block. write flushes on every call, and read turns end of stream
 * into EOFException instead of returning -1.
 */
package app.dialer.core.net;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

// Blocking TLS client for the operator's servers. They are addressed by IP and present
// self-signed certificates that no CA or host name can vouch for, and the operator profile
// carries no pin, so the server certificate is accepted as it is (the TLS only wraps traffic).
public class TlsSocket {
    private static SSLSocketFactory factory;

    private SSLSocket socket;
    private InputStream in;
    private OutputStream out;

    /**
     * Synchronized so that concurrent first connects build only one SSLContext.
     */
    private static synchronized SSLSocketFactory factory() throws GeneralSecurityException {
        if (factory == null) {
            TrustManager acceptServer = new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {}
                public void checkServerTrusted(X509Certificate[] chain, String authType) {}
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            };
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] {acceptServer}, null);
            factory = context.getSocketFactory();
        }
        return factory;
    }

    public void connect(InetSocketAddress address, int timeoutMs) throws IOException {
        try {
            socket = (SSLSocket) factory().createSocket();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        try {
            // The same timeout bounds the TCP connect and the handshake. Setting 0 afterwards
            // makes reads wait until data arrives or setSoTimeout is called again.
            socket.connect(address, timeoutMs);
            socket.setSoTimeout(timeoutMs);
            socket.startHandshake();
            socket.setSoTimeout(0);
        } catch (IOException e) {
            // On failure the socket is closed before rethrowing, and in and out are not assigned
            // by this call.
            close();
            throw e;
        }
        in = socket.getInputStream();
        out = socket.getOutputStream();
    }

    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        out.flush();
    }

    public int read(byte[] b) throws IOException {
        // A closed peer surfaces as EOFException. AudioPlayer.receive catches it as an IOException
        // and retries after 20 ms.
        int n = in.read(b);
        if (n < 0) {
            throw new EOFException("TLS connection closed");
        }
        return n;
    }

    public void setSoTimeout(int timeoutMs) throws SocketException {
        // Only valid once connect has created the socket.
        socket.setSoTimeout(timeoutMs);
    }

    public void close() {
        // Close errors are printed, not thrown, so connect's failure path can close and still
        // rethrow the original error.
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isClosed() {
        // True before any connect as well as after close.
        return socket == null || socket.isClosed();
    }

    public String describe() {
        // Diagnostic text of the form peer host address, port, negotiated protocol and cipher
        // suite. It is a fixed text when there is no connected socket.
        if (socket == null || !socket.isConnected()) return "not connected";
        return socket.getInetAddress().getHostAddress() + ":" + socket.getPort() + " "
                + socket.getSession().getProtocol() + " " + socket.getSession().getCipherSuite();
    }
}
