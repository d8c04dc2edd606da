package com.elvalio.itelmobiledialer.signalling;
import android.content.Context;
import android.util.Log;
import com.elvalio.itelmobiledialer.media.AudioPlayer;
import com.elvalio.itelmobiledialer.media.MediaStream;
import com.elvalio.itelmobiledialer.newMessaging.ImMessageHandler;
import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ContactUtil;
import com.elvalio.itelmobiledialer.util.DialerUtils;
import com.elvalio.itelmobiledialer.util.DigestUtil;
import core.base.app.util.Helpers;
import core.dialer.app.db.GroupStore;
import core.dialer.app.net.TlsSocket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Set;

public class SIPProvider implements Runnable {

    public static boolean tlsFallback = false;
    public static boolean sendEnabled;
    public static volatile boolean running;
    public static volatile boolean loginPending;
    public static CallState callState;
    public static volatile boolean canAcceptCalls;

    public static ByteArray sharedBuffer;

    private DialerService dialerService;
    private SignallingThread registrationThread;
    private ReceiveThread receiveThread;
    private volatile DatagramSocket socket;
    public volatile InetSocketAddress serverAddress;
    public volatile InetSocketAddress proxyAddress;
    private volatile Socket tcpSocket;
    private volatile TlsSocket tlsSocket;
    UdpRecvThread[] listenerThreads;
    KeepAliveThread keepAliveThread;
    private InCallRetransmissionThread retransmissionThread;
    private Context appContext;
    private ImMessageHandler messageSender;
    private Thread socialThread;
    ReceiverThread[] loginThreads;
    public MediaStream mediaStream;
    public AudioPlayer audioPlayer;
    public volatile DatagramSocket rtpSocket;

    GroupStore groupStore;

    private ByteArray userName;
    private ByteArray password;
    private int authCount;
    private int attemptCount;
    private ByteArray displayName;
    private ByteArray callNumber;
    private ByteArray realm;
    private ByteArray inviteNonce;


    private ByteArray callId2;
    private ByteArray branch;
    private ByteArray bufferT;
    private ByteArray inviteOpaque;
    private ByteArray branchBuffer;
    private ByteArray toTag;
    private ByteArray imei;
    private ByteArray routeSet;
    String cnonce;
    private int nonceCount;
    private int inviteStatusCode;
    private int byeStatusCode;
    private boolean isIvrCall;
    private boolean inviteSent;
    private boolean encodingEnabled;
    private boolean running2;
    private int registerCount;
    public int contactPort;
    Set<Integer> usedPorts;
    private volatile int connectState;
    private int callIdSeed;
    private int localPort;
    ByteArray ha1;
    ByteArray bufferI1;
    ByteArray bufferE1;
    ByteArray bufferA1;
    private ByteArray localIp;
    private String userAgent;
    int expires;

    static {
        canAcceptCalls = false;
        sendEnabled = false;
        running = true;
        loginPending = false;
        sharedBuffer = new ByteArray();
    }

