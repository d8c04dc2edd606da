package com.elvalio.itelmobiledialer.signalling;

import android.text.TextUtils;
import android.util.Log;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.DigestUtil;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.List;

public class SIPProvider implements Runnable {

    public static DialerType dialerType = DialerType.EXPRESS_PLATINUM;
    public static boolean tlsFallback = false;
    public static String domain;
    public static volatile boolean canAcceptCalls;
    public static CallState callState;
    public static List<InetSocketAddress> bypassAddresses;
    public static volatile boolean loginPending = false;
    public static ByteArray sharedBuffer = new ByteArray();
    public volatile InetSocketAddress serverAddress;
    public int contactPort;
    UdpRecvThread[] listenerThreads;
    int expires;
    boolean loginDone;
    volatile int keepAliveMode;
    KeepAliveThread keepAliveThread;
    private static ByteArray authUser;
    private final Object lock = new Object();
    private DialerService dialerService;
    private boolean running2;
    private int cseq;
    private int cseq2;
    private ByteArray userName, authKey, imei, inviteNonce;
    private ByteArray password;
    private ByteArray dialogHeaders;
    private ByteArray routeSet;
    private volatile DatagramSocket socket;
    private volatile InetSocketAddress[] dnsServers;
    private int callIdSeed;
    private ByteArray localIp;
    private int localPort;
    private int inviteStatusCode;
    private ByteArray registerBuffer;
    private boolean connected;
    private int authCount;
    ByteArray digestBuffer;
    ByteArray tempBuffer;
    ByteArray workBuffer;
    ByteArray commandBuffer;
    public int portOffset;

