package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;
import core.net.lib.sms.SmsRecord;
import core.net.lib.tls.TlsSocket;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.DialerUtils;
import com.elvalio.itelmobiledialer.util.SignalHelper;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class SIPProvider implements Runnable {

    public enum DialerType {EXPRESS_GOLD, EXPRESS_PLATINUM, PLUS_GOLD,PLUS_PLATINUM,TEST};

    public static boolean debugMode;
    public static DialerType dialerType = DialerType.EXPRESS_PLATINUM;

    /*
     * Local UDP socket.
     */
    private volatile DatagramSocket socket;

    /*
     * Local TCP socket.
     */
    private volatile Socket tcpSocket;

    /*
     * Local TLS SOCKET
     */
    private volatile TlsSocket tlsSocket;

    /*
     * Switch server address.
     */
    public volatile InetSocketAddress serverAddress;

    public volatile InetSocketAddress serverAddress2;

    public volatile InetSocketAddress proxyAddress;

    public volatile InetSocketAddress rateServerAddress;

    /*
     * Available DNS servers address.
     */
    private volatile InetSocketAddress[] dnsServers;

    //Number of  available DNS servers.
    private int dnsServerCount;

    private int dnsIndex;

    private boolean dnsResolved;

    /**
     * Set while a receive thread reconnects; cleared by changeSocket.
     */
    boolean socketSwitching;

    /*
     * HTTP tunnel method prefixes.
     */
    public static final byte[][] httpMethodPrefixes = {
            new byte[]{71, 69, 84, 32, 47, 99, 100, 101, 99}, new byte[]{80, 79, 83, 84, 32, 47, 101, 100, 99}
    };

    private SmsRecord encoder;

    private int callIdSeed;



    private boolean autoLogin;

    private int attemptCount;

    // When set, a TLS receive timeout does not switch to FREE_DATA.
    private boolean freeDataDisabled;

    /*
     * Status of the addresses in the address list i.e., current working server list.
     */
    private volatile ArrayList<AddressEntry> addressStates;

    /**
     * Set to 1 while provisioning requests are sent; 2 makes RegisterThread rebuild the server
     * list. Also passed to the request threads as their message type.
     */
    private volatile int connectState;

    private ByteArray routeSet;
    private ByteArray callId2;
    private ByteArray toTag;

    private int inviteStatusCode;
    private int byeStatusCode;

    private ByteArray inviteNonce;
    private ByteArray userName;
    private ByteArray password;
    /*
     * Running flag.
     */
    public static volatile boolean running = true;

    public static  ByteArray sharedBuffer = new ByteArray();

    public int contactPort;

    private volatile boolean serverListReady;

    /**
     * RegisterThread notifies this when it stops.
     */
    private final Object lock;

    private static StunInfo stunInfo ;



    ByteArray ha1;
    ByteArray ha2;
    ByteArray digestBuffer;

    ByteArray bufferE1;
    ByteArray bufferE2;

    ByteArray bufferI1;

    /**
     * hasSent, firstSentTime and lastSentTime drive the no-reply timeouts in the receive threads.
     */
    private long lastSentTime;
    private long firstSentTime;
    private boolean hasSent;

    private DialerService dialerService;


    /**
     * Repeats register(0) every 3 s; it returns only once loginDone is set and at least 10
     * attempts were made. Exceptions only log and retry.
     */
    class LoginThread extends Thread {
        String loginUser;
        String loginPassword;

        public LoginThread(String user, String pass) {
            loginUser = user;
            loginPassword = pass;
        }

        public void run() {
            int attempt = 0;
            while (true) {
                // loginDone is read once so both checks see the same value.
                boolean done = loginDone;
                if (done && attempt >= 10) {
                    if (!done) {
                        onLoginResult(userName.toString(), password.toString(), false);
                    }
                    return;
                }
                attempt++;
                try {
                    Log.i("DialerService", "Sipprovider in Login runnable");
                    loginPending = false;
                    userName = new ByteArray(loginUser);
                    password = new ByteArray(loginPassword);
                    register(0);
                    Thread.sleep(3000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * sendCount counts provisioning sends to this entry; firstSeen holds the time of the latest
     * one.
     */
    private class AddressEntry {

        int sendCount;

        int errorCount;

        long firstSeen;

        long lastSeen;

        InetSocketAddress address;

        /**
         * new InetSocketAddress(host, port) tries to resolve host, so construction can block on a
         * name lookup.
         */
        public AddressEntry(String host, int port) {
            address = new InetSocketAddress(host, port);
            sendCount = 0;
            errorCount = 0;
        }
    }

    /**
     * Sends provisioning requests round by round over the server list. Daemon, so it does not keep
     * the process alive.
     */
    private class RegisterThread extends Thread {

        private int payloadLength;
        private ByteArray payload;

        RegisterThread(ByteArray array) {
            super("StunSend");

            payloadLength = array.length;
            payload = new ByteArray(payloadLength + 200);
            payload.copy(array);
            setDaemon(true);
        }

        public void run() {
            // Returns without touching serverListReady when there is no STUN info, payload or UDP
            // socket.
            if (stunInfo == null || payload == null) return;
            if (socket == null) return;

            // The loop runs until serverListReady is cleared elsewhere or running goes false; it
            // is reset on exit.
            serverListReady = true;

            while (running && serverListReady) {
                int pos, i, j;

                openSocket(1);

                // State 2 means the server list must be rebuilt; it drops to 1, rebuilds, then
                // announces 2 again.
                if (connectState == 2) {
                    connectState = 1;

                    buildServerList();
                    setState(2);
                }

                pos = DialerUtils.randomInt();
                // addressStates must not be empty here; a size of 0 makes % throw
                // ArithmeticException.
                pos = pos % addressStates.size();
                setState( 1);

                // i counts passes, but each pass sends two requests (TLS, then TCP), advances pos
                // twice and sleeps 3 s; with 3 entries that is 6 sends, each entry hit twice, and
                // about 9 s before the DNS fallback.
                for (i = 0; ; i++) {
                    if (i >= addressStates.size()) {
                        // every server was tried: fall back to a DNS query for the switch domain
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }

                        if (connectState == 1 && getStunInfo().isSwitchIpIntAndPortInvalid()) {
                            loadStoredStunInfo();
                        }

                        // The DNS fallback is skipped when autoLogin is set or dialerType is TEST.
                        if (autoLogin != true && dialerType!=DialerType.TEST) {

                            dnsResolved = false;

                            ByteArray array = new ByteArray();
                            String remoteHost = selectDomain();


                            /***
                             * Id: 2 bytes Flags: 2 bytes 0x0100 (Standard query) Questions: 2 bytes Answer
                             * RRs: 2 bytes Authority RRs: 2 bytes Additional RRs: 2 bytes
                             **/

                            array.appendByte(DialerUtils.randomInt() % 99);
                            array.appendByte(DialerUtils.randomInt() % 81);

                            // Flags 0x0100 set only the recursion-desired bit.
                            array.appendByte(0x01);
                            array.appendByte(0x00);

                            array.appendByte(0x00);
                            // One question; the answer, authority and additional counts below are
                            // zero.
                            array.appendByte(0x01);

                            array.appendByte(0x00);
                            array.appendByte(0x00);

                            array.appendByte(0x00);
                            array.appendByte(0x00);

                            array.appendByte(0x00);
                            array.appendByte(0x00);

                            // QNAME is written as length-prefixed labels ending in a zero byte,
                            // e.g. "ab.c" becomes 2 a b 1 c 0. split drops trailing empty strings,
                            // so a trailing dot adds no label. Each label must fit in 63 bytes.
                            String[] labels = remoteHost.split("\\.");
                            for (int j1 = 0; j1 < labels.length; j1++) {
                                array.appendByte(labels[j1].length());
                                array.append(labels[j1]);
                            }

                            array.appendByte(0x00);

                            // QTYPE 1 asks for an A record; QCLASS 1 below is the Internet class.
                            array.appendByte(0x00);
                            array.appendByte(0x01);

                            array.appendByte(0x00);
                            array.appendByte(0x01);

                            dnsIndex++;
                            // dnsServerCount must be above zero, or this % throws.
                            dnsIndex = dnsIndex % dnsServerCount;

                            DatagramPacket packet  = new DatagramPacket(array.arr, array.offset, array.length);

                            // The query goes to every DNS server, 250 ms apart, from the main UDP
                            // socket, so replies arrive through the receive path, not here.
                            for (j = 0; j < dnsServerCount; j++) {

                                Log.i("adf", "tester testing dns send " + j);

                                packet.setSocketAddress(dnsServers[j]);

                                try {
                                    // socket is re-read for each send because it is volatile and
                                    // may be replaced or cleared meanwhile.
                                    if (socket != null) socket.send(packet);
                                    Thread.sleep(250);
                                } catch (Exception e) {
                                    Log.i("adf", "tester testing dns send 1 " + e.getMessage());
                                }

                            }

                        }
                        break;
                    }

                    if (autoLogin)
                        break;

                    payload.reset();
                    connectState=1;
                    sendProvisioning(payload);

                    addressStates.get(pos).sendCount++;
                    addressStates.get(pos).firstSeen = System.currentTimeMillis();

                    try {
                        // Both requests go to port 443 of the entry's address, whatever port the
                        // entry was created with.
                        TlsRequestThread tlsRequestThread = new TlsRequestThread(
                                new InetSocketAddress(addressStates.get(pos).address.getAddress(), 443),
                                payload, connectState);
                        Log.w("SIPProvider", "Provisioning request sent to:  " + addressStates.get(pos).address + " Using tls from port: " + socket.getLocalPort());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The TLS and TCP requests of one pass go to consecutive entries, not the same
                    // one.
                    pos++;
                    pos = pos % addressStates.size();

                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                    }

                    try {
                        TcpProvisionThread tcpProvisionThread = new TcpProvisionThread(
                                new InetSocketAddress(addressStates.get(pos).address.getAddress(), 443),
                                payload, connectState);
                        Log.w("SIPProvider", "Provisioning request sent to:  " + addressStates.get(pos).address + " Using TCP from port: " + socket.getLocalPort());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    pos++;
                    pos = pos % addressStates.size();

                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                    }

                }

                // A full pass that never left state 1 switches to 2, so the next round rebuilds
                // the server list at the top of the loop.
                if (connectState == 1) {
                    Log.i("SIPProvider", "changing to stunMode 2 ");
                    setState( 2);
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }

                loadStoredStunInfo();

            }

           
            // Anything waiting on lock is woken once this thread leaves its loop.
            synchronized (lock) {
                lock.notify();
                SignalHelper.release();
            }
            serverListReady = false;
        }
    }

    private class TlsRecvThread extends Thread {
        volatile TlsSocket tlsClient = null;
        String connectionName = "";
        boolean active;

        /**
         * Reads time out every 3 s so the loop can re-check active and the no-reply timer.
         */
        public TlsRecvThread(String name, TlsSocket socket) {
            Log.w("SIPRecvThreadTLS", " new SIPRecvThreadTLS() : " + name);
            this.tlsClient = socket;
            try {
                this.tlsClient.setSoTimeout(3000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.connectionName = name;
            active = true;
        }

        /*
         * Replace the current socket and optionally re-register.
         */
        public void changeSocket(TlsSocket socket, boolean close, String callerName) {
            Log.w("SIPRecvThreadTLS", "changeSocket called from : " + callerName);

            TlsSocket s = tlsClient;
            this.tlsClient = socket;
            try {
                this.tlsClient.setSoTimeout(3000);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (s != null) {
                try {
                    s.close();
                } catch (Exception e) {
                    Log.e("SIPRecvThreadTLS", "In " + connectionName + " Could not close Socket");
                }
            }

            // Re-registers only when close is true, the switch address is valid and both
            // credentials are non-empty; byteSaver above 1 selects sendRegister2.
            if (close == true && getStunInfo().invalidSwitchIpAndPort() != true && dialerService.getUserName().length() > 0 && dialerService.getPassword().length() > 0) {
                Log.w("SIPRecvThreadTLS", "Sending registration message");

                if (getStunInfo().byteSaver > 1) {
                    sendRegister2(60);
                } else {
                    sendRegister(60);
                }
            }

            this.interrupt();
            Log.w("SIPRecvThreadTLS", "Socket changing Done");
            // socketSwitching, set before a reconnect, is cleared here once the new socket is in
            // place.
            socketSwitching = false;
        }

        public void run() {
            ByteArray sread = new ByteArray(2000);

            while (running && active) {

                sread.reset();
                try {
                    if (tlsClient != null) {
                        int bytesRead = tlsClient.read(sread.arr);
                        // Any inbound message clears hasSent, which disarms the no-reply checks in
                        // both receive threads.
                        hasSent = false;
                        sread.length = bytesRead;

                        if (getStunInfo().getHeaderLength() > 0) decodeMessage(sread);
                        processSipMessage(sread);
                        continue;
                    }
                    Log.e("SIPRecvThreadTLS", "In " + connectionName + " socket is null in SIPProvider");

                } catch (SocketTimeoutException ste) {
                    // Switches only when something was sent, nothing arrived for over 5 s since
                    // firstSentTime, the thread is active and freeDataDisabled is unset; with the
                    // 3 s read timeout this is checked about every 3 s.
                    if (hasSent && (System.currentTimeMillis() - firstSentTime) > 5000 && active && !freeDataDisabled) {
                        Log.e("SIPRecvThreadTLS", "Going to switch to FREE_DATA ");
                        stop();
                    }
                } catch (Exception e) {
                    Log.e("SIPRecvThreadTLS", "In " + connectionName + " SIPRecvThreadTLS->Exception: " + e.getMessage());
                    e.printStackTrace();

                    if (e instanceof IOException && tlsClient.isClosed() && active) {
                        try {
                            socketSwitching = true;

                            // The reconnect port comes from SWITCH_PORT: with 5060 it is 5082
                            // under XOR encoding and 5061 otherwise.
                            if (getStunInfo().useXorEncoding) {
                                serverAddress = new InetSocketAddress(serverAddress.getAddress(), (getStunInfo().SWITCH_PORT + 22));
                            } else {
                                serverAddress = new InetSocketAddress(serverAddress.getAddress(), (getStunInfo().SWITCH_PORT + 1));
                            }

                            // The new socket goes into the provider field first, since stopThread
                            // closes that field rather than tlsClient.
                            tlsSocket = new TlsSocket();
                            tlsSocket.connect(serverAddress, 10000);

                            changeSocket(tlsSocket, true, "IOException");
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                    }
                }
            }

            Log.e("SIPRecvThreadTLS", "Closing thread " + connectionName);
        }

        /**
         * Closes the provider's tlsSocket field, not tlsClient, then interrupts the reader.
         */
        public void stopThread() {
            active = false;
            try {
                tlsSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.interrupt();
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class UdpRecvThread extends Thread {
        volatile DatagramSocket udpSocket = null;
        String connectionName = "";

        public UdpRecvThread(String name, DatagramSocket socket) {
            udpSocket = socket;
            connectionName = name;
        }

        /*
         * Update current socket and notify waiting threads.
         */
        public void changeSocket(DatagramSocket socket, boolean close) {
            synchronized (this) {
                DatagramSocket s = udpSocket;
                this.udpSocket = socket;
                Log.w("SIPRecvThread", "In " + connectionName + " local socket changed & reciver running status: " + this.isAlive());
                if (s != null && close) {
                    try {
                        s.close();
                    } catch (Exception e) {

                        Log.e("SIPRecvThread", "In " + connectionName + " Could not close Socket");

                    }
                }
                synchronized (this) {
                    this.notify();
                }
                this.interrupt();
            }
        }

        public void run() {

            ByteArray sread = new ByteArray(2000);
            DatagramPacket packet = new DatagramPacket(sread.arr, 2000);

            Log.w("SIPRecvThread", "In " + connectionName + " started running : " + this.isAlive() + " sipproviderStatus: " + running);
            while (running) {

                sread.reset();

                try {

                    // With no usable socket the thread waits until changeSocket notifies or
                    // interrupts it; the InterruptedException is caught below and the loop
                    // re-checks the socket.
                    if (udpSocket == null || udpSocket.isClosed()) {
                        synchronized (this) {
                            this.wait();
                        }
                    }

                    if (udpSocket != null) {

                        // receive() shrinks the packet length to the last datagram's size, so it
                        // is reset to 2000 each time; longer datagrams are cut to 2000 bytes.
                        packet.setLength(2000);
                        udpSocket.receive(packet);

                        sread.length = packet.getLength();
                        receivePacket(sread, (InetSocketAddress) packet.getSocketAddress());
                    } else {
                        Log.e("SIPRecvThread", "In " + connectionName + " socket is null in SIPProvider line number 4898");
                    }

                } catch (SocketTimeoutException ste) {
                    Log.e("SIPRecvThread", "In " + connectionName + " SIPRecvThread->SocketTimeoutException : " + ste.getMessage());
                } catch (Exception ee) {
                    Log.e("SIPRecvThread", "In " + connectionName + " SIPRecvThread->Exception: " + ee.getMessage(), ee);
                }

            }
            Log.e("SIPRecvThread", "In " + connectionName + " out of while grrrr:(");
        }
    }


    private class ReceiverThread extends Thread {
        volatile Socket tcpSocket = null;
        String connectionName = "";

        /**
         * The constructor already registers when the switch address and credentials are valid,
         * before the thread is started.
         */
        public ReceiverThread(String name, Socket socket) {
            Log.w("SIPRecvThreadTCP", " new SIPRecvThreadTCP() : " + name);
            this.tcpSocket = socket;
            try {
                // 1 s read timeout, so the no-reply check below runs about once a second.
                this.tcpSocket.setSoTimeout(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.connectionName = name;

            if (getStunInfo().invalidSwitchIpAndPort() != true && dialerService.getUserName().length() > 0 && dialerService.getPassword().length() > 0) {
                Log.w("SIPRecvThreadTCP", "Sending registration message");

                if (getStunInfo().byteSaver > 1) {
                    sendRegister2(60);

                } else {
                    sendRegister(60);
                }
            }
        }

        /*
         * Replace the current socket and optionally re-register.
         */
        public synchronized void changeSocket(Socket socket, boolean close, String callerName) {
            Log.w("SIPRecvThreadTCP", "changeSocket called from : " + callerName);

            Socket s = tcpSocket;
            this.tcpSocket = socket;
            try {
                this.tcpSocket.setSoTimeout(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (s != null) {

                try {
                    s.close();
                } catch (Exception e) {

                    Log.e("SIPRecvThreadTCP", "In " + connectionName + " Could not close Socket");

                }

            }


            this.interrupt();

            if (close == true && getStunInfo().invalidSwitchIpAndPort() != true && dialerService.getUserName().length() > 0 && dialerService.getPassword().length() > 0) {
                Log.w("SIPRecvThreadTCP", "Sending registration message");

                // Here byteSaver above 0 selects sendRegister2.
                if (getStunInfo().byteSaver > 0) {
                    sendRegister2(60);
                } else {
                    sendRegister(60);
                }
            }

            socketSwitching = false;
        }

        public void run() {
            ByteArray sread = new ByteArray(2000);

            INNER_LOOP:

            while (running) {

                sread.reset();
                try {

                    // The thread ends once its socket is null or closed; changeSocket swaps the
                    // socket but does not restart a thread that has left this loop.
                    if (tcpSocket == null || tcpSocket.isClosed()) {
                        Log.e("SIPRecvThreadTCP", "In " + connectionName + " socket is null or closed. So closing thread in SIPProvider line number 5442");
                        break INNER_LOOP;
                    }

                    // Skips the framing header; its length comes from the STUN info and may be 0.
                    int pos = 0;


                    while (pos < getStunInfo().getHeaderLength()) {
                        pos += tcpSocket.getInputStream().read(sread.arr, pos, (getStunInfo().getHeaderLength() - pos));
                    }

                    // A two-byte big-endian SIP length follows the header; 0x01 0x2C means 300
                    // bytes.
                    tcpSocket.getInputStream().read(sread.arr, 0, 2);

                    int sipLength = (sread.arr[0] & 0xFF);
                    sipLength = sipLength << 8;
                    sipLength = sipLength | (sread.arr[1] & 0xFF);

                    // Two bytes allow up to 65535, but the buffer holds 2000, so longer messages
                    // are rejected before the body is read.
                    if (sipLength > sread.arr.length) {
                        throw new IOException("SIP message length " + sipLength + " exceeds buffer size " + sread.arr.length);
                    }


                    // The body is read from offset 0, overwriting the length bytes.
                    sread.reset();
                    pos = 0;
                    while (pos < sipLength) {

                        pos += tcpSocket.getInputStream().read(sread.arr, pos, (sipLength - pos));

                    }

                    hasSent = false;
                    sread.length = sipLength;

                    if (getStunInfo().getHeaderLength() > 0) decodeMessage(sread);
                    processSipMessage(sread);


                } catch (SocketTimeoutException ste) {

                    if (hasSent == true) {

                        // A reconnect starts once more than 3 s have passed since lastSentTime
                        // with no reply.
                        if ((System.currentTimeMillis() - lastSentTime) > 3000) {

                            Log.e("SIPRecvThreadTCP", "In " + connectionName + " SIPRecvThreadTCP->SocketTimeoutException : " + ste.getMessage());

                            try {

                                socketSwitching = true;

                                // Same port rule as the TLS reader: SWITCH_PORT plus 22 with XOR
                                // encoding, plus 1 otherwise.
                                if (getStunInfo().useXorEncoding == true) {

                                    serverAddress = new InetSocketAddress(serverAddress.getAddress(), (getStunInfo().SWITCH_PORT + 22));

                                } else {

                                    serverAddress = new InetSocketAddress(serverAddress.getAddress(), (getStunInfo().SWITCH_PORT + 1));

                                }

                                SIPProvider.this.tcpSocket = new Socket();
                                SIPProvider.this.tcpSocket.connect(serverAddress, 10000);

                                // TCP_NODELAY keeps Nagle's algorithm from holding back small SIP
                                // messages.
                                if (!SIPProvider.this.tcpSocket.getTcpNoDelay()) SIPProvider.this.tcpSocket.setTcpNoDelay(true);

                                // close=true closes the timed-out socket and re-registers on the
                                // new one when credentials are set.
                                changeSocket(SIPProvider.this.tcpSocket, true, "SocketTimeoutException");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                        }

                    }


                } catch (Exception e) {
                    e.printStackTrace();

                    // Other I/O errors are only logged and the loop retries; a closed socket ends
                    // the thread at the check above.
                    if (e instanceof IOException) {

                        Socket current = tcpSocket;
                        if (current == null || current.isClosed() || !current.isConnected()) {

                            Log.e("SIPRecvThreadTCP", "In " + connectionName + " SIPRecvThreadTCP->Exception: " + e.getMessage());

                        }
                    }

                }
            }

            Log.e("out of while", "grrrr:(");
        }
    }

    class TlsRequestThread extends Thread {
        TlsSocket tlsClient;
        ByteArray payload;
        InetSocketAddress target;
        int messageType;

        public TlsRequestThread(InetSocketAddress destination, ByteArray payload, int messageType) {
            this.payload = payload;
            this.target = destination;
            this.messageType = messageType;
            // start() must stay after the field assignments because run() reads them at once;
            // callers never call start() themselves.
            start();
        }


        public void run() {
            try {
                tlsClient = new TlsSocket();
                tlsClient.connect(target, 10 * 1000);
                tlsClient.write(payload.arr, payload.offset, payload.length);
                ByteArray array = new ByteArray(2000);
                int bytesRead = tlsClient.read(array.arr);
                decodeStunResJson(array.arr, bytesRead, messageType, "TLS: " + tlsClient.getRemoteAddress());
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    class TcpProvisionThread extends Thread {
        Socket socket;
        ByteArray payload;
        InetSocketAddress target;
        int sendMode;

        public TcpProvisionThread(InetSocketAddress destination, ByteArray payload, int sendMode) {
            this.payload = payload;
            this.target = destination;
            this.sendMode = sendMode;
            // As in TlsRequestThread, the constructor starts the thread, so the fields are
            // assigned first.
            start();
        }

        public void run() {
            int i;

            try {
                socket = new Socket();
                socket.connect(target, 10 * 1000);
                socket.setTcpNoDelay(true);
                socket.setSoTimeout(5000);

                // 17-byte header: HTTP-like prefix, random padding, 2-byte payload length
                ByteArray array = new ByteArray(17);
                i = DialerUtils.randomInt() & 1;
                byte[] arr = httpMethodPrefixes[i];
                System.arraycopy(arr, 0, array.arr, 0, arr.length);

                // The prefixes are 9 bytes, so bytes 9 to 14 are random padding.
                for (i = arr.length; i < 15; i++)
                    array.arr[i] = (byte) ((byte) DialerUtils.randomInt() & 0xFF);

                // The length is taken before prepend, so it counts only the payload, not the 17
                // header bytes; a 300-byte payload gives 0x01 0x2C in bytes 15 and 16.
                array.arr[15] = (byte) ((payload.length >> 8) & 0xFF);
                array.arr[16] = (byte) (payload.length & 0xFF);
                array.length = 17;

                payload.prepend(array);

                socket.getOutputStream().write(payload.arr, payload.offset, (payload.length));
                socket.getOutputStream().flush();

                // The response starts with the same 17-byte header; only its last two bytes, the
                // body length, are used.
                int pos = 0;
                int length = 17;

                array = new ByteArray(2000);

                while (pos < length) {
                    pos += socket.getInputStream().read(array.arr, pos, (length - pos));
                }


                length = (array.arr[15] & 0xFF);
                length = length << 8;
                length = length | (array.arr[16] & 0xFF);
                // Bodies over 2000 bytes are rejected before reading.
                if (length > array.arr.length) {
                    throw new IOException("Provisioning response length " + length + " exceeds buffer size " + array.arr.length);
                }
                array.reset();

                pos = 0;
                while (pos < length) {
                    pos += socket.getInputStream().read(array.arr, pos, length - pos);
                }

                array.length = length;
                decodeStunResJson(array.arr, pos, sendMode, "TCP: " + socket.getRemoteSocketAddress());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }



}