    public void sendInvite2(ByteArray serverIp) {
        Log.i("SIPProvider", " Send invite message");
        ByteArray invite = new ByteArray(2000);
        if (serverIp != getStunInfo().IVR_EXTENSION) {
            callNumber.copy(serverIp);
        }
        String target = serverIp.toString();
        if (!encodingEnabled) {
            branchBuffer.copy("111".getBytes());
            appendRandomDigits(branchBuffer);
        }
        invite.append("INVITE sip:").append(target).append('@');
        appendHostPort(invite);
        invite.append(" SIP/2.0\r\n" + "Via: SIP/2.0/UDP ").append(localIp).append(':').append(localPort);
        invite.append(";rport;branch=");
        if (inviteSent) {
            branch.copy("z9hG4bK4509".getBytes());
            appendRandomDigits(branch);
        }
        invite.append(branch).append("\r\n");
        invite.append("From: ").append(displayName).append(" <sip:").append(userName).append("@");
        appendHostPort(invite);
        invite.append(">;tag=").append(branchBuffer).append("\r\n");
        invite.append("To: <sip:").append(target).append('@');
        appendHostPort(invite);
        invite.append(">\r\n");
        invite.append("Call-ID: ");
        if (!callId2.isEmpty()) {
            invite.append(callId2).append("\r\n");
        } else {
            callId2.reset();
            callId2.append(attemptCount + this.getUserName() + System.currentTimeMillis());
            invite.append(callId2).append("\r\n");
        }
        invite.append("CSeq: ").append(registerCount).append(" INVITE\r\n" + "Max-Forwards: 70").append("\r\n");
        if (encodingEnabled) {
            if (inviteStatusCode == 401 || inviteStatusCode == 407) {
                ByteArray buf1 = new ByteArray(130);
                ByteArray buf2 = new ByteArray(130);
                ByteArray buf3 = new ByteArray(35);
                ByteArray buf4 = new ByteArray(35);
                ByteArray buf5 = new ByteArray(35);
                ByteArray buf6 = new ByteArray(150);

                buf1.append(userName).append(':').append(realm).append(':').append(password);
                buf2.append("INVITE:sip:");
                buf2.append(target).append('@');
                appendHostPort(buf2);
                DigestUtil.md5(buf3, buf1);
                DigestUtil.md5(buf4, buf2);

                buf6.append(buf3).append(':');
                buf6.append(inviteNonce).append(':');
                if (!bufferT.isEmpty()) {
                    buf6.append(String.format("%08x", ++nonceCount)).append(':');
                    buf6.append(cnonce).append(':');
                    buf6.append(bufferT).append(':');
                }
                buf6.append(buf4);

                DigestUtil.md5(buf5, buf6);

                if (inviteStatusCode == 407) {
                    invite.append("Proxy-Authorization: Digest username=\"");
                } else if (inviteStatusCode == 401) {
                    invite.append("Authorization: Digest username=\"");
                }
                invite.append(userName).append("\", realm=\"");
                invite.append(realm).append("\", nonce=\"");
                invite.append(inviteNonce).append("\", uri=\"sip:");
                invite.append(target).append('@');
                appendHostPort(invite);
                invite.append("\", response=\"");
                invite.append(buf5).append("\", algorithm=MD5");

                if (!bufferT.isEmpty()) {
                    invite.append(", cnonce=\"").append(cnonce).append('"');
                }
                if (!inviteOpaque.isEmpty()) {
                    invite.append(", opaque=\"").append(inviteOpaque).append('"');
                }

                if (!bufferT.isEmpty()) {
                    invite.append(", qop=").append(bufferT).append(String.format(", nc=%08x", nonceCount));
                }
                invite.append("\r\n");
            }

            encodingEnabled = false;
        }
        if (groupStore.isPushUser(target.toString())) {
            invite.append("Subject: push call").append("\r\n");
            Log.i("SIPProvider", "Sending 'Subject: push call' in Invite for: " + target);
        }
        invite.append("Contact: ");
        invite.append(displayName).append(" <sip:").append(userName).append('@').append(localIp);
        invite.append(':').append(localPort).append(">\r\n").append("Expires: 240\r\nUser-Agent: ");
        invite.append(userAgent).append("\r\n");
        invite.append("Content-Length: ");
        ByteArray sdp = new ByteArray(1000 + 1000);
        appendSdp(sdp);

        invite.append(sdp.length);
        invite.append("\r\nAllow: ACK, BYE, CANCEL, INFO, INVITE, NOTIFY, OPTIONS\r\nContent-Type: application/sdp\r\n\r\n");
        invite.append(sdp);
        if (getStunInfo().byteSaver > 0) {
            if (getStunInfo().allowIMEISend && !imei.isEmpty()) {
                invite.append("IMEI=").append(imei);
            }
            if (getStunInfo().useTCPforRTP) {
                invite.append("RTP_Prot:1");
            }
            if (getStunInfo().randomOutgoingPacket) {
                invite.append("RTP_Rand:1");
            }
            if (getStunInfo().duplicateOutgoingPacket != 0) {
                invite.append("RTP_Dup:1");
            }
            if (getStunInfo().useXorRTP != 0) {
                invite.append("RTP_XOR:1");
            }
            if (getStunInfo().useOneByteSequence != 0) {
                invite.append("RTP_ONE_BYTE_SEQ:1");
            }
            if (getStunInfo().sendDummyBigFrame != 0) {
                invite.append("RTP_DMY_BIG_FRM:").append(getStunInfo().sendDummyBigFrame);
            }
            if (getStunInfo().getRtpHeaderLength() > 0) {
                invite.append("RTP_HDR_LEN:").append(getStunInfo().getRtpHeaderLength());
            }
            if (getStunInfo().enableSocialBypass == 1) {
                invite.append("RTP_SOCIAL:1");
            }
            invite.append("\r\n");
        }
        if (getStunInfo().useTLSforSignaling && !tlsFallback) {
            sendPacket(socket, invite, serverAddress);
        } else {
            retransmissionThread.send(invite, InCallRetransmissionThread.State.INVITE);
        }
    }