    public void register(int i) {

        // Registration is silently skipped until a service, STUN info and a non-empty user name
        // and password all exist.
        if (dialerService == null || getStunInfo() == null || userName == null || userName.toString().length() == 0 || password == null || password.toString().length() == 0) {
            return;
        }
        if(getStunInfo().invalidSwitchIpAndPort()){
            loadStoredStunInfo();
        }

        boolean connected = false;
        if (getStunInfo().enableSocialBypass != 1
                || getStunInfo().useTCPforSignaling) {

            // The existing socket is reused only if at least one listener thread is still alive.
            if (socket != null)
                for (final Thread thread : listenerThreads)
                    if (thread == null) {

                    } else if (thread.isAlive()) {
                        connected = true;
                        break;
                    }

            if (socket == null || connected == false)
                openSocket(1);

        } else openSocket(1);

        expires = i;

        // After more than two attempts over TLS without fallback, the TLS receiver is stopped so
        // that it is started fresh below.
        if (portOffset > 2 && getStunInfo().useTLSforSignaling && !tlsFallback) {
            stopTlsReceiver();
        }

        // A zero expiry skips attempt counting and status updates. LoginThread registers this way.
        if (expires > 0) {
            portOffset++;
            // After more than ten register attempts in byte-saver mode with calls not yet
            // accepted, everything is torn down, fresh STUN info is requested, and this thread
            // blocks on lock until it is notified.
            if (getStunInfo().byteSaver > 1 && portOffset > 10 && !canAcceptCalls) {
                dialerService.setRegistered(false);
                dialerService.showStatus(dialerService.getStatusMessage(2));
                loginPending = false;
                portOffset = 0;
                stopWorker();
                getStunInfo().reset();
                setState(2);
                refreshStunInfo();
                synchronized (SIPProvider.this.lock) {
                    try {
                        SIPProvider.this.lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                stopInCallThread();
                return;
            }

            // While a login is pending, the user is told registration failed only after more than
            // five attempts.
            if (!loginPending) {
                dialerService.showStatus(dialerService.getStatusMessage(1));
            } else if (portOffset > 5) {
                dialerService.setRegistered(false);
                dialerService.showStatus(dialerService.getStatusMessage(2));
                loginPending = false;
            }
        }

        authCount++;

        boolean handled = false;
        // TLS is started when no login is pending or the keep-alive thread is not running. TCP is
        // used only after TLS fallback with social bypass.
        if ((!loginPending || keepAliveThread == null || !keepAliveThread.isAlive()) && (getStunInfo().useTLSforSignaling && !tlsFallback)) {
            handled = true;
            startTlsReceiver(true);
        } else if (tlsFallback && getStunInfo().enableSocialBypass == 1 && getStunInfo().useTCPforSignaling) {
            handled = true;
            startTcpSignaling(true);
        }

        // Plain register messages are sent only when neither TLS nor TCP took over. A byteSaver
        // above 1 selects the second format.
        if (!handled) {
            if (getStunInfo().byteSaver > 1)
                sendRegister2(i);
            else
                sendRegister(i);
        }

    }

    public void acceptCall() {

        // Nothing is sent unless the headers of an incoming dialog were stored.
        if (dialogHeaders != null) {

            sendOkResponse(dialogHeaders);

            // The call is marked connected only after the 200 OK has gone out.
            callState = CallState._200_OK;
            fireConnectedEvent2();
            dialerService.setCallInfo("");
        }
    }

    private int buildVoiceCallPacket(byte[] arr) {
        String msg = dialerService.getDeviceId();
        byte[] num = msg.getBytes();
        Log.d("Signup","buildPacketForVoiceCall");
        int count = 0;
        int count2 = 0;


        arr[count++] = 0x00;
        arr[count++] = 0x02;
        arr[count++] = 0x00;
        // Here the length counts only what follows the four-byte header. A 15-byte device id gives
        // 19, and the method returns 23.
        arr[count++] = (byte)(num.length+4);
        arr[count++] = 0x00;
        arr[count++] = 0x01;
        arr[count++] = 0x00;
        arr[count++] = (byte)num.length;
        for (count2 = 0; count2 < num.length; count2++) {
            arr[count++] = num[count2];
        }

        return count;
    }
    private int buildSignOutPacket(byte[] arr, String userName) {
        String msg = dialerService.getDeviceId();
        byte[] num = msg.getBytes();
        Log.d("SIPProvider","buildPacketForSignOut");
        int count = 0;
        int count2 = 0;

        arr[count++] = 0x00;
        arr[count++] = 0x31;
        //reserve two byte for length, 0x00,0x00
        count++;
        count++;
        //device id, preceded by its two-byte length
        arr[count++] = 0x00;
        arr[count++] = 0x01;
        arr[count++] = 0x00;
        // The high length byte is always zero, so the device id is assumed to be shorter than 256
        // bytes.
        arr[count++] = (byte)num.length;
        for (count2 = 0; count2 < num.length; count2++) {
            arr[count++] = num[count2];
        }

        // imei number
        arr[count++] = 0x00;
        arr[count++] = 0x09;
        arr[count++] = (byte) ((this.imei.length >> 8) & 0xFF);
        arr[count++] = (byte) (this.imei.length & 0xFF);

        for (count2 = 0; count2 < this.imei.length; count2++) {
            arr[count++] = this.imei.getCharacterAt(count2);
        }

        // The auth key and its hash are sent only when both a key and a user name exist. The hash
        // covers key, secret and user name in that order.
        if(!authKey.isEmpty() && !TextUtils.isEmpty(userName)) {
            //auth key and authHash
            arr[count++] = 0x00;
            arr[count++] = 0x05;
            arr[count++] = 0x00;
            arr[count++] = (byte) authKey.length;
            for (count2 = 0; count2 < authKey.length; count2++) {
                arr[count++] = this.authKey.getCharacterAt(count2);
            }
            ByteArray authHash = new ByteArray(100);
            this.commandBuffer.reset();
            this.commandBuffer.append(this.authKey).append(dialerService.getAuthSecret()).append(userName);
            DigestUtil.hash(authHash, this.commandBuffer);
            arr[count++] = 0x00;
            arr[count++] = 0x06;
            arr[count++] = 0x00;
            arr[count++] = (byte) authHash.length;
            for (count2 = 0; count2 < authHash.length; count2++) {
                arr[count++] = authHash.getCharacterAt(count2);
            }
        }
        // total packet size
        arr[2] = (byte) ((count >> 8) & 0xFF);
        arr[3] = (byte) (count & 0xFF);

        return count;
    }


    public void startLogin(String userName, String password) {
        stopWorker();
        loginDone = false;
        LoginThread loginThread = new LoginThread(userName, password);
        loginThread.start();
    }

    private void sendRequestTerminated(ByteArray receivedpacket, int serverseqNo) {
        ByteArray buf = new ByteArray(2000);
        ByteArray temp = new ByteArray(150);
        buf.append("SIP/2.0 487 Request Terminated\r\n");
        receivedpacket.getStrUptoSlashR(new ByteArray("Via:"), temp, 150);
        buf.append(temp).append("\r\n");
        temp.reset();
        if (!routeSet.isEmpty()) {
            buf.append("Route: ").append(routeSet).append("\r\n");
        }
        receivedpacket.getStrUptoSlashR(new ByteArray("From:"), temp, 150);
        buf.append(temp).append("\r\n");
        temp.reset();
        receivedpacket.getStrUptoSlashR(new ByteArray("To:"), temp, 150);
        buf.append(temp).append("\r\n");
        temp.reset();

        // The Call-ID header is looked up in two spellings. Each copied header line is capped at
        // 150 bytes.
        receivedpacket.getStrUptoSlashR(new ByteArray("Call-ID:"), temp, 150);
        if (temp.isEmpty())
            receivedpacket.getStrUptoSlashR(new ByteArray("Call-Id:"), temp, 150);

        buf.append(temp).append("\r\n");
        temp.reset();

        receivedpacket.getStrUptoSlashR(new ByteArray("Max-Forwards:"), temp, 150);
        if (!temp.isEmpty()) {
            buf.append(temp).append("\r\n");
        }
        temp.reset();
        // The server's own sequence number is echoed with INVITE, because this 487 answers its
        // INVITE.
        buf.append("CSeq: ").append(serverseqNo).append(" INVITE\r\n");
        buf.append("Content-Length: 0").append("\r\n\r\n");


        sendPacket(socket, buf, serverAddress);
    }

    public void checkServerAddress(SocketAddress server) {

        // The bypass check is made only while keepAliveMode is still 0. A match switches it to 1
        // for good.
        if (keepAliveMode != 0)
            return;

        for (int i = 0; i < bypassAddresses.size(); i++) {
            if (!server.equals(bypassAddresses.get(i)))
                continue;

            keepAliveMode = 1;
            return;
        }
    }

    /**
     * Sums the bytes of authUser and takes the remainder mod 7 to pick one of seven hosts, so a
     * given user always lands on the same host; "ab" gives 97 + 98 = 195, and 195 % 7 = 6.
     */
    String selectDomain() {
        int tmp = 0;
        for (int i = 0; i < authUser.length; i++) {
            tmp += authUser.arr[i];
        }
        tmp %= 7;

        // dialer types 1 and 3 use the first list, 0 and 2 the second
        switch (dialerType.ordinal()) {
            case 1:
            case 3:
                switch (tmp) {
                    case 0:
                        return "node0.example";
                    case 1:
                        return "node1.example";
                    case 2:
                        return "node2.example";
                    case 3:
                        return "node3.example";
                    case 4:
                        return "node4.example";
                    case 5:
                        return "node5.example";
                    case 6:
                        return "node6.example";
                }
            case 0:
            case 2:
                switch (tmp) {
                    case 0:
                        return "edge0.example";
                    case 1:
                        return "edge1.example";
                    case 2:
                        return "edge2.example";
                    case 3:
                        return "edge3.example";
                    case 4:
                        return "edge4.example";
                    case 5:
                        return "edge5.example";
                    case 6:
                        return "edge6.example";
                }
        }
        return "";
    }


    public void sendDialedNumberInfo(String dialedNumber) {

        // Dialed-number INFO is sent only when RATE is enabled.
        if (!getStunInfo().RATE) {
            return;
        }
        ByteArray msg = new ByteArray(dialedNumber.length() + 100);
        ByteArray resp = new ByteArray(dialedNumber.length() + 1400);
        resp.append("INFO sip:").append(userName).append("@");
        resp.append(getStunInfo().SWITCH_IP).append(":");
        resp.append(getStunInfo().SWITCH_PORT);
        resp.append(" SIP/2.0\r\n");
        resp.append("Via: SIP/2.0/UDP ");
        resp.append(localIp).append(":").append(localPort);
        resp.append(";rport;branch=z9hG4bKPj");
        appendRandomDigits(resp);
        resp.append("\r\n");
        resp.append("Max-Forwards: 70\r\n");
        resp.append("From: ").append("<sip:");
        resp.append(userName).append("@");
        appendDomain(resp);
        resp.append(">");
        resp.append(";tag=").append("111");
        appendRandomDigits(resp);
        resp.append("\r\nTo: <sip:").append(userName);
        resp.append("@");
        appendDomain(resp);
        resp.append(">\r\n");
        resp.append("Call-ID: ").append(callIdSeed);
        appendRandomDigits(resp);
        resp.append("@").append(localIp).append("\r\n");
        // Every INFO sent uses up one value of the shared request sequence number.
        resp.append("CSeq: ").append(cseq++).append(" INFO\r\n");
        resp.append("Content-Type: text/plain\r\nContent-Length:");

        msg.append("iTelSwitchPlus:DialedNumber: ").append(dialedNumber);

        resp.append(msg.length).append("\r\n\r\n").append(msg).append("\r\n");
        sendPacket(socket, resp, serverAddress);

    }

    private void relayPacket(ByteArray receivedPacket, int serverCseqNo, ByteArray temp) {
        sendAckForResponse(receivedPacket, serverCseqNo, temp);
    }

    class LoginThread extends Thread {

        String username, password;

        public LoginThread(String userName, String password) {
            this.username = userName;
            this.password = password;
        }

        @Override
        public void run() {
            int count = 0;
            // Retries every three seconds for at least ten rounds, then keeps going until
            // loginDone is set.
            while (count < 10 || !loginDone) {
                try {
                    count++;
                    Log.i("DialerService", "Sipprovider in Login runnable");
                    // Clearing loginPending and the credentials each round makes every attempt
                    // start from the given user name and password.
                    loginPending = false;
                    userName = new ByteArray(username);
                    SIPProvider.this.password = new ByteArray(this.password);
                    register(0);
                    Thread.sleep(3000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(!loginDone){
                onLoginResult(SIPProvider.this.userName.toString(), SIPProvider.this.password.toString(), false);
            }
        }
    }

}
