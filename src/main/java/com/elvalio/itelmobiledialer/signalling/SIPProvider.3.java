package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.media.AudioPlayer;
import com.elvalio.itelmobiledialer.media.MediaStream;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.DialerUtils;
import com.elvalio.itelmobiledialer.util.DigestUtil;
import common.dialer.core.config.ConstData;
import common.dialer.core.tls.TlsSocket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.List;

public class SIPProvider implements Runnable {

    private static ByteArray authUser;
    public static volatile DatagramSocket videoSocket;
    public static volatile InetSocketAddress videoAddress;
    public static int receivedRtpLength;
    public static int sentRtpLength;
    public static boolean balanceFound;
    public static String balanceText;
    public static String domain;
    public static String currencyText;
    public static boolean tlsFallback = false;
    public static volatile boolean running = true;
    private static volatile int videoCodec = 264;
    public static ByteArray sharedBuffer = new ByteArray();
    public static List<InetSocketAddress> activeAddresses;
    public static List<InetSocketAddress> bypassAddresses;
    private int authCount;
    public MediaStream mediaStream;
    public int contactPort;
    public AudioPlayer audioPlayer;
    private boolean inviteSent;
    private int inviteStatusCode;
    public int dtmfPayloadType;
    private int registerCount;
    private int byeStatusCode;
    private InCallRetransmissionThread retransmissionThread;
    private ByteArray userName;
    private ByteArray password;
    private ByteArray displayName;
    public volatile InetSocketAddress serverAddress;
    public volatile InetSocketAddress serverAddress2;
    public volatile InetSocketAddress balanceAddress;
    public volatile InetSocketAddress rateServerAddress;
    public volatile InetSocketAddress proxyAddress;
    public volatile InetSocketAddress mediaAddress;
    int expires;
    private ReceiveThread receiveThread;
    private ByteArray localIp;
    private int localPort;
    private volatile DatagramSocket socket;
    private int attemptCount;
    private boolean running2;
    private ByteArray contactUri;
    private ByteArray routeSet;
    private ByteArray callNumber;
    private ByteArray callId2;
    private ByteArray branchBuffer;
    private ByteArray toTag;
    private ByteArray dialogHeaders;
    private boolean active;
    private ByteArray authHeader;
    private ByteArray realm;
    private ByteArray inviteNonce;
    private ByteArray qop;
    private ByteArray inviteOpaque;
    private ByteArray mediaIp;
    private int videoPortValue;
    private int audioPort2;
    private final Object lock;
    public int transportMode;
    private int nonceCount;
    ByteArray ha1Source;
    ByteArray ha2Source;
    ByteArray ha1;
    ByteArray ha2;
    ByteArray digestBuffer;
    ByteArray digestSource;
    String cnonce;
    ByteArray mediaIpLine;
    private boolean autoLogin;
    ByteArray balanceAmount;
    ByteArray currencyAmount;
    ByteArray balanceBuffer;
    KeepAliveThread keepAliveThread;
    private DialerService dialerService;

    class LoginThread extends Thread {
        String username;
        String password;

        public LoginThread(String userName, String password) {
            this.username = userName;
            this.password = password;
        }