    class LoginThread extends Thread {
        String username;
        String password;
        public LoginThread(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        public void run() {
            int attempt = 0;
            while (!loginDone && attempt < 10) {
                attempt = attempt + 1;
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
                onLoginResult(userName.toString(), SIPProvider.this.password.toString(), false);
            }

        }
    }

    private class ProxyServer {
        long sendTime;
        long receiveTime;
        InetSocketAddress address;
        int retryCount;
        int responseCount;

        public ProxyServer(String host, int port) {
            address = new InetSocketAddress(host, port);
            retryCount = 0;
            responseCount = 0;
        }
    }


    public void stopInCallThread() {
        ReceiveThread receiveThread = this.receiveThread;
        if (receiveThread != null) {
            receiveThread.stopInCall();
        }
    }

    private void startTlsReceiver(boolean resend) {
        try {
            if (getStunInfo().useXorEncoding) {
                serverAddress = new InetSocketAddress(serverAddress.getAddress(), getStunInfo().SWITCH_PORT + 22);
            } else {
                serverAddress = new InetSocketAddress(serverAddress.getAddress(), getStunInfo().SWITCH_PORT + 1);
            }

            tlsSocket = new TlsSocket();
            tlsSocket.connect(serverAddress, 10_000);

            if (keepAliveThread != null) {
                keepAliveThread.changeSocket(tlsSocket, resend, "");
            } else {
                keepAliveThread = new KeepAliveThread("SIPRecvThreadTLS", tlsSocket);
                keepAliveThread.start();
            }
        } catch (Exception cex) {
            cex.printStackTrace();
            if (cex instanceof SocketException) {
                this.stop();
            }
        }
    }

    private void sendPacketToServer(DatagramSocket socket, ByteArray pkt) {
        sendPacket(socket, pkt, serverAddress);
    }

    public void appendRandomDigits(ByteArray buf) {
        buf.append((char) Helpers.randomDigit(10, 48), (char) Helpers.randomDigit(10, 48), (char) Helpers.randomDigit(10, 48));
    }

    private void sendAck(int cseq, ByteArray serverIp) {
        if (canAcceptCalls) {
            return;
        }
        int save = registerCount;
        registerCount = cseq;
        ByteArray target = new ByteArray(callNumber.length);
        target.copy(callNumber);
        if (this.isIvrCall) {
            target = getStunInfo().IVR_EXTENSION;
        }
        ByteArray bye = new ByteArray(1000 + 1000);
        bye.append("ACK sip:").append(target).append("@");
        appendHostPort(bye);

        bye.append(" SIP/2.0\r\n" + "Via: SIP/2.0/UDP ").append(localIp).append(':');
        bye.append(localPort).append(";rport;branch=").append(serverIp).append("\r\n");
        bye.append("From: ").append(displayName).append(" <sip:").append(userName).append('@');
        appendHostPort(bye);

        bye.append(">;tag=").append(branchBuffer).append("\r\n");
        bye.append("To: <sip:").append(target).append('@');
        appendHostPort(bye);
        if (toTag.length == 0) {
            bye.append(">\r\n");
        } else {
            bye.append(">;tag=").append(toTag).append("\r\n");
        }
        bye.append("Call-ID: ").append(callId2).append("\r\n");
        bye.append("CSeq: ").append(registerCount).append(" ACK\r\n").append("Max-Forwards: 70\r\n");
        bye.append("User-Agent: ").append(userAgent);
        bye.append("\r\n").append("Content-Length: 0\r\n");

        bye.append("\r\n");

        sendPacket(socket, bye, serverAddress);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
        registerCount = registerCount + 1;  //if register==2 , then register++=3

        sendInvite2(target);
        authCount = registerCount;
        registerCount = ++save;
        this.inviteSent = false;
    }


    private synchronized int parseStunResponse(byte[] data) {
        if (data == null || data.length <= 12) {
            return 0;
        }

        if ((data[2] & 0x02) != 0) {
            return 0;
        }

        if ((data[3] & 0x0f) != 0) {
            return 0;
        }

        int bindCount = (data[6] & 0xff) << 8 | (data[7] & 0xff);

        int port[] = new int[50];
        int encodedPort = 0;
        int[] httpPort = new int[50];
        int i = 12;
        int lastPort = 0;
        if (bindCount > port.length * 3 / 2) {
            return 0;
        }
        while (i < data.length && data[i] != 0) {
            i++;
        }
        if (i >= data.length) {
            return 0;
        }

        i += 1 + 4;

        for (int x = 0; x < bindCount; x++) {
            if (i + 16 > data.length) {
                return 0;
            }
            i += 12;
            if (x % 3 == 0) //ProxyBind
            {
                if (lastPort == 0) {
                    encodedPort = data[i++] & 0xff;
                    port[lastPort] = encodedPort;
                } else
                    port[lastPort] = (data[i++] ^ encodedPort) & 0xff;


                port[lastPort] <<= 8;
                port[lastPort] |= (data[i++] ^ encodedPort) & 0xff;

                port[lastPort] <<= 8;
                port[lastPort] |= (data[i++] ^ encodedPort) & 0xff;

                port[lastPort] <<= 8;
                port[lastPort] |= (data[i++] ^ encodedPort) & 0xff;
            } else if (x % 3 == 1) {
                httpPort[lastPort] = (data[i++] ^ encodedPort) & 0xff;
                httpPort[lastPort] <<= 8;
                httpPort[lastPort] |= (data[i++] ^ encodedPort) & 0xff;
                lastPort++;


                port[lastPort] = (data[i++] ^ encodedPort) & 0xff;
                port[lastPort] <<= 8;
                port[lastPort] |= (data[i++] ^ encodedPort) & 0xff;
            } else if (x % 3 == 2) { //proxybind
                port[lastPort] <<= 8;
                port[lastPort] |= (data[i++] ^ encodedPort) & 0xff;

                port[lastPort] <<= 8;
                port[lastPort] |= (data[i++] ^ encodedPort) & 0xff;

                httpPort[lastPort] = (data[i++] ^ encodedPort) & 0xff;
                httpPort[lastPort] <<= 8;
                httpPort[lastPort] |= (data[i++] ^ encodedPort) & 0xff;

                lastPort++;
            }
        }


        if (lastPort > 0) {
            // each new entry is written back into data as: length byte, decimal digits, two-byte port
            int exactSize = 0;
            for (int k = 0; k < lastPort; k++) {
                if (!usedPorts.contains(port[k])) {
                    usedPorts.add(port[k]);
                    i = exactSize + 1;

                    int temp = port[k];
                    int temp2 = i;
                    int rev = 0;

                    while (temp != 0) {
                        data[temp2++] = (byte) ('0' + temp % 10);
                        temp /= 10;
                        ++rev;
                    }

                    // digits were written lowest first, so reverse them in place
                    for (int j = temp2 - 1; j > i; j--, i++) {
                        byte swap = data[j];
                        data[j] = data[i];
                        data[i] = swap;
                    }

                    data[temp2++] = (byte) ((httpPort[k] >> 8) & 0xff);
                    data[temp2++] = (byte) (httpPort[k] & 0xff);
                    rev += 2;
                    data[exactSize] = (byte) (rev);
                    exactSize = temp2;
                }


            }
            DialerUtils.writeFile(appContext, "DNS_STUN_IP.txt", data, 0, exactSize);
            buildServerList();
            connectState = 1;
            setState(2);
        }
        return 1;
    }