        public void run() {

            int count = 0;
            while (!loginDone || count < 10) {
                count++;

                try {
                    Log.i("DialerService", "Sipprovider in Login runnable");
                    loginPending = false;

                    userName = new ByteArray(username);
                    SIPProvider.this.password = new ByteArray(password);
                    register(0);

                    Thread.sleep(3000);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            if (!loginDone) {
                onLoginResult(userName.toString(),
                        SIPProvider.this.password.toString(), false);
            }
        }

    }


    class TlsRequestThread extends Thread {

        TlsSocket tlsWrapper;
        ByteArray packet;
        InetSocketAddress address;
        int requestType;

        public TlsRequestThread(InetSocketAddress address, ByteArray byteArray, int requestType) {
            this.packet = byteArray;
            this.address = address;
            this.requestType = requestType;
            start();
        }

        public void run() {
            int length;
            try {
                tlsWrapper = new TlsSocket();
                tlsWrapper.connect(address, 10000);
                tlsWrapper.write(packet.arr, packet.offset, packet.length);
                ByteArray response = new ByteArray(2000);
                length = tlsWrapper.read(response.arr);
                processStunResponse(response.arr, length, requestType);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    class BalanceTlsThread extends Thread {

        TlsSocket tlsWrapper;
        ByteArray packet;

        public BalanceTlsThread(ByteArray balBuffer) {
            packet = new ByteArray(2000);
            packet.copy(balBuffer);
            start();

        }

        public void run() {
            try {

                tlsWrapper = new TlsSocket();
                tlsWrapper.connect(balanceAddress, 10000);
                tlsWrapper.write(packet.arr, packet.offset, packet.length);
                Log.i("SIPProvider", "Balance Packet sent using TLS length " + packet.length);
                ByteArray response = new ByteArray(2000);
                response.length = tlsWrapper.read(response.arr);
                processPacket(response, balanceAddress);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private void sendBye() {
        ByteArray outBuffer = new ByteArray(2000);
        ByteArray routeUri = new ByteArray(200);
        if (!contactUri.isEmpty()) {
            if (contactUri.endCharacter() == '>') {
                --contactUri.length;
            }
            outBuffer.append("BYE sip:");
            outBuffer.append(contactUri);
        } else {
            outBuffer.append("BYE sip:");
            outBuffer.append(callNumber);
            outBuffer.append('@');
            appendHostPort(outBuffer);
        }
        if (!routeSet.isEmpty()) {
            ByteArray routeSetCopy = routeSet.readOnlyCopy();
            while (!routeSetCopy.isEmpty()) {
                if (routeSetCopy.startCharacter() == '<') {
                    routeSetCopy.increment();
                    break;
                }
                routeSetCopy.increment();
            }
            int routeUriLength = 0;
            boolean loose = false;
            while (routeSetCopy.getCharacterAt(routeUriLength) != 0 && routeSetCopy.getCharacterAt(routeUriLength) != 62) {
                ++routeUriLength;
            }
            int j = 0;
            for (; j < routeUriLength - 2; ++j) {
                if (routeSetCopy.getCharacterAt(j) == ';' && routeSetCopy.getCharacterAt(j + 1) == 'l' && routeSetCopy.getCharacterAt(j + 2) == 'r') {
                    loose = true;
                    break;
                }
            }
            // Strict routing: the first route becomes the request URI and the remote target is appended to the route
            if (!loose) {
                int routeExtraLength = 0;
                outBuffer.reset();
                outBuffer.append("BYE sip:");
                outBuffer.append(routeSetCopy, routeUriLength);
                while (routeSetCopy.getCharacterAt(routeUriLength + 1 + routeExtraLength) != 0) {
                    routeUri.appendByte(routeSetCopy.getCharacterAt(routeUriLength + 1 + routeExtraLength));
                    ++routeExtraLength;
                }
                if (routeExtraLength == 0) {
                    routeUri.append('<');
                } else {
                    routeUri.append(",<");
                }
                if (!contactUri.isEmpty()) {
                    routeUri.append("sip:");
                    routeUri.append(contactUri);
                } else {
                    routeUri.append(callNumber);
                    routeUri.append('@');
                    appendHostPort(routeUri);
                }
                routeUri.append('>');
            }
        }
        outBuffer.append(" SIP/2.0\r\nVia: SIP/2.0/UDP ");
        outBuffer.append(localIp);
        outBuffer.append(':');
        outBuffer.append(localPort);
        outBuffer.append(";branch=z9hG4bK21400").append(DialerUtils.getRandom() % 1000 + "").append("\r\n");
        if (dialogHeaders != null && !dialogHeaders.isEmpty()) {
            ByteArray temp = new ByteArray(200);
            dialogHeaders.getStrValueUptoSlashR(new ByteArray("To:"), temp, 199);
            outBuffer.append("From:");
            outBuffer.append(temp);
            outBuffer.append(";tag=");
            outBuffer.append(toTag).append("\r\n");
            temp.reset();
            dialogHeaders.getStrValueUptoSlashR(new ByteArray("From:"), temp, 199);
            outBuffer.append("To:");
            outBuffer.append(temp).append("\r\n");
        } else {
            outBuffer.append("From: ");
            outBuffer.append(displayName);
            outBuffer.append(" <sip:");
            outBuffer.append(userName);
            outBuffer.append('@');
            appendHostPort(outBuffer);
            outBuffer.append(">;tag=");
            outBuffer.append(branchBuffer);
            outBuffer.append("\r\nTo: <sip:");
            outBuffer.append(callNumber);
            outBuffer.append('@');
            appendHostPort(outBuffer);
            outBuffer.append(">;tag=");
            outBuffer.append(toTag).append("\r\n");
        }
        outBuffer.append("Call-ID: ");
        if (!callId2.isEmpty()) {
            outBuffer.append(callId2).append("\r\n");
        } else {
            callId2.reset();
            callId2.append(attemptCount + getUserName() + System.currentTimeMillis());
            outBuffer.append(callId2).append("\r\n");
        }
        outBuffer.append("CSeq: ");
        outBuffer.append(authCount + 1);
        outBuffer.append(" BYE\r\nMax-Forwards: 70").append("\r\n");
        if (!routeSet.isEmpty()) {
            if (!routeUri.isEmpty()) {
                outBuffer.append("Route: ");
                outBuffer.append(routeUri).append("\r\n");
            } else {
                outBuffer.append("Route: ");
                outBuffer.append(routeSet).append("\r\n");
            }
        }

        // Digest authentication: response = MD5(HA1:nonce[:nc:cnonce:qop]:HA2)
        if (active && (byeStatusCode == 401 || byeStatusCode == 407)) {
            ha1Source.reset();
            ha2Source.reset();
            ha1.reset();
            ha2.reset();
            digestSource.reset();
            digestBuffer.reset();
            ha1Source.append(userName);
            ha1Source.append(':');
            ha1Source.append(realm);
            ha1Source.append(':');
            ha1Source.append(password);
            ha2Source.append("BYE:sip:");
            appendHostPort(ha2Source);

            DigestUtil.md5(ha1, ha1Source);
            DigestUtil.md5(ha2, ha2Source);
            digestSource.append(ha1);
            digestSource.append(':');
            digestSource.append(inviteNonce);
            digestSource.append(':');
            if (!qop.isEmpty()) {
                ++nonceCount;
                digestSource.append(String.format("%08x", nonceCount));
                digestSource.append(':');
                digestSource.append(cnonce);
                digestSource.append(":");
                digestSource.append(qop);
                digestSource.append(":");
            }
            digestSource.append(ha2);

            DigestUtil.md5(digestBuffer, digestSource);
            if (byeStatusCode == 407) {
                outBuffer.append("Proxy-Authorization: Digest username=\"");
            } else if (byeStatusCode == 401) {
                outBuffer.append("Authorization: Digest username=\"");
            }
            outBuffer.append(userName);
            outBuffer.append("\", realm=\"");
            outBuffer.append(realm);
            outBuffer.append("\", nonce=\"");
            outBuffer.append(inviteNonce);
            outBuffer.append("\", uri=\"sip:");
            appendHostPort(outBuffer);
            outBuffer.append("\", response=\"");
            outBuffer.append(digestBuffer);
            outBuffer.append("\", algorithm=MD5");
            if (!qop.isEmpty()) {
                outBuffer.append(", cnonce=\"").append(cnonce).append('\"');
            }
            if (!inviteOpaque.isEmpty()) {
                outBuffer.append(", opaque=\"").append(inviteOpaque).append('\"');
            }
            if (!qop.isEmpty()) {
                outBuffer.append(", qop=").append(qop).append(String.format(", nc=%08x", nonceCount));
            }
            outBuffer.append("\r\n");
            active = false;
        }
        outBuffer.append("\r\n");
        if (getStunInfo().byteSaver > 0) {
            outBuffer.append("SEND_RTP_LEN:");
            outBuffer.append(sentRtpLength);
            outBuffer.append("RCV_RTP_LEN:");
            outBuffer.append(receivedRtpLength);
            outBuffer.append("\r\n");
            Log.i("SIPProvider", "bye msg rcv_rtp_len: " + receivedRtpLength + " send_rtp_len: " + sentRtpLength);
        }
        if (getStunInfo().useTLSforSignaling && !tlsFallback) {
            sendPacket(socket, outBuffer, serverAddress);
        } else {
            retransmissionThread.send(outBuffer, InCallRetransmissionThread.State.DISCONNECT);
        }
    }

    private boolean startRegisterThread() {
        loadSettings();

        if (authUser == null) {
            return false;
        }
        dialerService.setStatusText(dialerService.getMessageText(27));
        dialerService.setBalanceText("");
        autoLogin = false;
        ByteArray packetBuffer = new ByteArray(2000);
        Thread thread = new RegisterThread(packetBuffer);
        thread.start();
        return true;
    }

    private void stop() {
        if (running2) {
            return;
        }
        if (keepAliveThread != null) {
            keepAliveThread.close();
        }
        tlsFallback = true;
        getStunInfo().useTLSforSignaling = false;
        getStunInfo().useTLSforRTP = false;
        releaseResources(true);
    }

    private void loadSettings() {
        authUser = new ByteArray(dialerService.getAuthUser());
        userName = new ByteArray(dialerService.getUserName());
        password = new ByteArray(dialerService.getPassword());
        displayName = new ByteArray(dialerService.getDisplayName());
        if (displayName.length == 0) {
            displayName = userName;
        }
        displayName = new ByteArray().append("\"").append(displayName).append("\"");
    }

    @Override
    public void run() {
        openSocket(1);
        running = true;

        if (ITelMobileDialerGUI.firstRun) {
            Log.d("SIPProvider", "First Run");
            loadProfileFromAssets();
        } else {
            Log.d("SIPProvider", "Not First Run");
            loadStunInfoFromFile();
        }

        if (!ITelMobileDialerGUI.firstRun || getStunInfo().isSwitchIpIntAndPortInvalid()) {
            if (getStunInfo().byteSaver > 1 && !getStunInfo().isSwitchIpIntAndPortInvalid()) {
                loadStoredStunInfo();
            } else {
                getStunInfo().reset();
                startRegisterThread();
                synchronized (lock) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }

        dialerService.onProviderReady();
        if (getStunInfo().VOIP) {
            mediaStream = new MediaStream(this);
            audioPlayer = new AudioPlayer(this);

            if (receiveThread != null && (receiveThread.isAlive() == false || receiveThread.getState() == Thread.State.NEW)) {
                receiveThread.start();
            } else {
                if (receiveThread == null) {
                    receiveThread = new ReceiveThread(this);
                    receiveThread.start();
                }
            }
        }
    }

    // Adds the configured key bytes cyclically to every byte of the packet
    private void xorWithKeys(ByteArray out) {
        if (getStunInfo().keys == null)
            return;

        byte[] b = out.arr;
        int i = out.offset;
        int count = out.length;
        byte[] keysBuf = getStunInfo().keys.arr;
        int kmod = getStunInfo().keys.length;
        for (int k = 0; k < count; ++k)
            b[i + k] += keysBuf[k % kmod];

    }

    // Reads the expiry value from Min-Expires, Expires or expires= and hands it to the receive thread
    private int parseExpires(ByteArray packet) {
        int pos;
        if ((pos = packet.iTelStrstr(new ByteArray("Min-Expires: "))) >= 0) {
            pos += 13;
        } else if ((pos = packet.iTelStrstr(new ByteArray("Expires: "))) >= 0) {
            pos += 9;
        } else if ((pos = packet.iTelStrstr(new ByteArray("expires=")))
                >= 0) {
            pos += 8;
        }
        if (pos >= 0) {
            expires = 0;
            ByteArray expiresBuffer = packet.readOnlyCopy();
            expiresBuffer.forward(pos);
            for (int i = 0; i < 50; ++i) {
                if (expiresBuffer.charAt(i) == 13) {
                    receiveThread.expireTime = expires;
                    return 1;
                } else if (expiresBuffer.charAt(i) >= 48
                        && expiresBuffer.charAt(i) <= 57) {
                    expires = ((expires * 10) + expiresBuffer.charAt(i)) - 48;
                }
            }
        }
        return 0;
    }

    private void parseSdp(ByteArray packet) {
        if (packet.iTelStrstr("c=IN IP4 ") == -1 && packet.iTelStrstr("MI=") == -1) {
            return;
        }

        transportMode = 0;
        mediaIp.reset();
        packet.getStrValueUptoSlashR("c=IN IP4 ", mediaIp, 16);
        if (mediaIp.isEmpty()) {
            packet.getStrValueUptoSlashR("MI=", mediaIp, 16);
        }

        ByteArray portBuffer = new ByteArray(150);
        packet.getStrValueUptoSlashR("m=audio ", portBuffer, 149);

        audioPort2 = 0;
        if (portBuffer.length > 0) {
            for (int i = 0; i < portBuffer.length && portBuffer.charAt(i) >= 48 && portBuffer.charAt(i) <= 57; ++i) {
                audioPort2 = ((audioPort2 * 10) + portBuffer.charAt(i)) - 48;
            }
        } else {
            packet.getStrValueUptoSlashR("MP=", portBuffer, 10);
            if (portBuffer.length > 0) {
                for (int i = 0; i < portBuffer.length && portBuffer.charAt(i) >= 48 && portBuffer.charAt(i) <= 57; ++i) {
                    audioPort2 = ((audioPort2 * 10) + portBuffer.charAt(i))
                            - 48;
                }
            }
        }
        mediaAddress = new InetSocketAddress(mediaIp.toString(), audioPort2);
        mediaStream.updateRemoteAddress();

        if (packet.iTelStrstr("a=rtpmap:96 telephone-event/8000") != -1) {
            dtmfPayloadType = 96;
        } else {
            dtmfPayloadType = 101;
        }

        if (getStunInfo().enableSocialBypass == 1
                && packet.iTelStrstr("MEDIA_IP ") != -1) {
            activeAddresses.clear();
            ByteArray packetCopy = packet.readOnlyCopy();
            mediaIpLine.reset();
            packetCopy.forward(packetCopy.iTelStrstr(new ByteArray("MEDIA_IP ")));
            while (packetCopy.getStrUptoSlashR(new ByteArray("MEDIA_IP "), mediaIpLine, 150)) {

                packetCopy.forward(mediaIpLine.length);
                mediaIpLine.forward(9);

                String[] buf = mediaIpLine.toString().split(":");
                activeAddresses.add(new InetSocketAddress(buf[0], Integer
                        .parseInt(buf[1])));

                mediaIpLine.reset();
            }
            activeAddresses.add(mediaAddress);
        }

        if (getStunInfo().enableSocialBypass == 1
                && packet.iTelStrstr("INCOMING_MEDIA ") != -1) {
            bypassAddresses.clear();
            ByteArray packetCopy = packet.readOnlyCopy();
            Log.d("md1", "Got multiple incoming media ip");
            mediaIpLine.reset();
            packetCopy.forward(packetCopy.iTelStrstr(new ByteArray("INCOMING_MEDIA ")));
            while (packetCopy.getStrUptoSlashR(new ByteArray("INCOMING_MEDIA "), mediaIpLine, 150)) {

                packetCopy.forward(mediaIpLine.length);
                mediaIpLine.forward(15);

                String[] buf = mediaIpLine.toString().split(":");
                bypassAddresses.add(new InetSocketAddress(buf[0], Integer
                        .parseInt(buf[1])));

                mediaIpLine.reset();
            }

            if (bypassAddresses.size() > 0) {
                audioPlayer.setIncomingBypass(true);
            }
        }

        if (ConstData.videoEnabled) {
            ByteArray m_Videostr = new ByteArray(500);
            if (packet.getStrValueUptoSlashR(
                    "m=video ", m_Videostr, 499)) {
                transportMode = 1;
                int tmpPort = videoPortValue;

                videoPortValue = 0;
                for (int i = 0; i < m_Videostr.length
                        && m_Videostr.charAt(i) >= 48
                        && m_Videostr.charAt(i) <= 57; ++i) {
                    videoPortValue = ((videoPortValue * 10) + m_Videostr
                            .charAt(i)) - 48;
                }

                if (videoPortValue != tmpPort) {
                    videoAddress = new InetSocketAddress(
                            mediaIp.toString(), videoPortValue);
                    Log.d("SIPProvider", "Video Address : "
                            + videoAddress.toString());

                    try {
                        if (videoSocket == null) {

                            videoSocket = new DatagramSocket(contactPort);
                        }
                    } catch (SocketException e) {
                        e.printStackTrace();
                    }
                }

                ByteArray videoType;
                videoType = new ByteArray(500);
                if (packet.getStrValueUptoSlashR("h264/90000", videoType, 499)) {
                    videoCodec = 264;
                } else if (packet.getStrValueUptoSlashR("h263-1998/90000",
                        videoType, 499)) {
                    videoCodec = 2631998;
                } else if (packet.getStrValueUptoSlashR("h263/90000", videoType,
                        499)) {
                    videoCodec = 263;
                }
            }
        }

    }

    private boolean isOtherCall(ByteArray packet) {
        ByteArray callIdBuffer = new ByteArray();
        packet.getStrValueUptoSlashR("Call-ID: ", callIdBuffer, 150);
        int i = callIdBuffer.iTelStrstr(callId2);
        if (i < 0) {
            return true;
        }
        return false;
    }

    private void parseBalance(ByteArray packet) {
        boolean b = true;
        int pos = 0;
        balanceAmount.reset();
        currencyAmount.reset();
        balanceBuffer.reset();
        if (packet.getStrValueUptoSlashRFromBalance(
                new ByteArray("iTelSwitchPlus:"), balanceBuffer, 256)) {

            if (balanceBuffer.getStrValueUptoSlashR("Total-Limit=",
                    balanceAmount, 256)) {
                pos = 0;
                while (pos < balanceAmount.length) {
                    if (balanceAmount.getCharacterAt(pos) == 32) {
                        balanceAmount.length = pos;
                        break;
                    }
                    ++pos;
                }
            }
            balanceBuffer.getStrValueUptoSlashR("Currency=", currencyAmount,
                    256);
            balanceFound = true;
        } else {
            if (packet.getStrValueUptoSlashR("PortaBilling:",
                    balanceBuffer, 256)) {

                if (balanceBuffer.getStrValueUptoSlashR(
                        "available-funds:", balanceAmount, 256)) {
                    pos = 0;
                    while (pos < balanceAmount.length) {
                        if (balanceAmount.getCharacterAt(pos) == 32) {
                            balanceAmount.length = pos;
                            break;
                        }
                        ++pos;
                    }
                }
                balanceBuffer.getStrValueUptoSlashR("Currency=", currencyAmount, 256);
            } else {
                if (packet.getStrValueUptoSlashR(
                        "Server: VoizBridge Agent", balanceBuffer, 256)) {

                    if (balanceBuffer.getStrValueUptoSlashR("Balance:",
                            balanceAmount, 256)) {
                        pos = 0;
                        while (pos < balanceAmount.length) {
                            if (balanceAmount.getCharacterAt(pos) == 32) {
                                balanceAmount.length = pos;
                                break;
                            }
                            ++pos;
                        }
                    }
                    balanceBuffer.getStrValueUptoSlashR("Currency=", currencyAmount, 256);
                } else {
                    b = false;
                }
            }
        }
        if (balanceAmount.length == 0
                && packet.getStrValueUptoSlashR("Balance:", balanceAmount,
                256)) {
            for (pos = 0; pos < balanceAmount.length; ++pos) {
                if (balanceAmount.getCharacterAt(pos) == 32) {
                    balanceAmount.length = pos;
                    break;
                }
            }
            b = true;
        }
        if (currencyAmount.length == 0 && b) {
            packet.getStrValueUptoSlashR("Currency:", currencyAmount, 256);
        }
        if (balanceAmount.length == 0) {
            b = false;
        }
        balanceText = balanceAmount.toString();
        currencyText = currencyAmount.toString();
        if (b) {
            balanceBuffer.reset();
            balanceBuffer.append(dialerService.getMessageText(21)).append(
                    balanceAmount);
            if (currencyAmount.length != 0) {
                balanceBuffer.append(' ').append(currencyAmount);
            }
            if (balanceBuffer.length <= 49 && balanceBuffer.length != 0) {
                dialerService.setBalanceText(balanceBuffer.toString());
            }

        }

        if (domain != null && domain.length() != 0) {
            try {
                Float.toString(Float.parseFloat(balanceText)
                        - Float.parseFloat(domain));
            } catch (NumberFormatException ex) {
                Log.e("SIPProvider", ex.getMessage());
            }

            domain = "";

        }
    }
}