    public synchronized void releaseResources(boolean sendByeCancel) {
        try {
            dialerService.updateStatus("");
            if (!sendByeCancel) {
                if (callState != null && callState != CallState.READY && callState != CallState.INITIATING) {
                    hangUp();
                }
            }

            if (receiveThread != null) {
                receiveThread.shutdown();
                receiveThread = null;
            }

            if (!sendByeCancel && loginPending) {
                sendImClosed();
                expires = 0;
                register(0);
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialerService.setRegistered(false);
                loginPending = false;

            }
            if (running) {
                running = false;
                if (rtpSocket != null) {
                    rtpSocket.close();
                    rtpSocket = null;
                }

                if (mediaStream != null) {
                    mediaStream.stop();
                    mediaStream = null;
                }
                if (audioPlayer != null) {
                    audioPlayer.stop();
                    audioPlayer = null;
                }

                if (listenerThreads != null) {
                    for (Thread t : listenerThreads) {
                        if (t != null) {
                            t.interrupt();
                        }
                    }
                }

                if (loginThreads != null && loginThreads.length == 2) {
                    if (loginThreads[0] != null) {
                        loginThreads[0].interrupt();
                    }
                    if (loginThreads[1] != null) {
                        loginThreads[1].interrupt();
                    }
                }

                if (keepAliveThread != null) {
                    keepAliveThread.close();
                }

                if (socket != null) {
                    socket.close();
                    socket = null;
                }

                if (tcpSocket != null && tcpSocket.isConnected()) {
                    try {
                        tcpSocket.close();
                        tcpSocket = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (this.socialThread != null) {
                    socialThread.interrupt();
                }

                if (retransmissionThread != null) {
                    retransmissionThread.stop();
                }
            }

            if (this.messageSender != null) {
                this.messageSender.stop();
            }
            if (this.registrationThread != null) {
                this.registrationThread.stop();
            }
            getStunInfo().reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleGroupMessage2(Message message) {
        ArrayList<String> newAdds = new ArrayList<>();
        String[] tmpArray = message.getGroupMembers().split(";");
        for (String tmp : tmpArray) if (!newAdds.contains(tmp)) newAdds.add(tmp);

        ArrayList<String> oldAdds = new ArrayList<>();
        String[] tmpArray3 = this.groupStore.getGroupMembers(message.getGroupId());
        if (tmpArray3 != null) {
            int length3 = tmpArray3.length;
            for (int i3 = 0; i3 < length3; i3++) {
                oldAdds.add(tmpArray3[i3]);
            }
        }
        if (!this.groupStore.groupExists(message.getGroupId())) {
            this.groupStore.insertGroup(message.getGroupId(), message.getGroupName(), message.getGroupMembers(), 0);
            queryGroup(message.getGroupId());
        }
        if (newAdds.contains(getUserName()) && this.groupStore.getGroupState(message.getGroupId()) == 1) {
            String name22 = ContactUtil.getContactName(dialerService, message.getFromUser());
            if (name22 == null) {
                name22 = message.getFromUser();
            }
            String tagLine = dialerService.getMessageText(16);
            String tagLine2 = String.format(tagLine, name22);
            if (message.getFromUser().equals(getUserName())) {
                tagLine2 = dialerService.getMessageText(17);
            }
            this.groupStore.setGroupState(message.getGroupId(), 0);
            this.groupStore.addGroupNotice(message.getCallID(), message.getGroupId(), tagLine2);
        } else {
            boolean needUpdate = oldAdds.removeAll(newAdds);
            Log.d("removed", "Length: " + newAdds.size() + "Existing: " + oldAdds.size());
            if (needUpdate) {
                String name = ContactUtil.getContactName(dialerService, message.getFromUser());
                if (name == null) {
                    name = message.getFromUser();
                }

                this.groupStore.updateGroupMembers(message.getGroupId(), DialerUtils.join(";", (String[]) oldAdds.toArray(new String[oldAdds.size()])));
                dialerService.refreshGroup(message.getGroupId());
                if (newAdds.size() != 1 || !((String) newAdds.get(0)).equals(message.getFromUser())) {
                    if (message.getFromUser().equals(getUserName())) {
                        this.groupStore.addGroupNotice(message.getCallID(), message.getGroupId(), String.format(dialerService.getMessageText(19), new Object[]{DialerUtils.joinDisplayNames(this.dialerService, ", ", (String[]) newAdds.toArray(new String[newAdds.size()]))}));
                    } else {
                        String added = DialerUtils.joinDisplayNames(this.dialerService, ", ", (String[]) newAdds.toArray(new String[newAdds.size()]));
                        this.groupStore.addGroupNotice(message.getCallID(), message.getGroupId(), String.format(dialerService.getMessageText(20), new Object[]{name, added}));
                        this.dialerService.showNotification(message.getFromUser(), String.format(dialerService.getMessageText(26), name, added, GroupStore.getInstance(dialerService).getGroupName(message.getGroupId())));
                    }
                } else {
                    this.groupStore.addGroupNotice(message.getCallID(), message.getGroupId(), String.format(dialerService.getMessageText(18), new Object[]{name}));
                    this.dialerService.showNotification(message.getFromUser(), String.format(dialerService.getMessageText(25), new Object[]{name, GroupStore.getInstance(dialerService).getGroupName(message.getGroupId())}));
                }
            }
        }
    }




}
