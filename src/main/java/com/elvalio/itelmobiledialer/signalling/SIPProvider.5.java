package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.builder.InviteMessageBuilder;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.DialerUtils;
import com.elvalio.itelmobiledialer.util.VersionInfo;
import core.dialer.api.call.CallRecord;
import core.dialer.api.tls.TlsSocket;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SIPProvider
        implements Runnable
{
    private static ByteArray authUser;
    public static CallState callState;
    public static int receivedRtpLength;
    public static int sentRtpLength;
    public static boolean tlsFallback = false;
    public static volatile boolean loginPending = false;
    public static ByteArray sharedBuffer = new ByteArray();
    private int lastInviteCount;
    private volatile TlsSocket tlsSocket;
    public int contactPort;
    public int audioPort;
    public int rtpPort;
    private CallRecord callInfo;
    private boolean inviteSent;
    private int inviteCount;
    private InCallRetransmissionThread retransmissionThread;
    private ByteArray userName;
    private ByteArray password;
    private ByteArray displayName;
    public volatile InetSocketAddress serverAddress;
    public volatile InetSocketAddress secondaryServerAddress;
    public volatile InetSocketAddress balanceAddress;
    public volatile InetSocketAddress proxyAddress;
    public volatile InetSocketAddress rateServerAddress;
    private volatile InetSocketAddress[] dnsServers;
    public int portOffset;
    private int registerCount;
    private ReceiveThread receiveThread;
    private volatile DatagramSocket socket;
    private int callIdSeed;
    private volatile Socket tcpSocket;
    private boolean running2;
    private ByteArray localTag;
    private ByteArray remoteTag;
    private ByteArray callNumber;
    private ByteArray callId;
    private ByteArray fromTag;
    private boolean multiRing;
    private ByteArray authInfo;
    private int authCount;
    private boolean isIvrCall;
    private String callerId;
    ByteArray inputBuffer;
    ByteArray dtmfBuffer;
    private long lastSentTime;
    private long firstSentTime;
    private boolean hasSent;
    private ByteArray messageBuffer;
    private DialerService dialerService;
    private ByteArray imei;

    class LoginThread extends Thread {
        String username;
        String password;

        public LoginThread(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        public void run() {
            int attempts = 0;

            while (true) {
                SIPProvider provider = SIPProvider.this;
                boolean done = provider.loginDone;
                // stop once logged in or after 10 attempts
                if (done || attempts >= 10) {
                    if (!done) {
                        provider.loginError(provider.userName.toString(), SIPProvider.this.password.toString(), false);
                    }
                    return;
                }
                attempts++;

                try {
                    Log.i("DialerService", "Sipprovider in Login runnable");
                    SIPProvider.loginPending = false;
                    SIPProvider.this.userName = new ByteArray(this.username);
                    SIPProvider.this.password = new ByteArray(this.password);
                    SIPProvider.this.register(0);
                    Thread.sleep(3000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    class TlsRequestThread extends Thread {
        TlsSocket tlsClient;
        ByteArray payload;
        InetSocketAddress target;
        int messageType;

        public TlsRequestThread(
                InetSocketAddress targetAddy,
                ByteArray payloadData,
                int type
        ) {
            this.payload = payloadData;
            this.target = targetAddy;
            this.messageType = type;
            start();
        }

        @Override
        public void run() {
            try {
                (tlsClient = new TlsSocket()).connect(target, 10000);
                tlsClient.write(payload.arr, payload.offset, payload.length);
                ByteArray responseData = new ByteArray(2000);
                int bytesRead = tlsClient.read(responseData.arr);
                SIPProvider.this.processTlsResponse(responseData.arr, bytesRead, messageType, "TLS: " + tlsClient.getSessionInfo());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class BalanceTlsThread extends Thread {
        TlsSocket tlsClient;
        ByteArray balanceBuffer;

        public BalanceTlsThread(ByteArray content) {
            (balanceBuffer = new ByteArray(2000)).copy(content);
            start();
        }

        @Override
        public void run() {
            try {
                (tlsClient = new TlsSocket()).connect(SIPProvider.this.balanceAddress, 10000);
                tlsClient.write(balanceBuffer.arr, balanceBuffer.offset, balanceBuffer.length);
                Log.i("SIPProvider", "Balance Packet sent using TLS length " + balanceBuffer.length);
                ByteArray responseBuffer = new ByteArray(2000);
                responseBuffer.length = tlsClient.read(responseBuffer.arr);
                SIPProvider.this.handleReceivedPacket(responseBuffer, SIPProvider.this.balanceAddress);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isSipThreadAlive() {
        Thread thread = this.receiveThread;
        return thread != null && thread.isAlive();
    }

    private void sendRegister2(int expires) {
        ByteArray buffer = new ByteArray(2000);
        buffer.append("REG2U=").append(userName).append("\r\n");
        if (!loginPending || this.portOffset > 1) {
            buffer.append("C=").append(displayName).append("\r\nP=").append(password).append("\r\nO=")
                    .append(authUser).append("\r\n").append("ANDROID\r\n");
            if (!imei.isEmpty()) {
                buffer.append("IMEI=").append(imei).append("\r\n");
            }
            buffer.append("V=").append(getVersion()).append("\r\n");

            if (!getVersion().equals(VersionInfo.version)) {
                buffer.append("S=").append(VersionInfo.version).append("\r\n");
            }

            if (getStunInfo().IM) {
                String pushToken = this.dialerService.getPushToken();
                if (pushToken.length() != 0) {
                    buffer.append("PID=FT;ANDRD;");
                    buffer.append(pushToken).append("\r\n");
                }
            }
        }

        if (getStunInfo().enableSocialBypass == 1) {
            buffer.append("SOCIAL\r\n");
        }

        if (!loginPending || this.portOffset > 1) {
            buffer.append("CS=").append(DialerUtils.getClientSignature(this.dialerService)).append("\r\n");
        }

        if (expires == 0) {
            buffer.append("EXP=0\r\n");
        }

        sendToServer(this.socket, buffer);
    }

    public int sendInvite(ByteArray number) {
        receivedRtpLength = 0;
        sentRtpLength = 0;
        if (number.isEmpty()) {
            return -3;
        }
        Log.i("SIPProvider", "morgan here");
        authInfo.reset();
        authCount = 0;
        inviteCount++;
        callIdSeed++;
        localTag.reset();
        remoteTag.reset();
        callId.reset();
        inviteSent = true;
        if (getStunInfo().byteSaver > 2) {
            try {
                Log.w("SIPProvider", "sendInviteMessageShort()");
                if (number != getStunInfo().IVR_EXTENSION) {
                    callNumber.copy(number);
                }
                String callee = number.toString();
                InviteMessageBuilder builder = new InviteMessageBuilder();
                builder.setLocalIp(getLocalIp());
                builder.setCallee(callee);
                builder.setPassword(password.toString());
                if (callId.isEmpty()) {
                    callId.reset();
                    callId.append(callIdSeed + getLocalIp() + System.currentTimeMillis());
                }
                builder.setCallId(callId.toString());
                fromTag.copy("111".getBytes());
                generateTag(fromTag);
                builder.setTag(fromTag.toString());
                builder.setCallerId(callerId);
                builder.setPayloadType(18);
                builder.setAudioSetting(getStunInfo().audioSetting);
                builder.setPacketTime(getStunInfo().OUTGOING_FRAME_PER_PACKET * 10);
                if (getStunInfo().allowIMEISend && !imei.isEmpty()) {
                    builder.setImei(imei.toString());
                }
                if (getStunInfo().useTCPforRTP) {
                    builder.setUseTcpForRtp(true);
                }
                if (getStunInfo().randomOutgoingPacket) {
                    builder.setRandomOutgoingPacket(true);
                }
                if (getStunInfo().duplicateOutgoingPacket != 0) {
                    builder.setDuplicateOutgoingPacket(true);
                }
                if (getStunInfo().useXorRTP != 0) {
                    builder.setUseXorRtp(true);
                }
                if (getStunInfo().useOneByteSequence != 0) {
                    builder.setUseOneByteSequence(true);
                }
                if (getStunInfo().sendDummyBigFrame != 0) {
                    builder.setDummyBigFrame(getStunInfo().sendDummyBigFrame);
                }
                if (getStunInfo().getRtpHeaderLength() > 0) {
                    builder.setRtpHeaderLength(getStunInfo().getRtpHeaderLength());
                }
                if (getStunInfo().enableSocialBypass == 1) {
                    builder.setSocialBypass(true);
                }
                ByteArray inviteMessage = builder.build();
                if (getStunInfo().useTLSforSignaling && !tlsFallback) {
                    sendPacket(this.socket, inviteMessage, this.serverAddress);
                } else {
                    retransmissionThread.sendMessage(inviteMessage, InCallRetransmissionThread.State.INVITE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            sendInviteMessage(number);
        }
        if (callInfo == null) {
            callInfo = new CallRecord();
        }
        callInfo.callee = number.toString();
        callInfo.startTime = System.currentTimeMillis();
        callInfo.duration = 0;
        lastInviteCount = inviteCount;
        callState = CallState.INVITE;
        if (number.toString().equals(getStunInfo().IVR_EXTENSION.toString())) {
            isIvrCall = true;
        } else {
            isIvrCall = false;
        }
        dialerService.setLastCallStatus("");
        return 1;
    }

    public void stopReceiveThread() {
        ReceiveThread thread = this.receiveThread;
        if (thread != null) {
            thread.shutdown();
        }
    }

    private void sendPacket(DatagramSocket socket, ByteArray data, InetSocketAddress address) {
        try {
            Log.i("SIPProvider", "Sending SIP Message to " + address + " from " + socket.getLocalSocketAddress());
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.currentTimeMillis();
        if (address != null) {
            int packetLength = data.getLength();
            if (getStunInfo().getHeaderLength() + packetLength <= 2000
                    && !userName.isEmpty() && !password.isEmpty() && !getStunInfo().invalidSwitchIpAndPort()) {
                if ((address.equals(this.serverAddress) || address.equals(this.rateServerAddress))
                        && getStunInfo().byteSaver > 0) {
                    data.append("OP=").append(dialerService.getOperatorInfo()).append("\n");
                }

                try {
                    if (getStunInfo().advancedEncodingLevel == 0) {
                        if (getStunInfo().useXorEncoding) {
                            if (getStunInfo().getHeaderLength() > 0) {
                                // random header, payload XORed with it, then random padding
                                data.prepend(createRandomHeader());

                                int dataLength = data.length;
                                byte[] arr = data.arr;
                                int offset = data.offset;

                                for (int i = getStunInfo().getHeaderLength(); i < getStunInfo().getHeaderLength() + dataLength; i++) {
                                    arr[offset + i] ^= arr[(i % getStunInfo().getHeaderLength()) + offset];
                                }

                                int paddedLength = DialerUtils.randomInt() % 100 + dataLength;
                                if (paddedLength < 2000) {
                                    for (; dataLength < paddedLength; dataLength++) {
                                        arr[dataLength + offset] = (byte) (DialerUtils.randomInt() & 0xff);
                                    }
                                    data.length = paddedLength;
                                }
                            }
                        } else {
                            if (getStunInfo().getHeaderLength() > 0) {
                                xorWithKeys(data);

                                data.prepend(getStunInfo().HEADER);
                                data.append(getStunInfo().FOOTER);

                                int padding = DialerUtils.randomInt() % 100;
                                int dataLength = data.length;
                                byte[] arr = data.arr;
                                int offset = data.offset;
                                int paddedLength = padding + dataLength;
                                if (paddedLength < 2000) {
                                    for (; dataLength < paddedLength; dataLength++) {
                                        arr[dataLength + offset] = (byte) (DialerUtils.randomInt() & 0xff);
                                    }
                                    data.length = paddedLength;
                                }
                            }
                        }
                    } else if (getStunInfo().advancedEncodingLevel == 1) {
                        if (getStunInfo().getHeaderLength() > 0) {
                            Log.w("SIPProvider", "Adding double encoding");

                            ByteArray header = createRandomHeader();
                            data.length = SignalEncoder.encode(data.arr, data.offset, data.length, getStunInfo().keys.getBytes(), header.arr, header.length);
                        }
                    } else if (getStunInfo().advancedEncodingLevel == 2) {
                        Log.w("SIPProvider", "Adding RANDOM_LENGTH_HEADER with double encoding");
                        data.length = SignalEncoder.encodeWithRandomHeader(data.arr, data.offset, data.length, getStunInfo().keys.getBytes());
                    }

                    if (getStunInfo().useTLSforSignaling && address.equals(this.serverAddress) && !tlsFallback) {
                        try {
                            tlsSocket.write(data.arr, data.offset, data.length);
                            this.lastSentTime = System.currentTimeMillis();
                            if (this.firstSentTime == 0L && !this.running2) {
                                this.firstSentTime = System.currentTimeMillis();
                            }
                            this.hasSent = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            try {
                                startTlsReceiver(false);
                                tlsSocket.write(data.arr, data.offset, data.length);
                                Log.i("SIPProvider", "Signalling Packet sent using TLS length " + data.length);
                                this.lastSentTime = System.currentTimeMillis();
                                if (this.firstSentTime == 0L && !this.running2) {
                                    this.firstSentTime = System.currentTimeMillis();
                                }
                                this.hasSent = true;
                            } catch (Exception retryError) {
                                // the retry failed as well; the packet is dropped
                            }
                        }
                    } else if (getStunInfo().useTCPforSignaling && tlsFallback && address.equals(this.serverAddress)) {
                        try {
                            // TCP frame: header bytes followed by a two byte length
                            ByteArray finalHeader = new ByteArray(getStunInfo().getHeaderLength() + 2);
                            byte[] tcpHeader;

                            if (getStunInfo().getHeaderLength() >= 183) {
                                tcpHeader = SIPProvider.buildHttpRequest();
                            } else {
                                tcpHeader = SIPProvider.buildHttpPrefix();
                            }

                            if (getStunInfo().getHeaderLength() > 0) {
                                System.arraycopy(tcpHeader, 0, finalHeader.arr, 0,
                                        tcpHeader.length > getStunInfo().getHeaderLength() ? getStunInfo().getHeaderLength() : tcpHeader.length);
                                for (int i = tcpHeader.length; i < getStunInfo().getHeaderLength(); i++) {
                                    finalHeader.arr[i] = (byte) (DialerUtils.randomInt() & 0xff);
                                }
                            }

                            finalHeader.arr[getStunInfo().getHeaderLength()] = (byte) ((data.length >> 8) & 0xff);
                            finalHeader.arr[getStunInfo().getHeaderLength() + 1] = (byte) (data.length & 0xff);
                            finalHeader.length = getStunInfo().getHeaderLength() + 2;

                            data.prepend(finalHeader);

                            this.tcpSocket.getOutputStream().write(data.arr, data.offset, data.length);
                            Log.i("SIPProvider", "Signalling Packet sent using TCP length " + data.length);
                            lastSentTime = System.currentTimeMillis();
                            hasSent = true;

                        } catch (Exception e) {
                            e.printStackTrace();
                            try {
                                startTcpReceiver(false);
                                tcpSocket.getOutputStream().write(data.arr, data.offset, data.length);
                                Log.i("SIPProvider", "Packet sent using TCP length " + data.length);
                                lastSentTime = System.currentTimeMillis();
                                hasSent = true;
                            } catch (Exception retryError) {
                                // the retry failed as well; the packet is dropped
                            }
                        }
                    } else if (getStunInfo().useTLSforSignaling && !tlsFallback && balanceAddress != null && address.equals(balanceAddress)) {
                        try {
                            new BalanceTlsThread(data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (getStunInfo().useTCPforSignaling && tlsFallback && balanceAddress != null && address.equals(balanceAddress)) {
                        try {
                            new BalanceTcpThread(data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        DatagramPacket packet = new DatagramPacket(data.arr, data.offset, data.length);
                        Log.i("SIPProvider", "server address " + address.getPort());
                        packet.setSocketAddress(address);
                        if (socket != null) {
                            try {
                                socket.send(packet);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    data.reset();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void sendTextMessage(String recipient, String text) {
        if (recipient != null && recipient.length() != 0) {
            messageBuffer.reset();
            new MessageSendThread(recipient, text).start();
        }
    }

    private void decodeMessage(ByteArray data) {
        if (getStunInfo().advancedEncodingLevel == 0) {
            if (getStunInfo().useXorEncoding) {
                // undo the XOR with the header, then drop the header
                for (int i = getStunInfo().getHeaderLength(); i < data.length; i++) {
                    byte[] arr = data.arr;
                    arr[i] ^= arr[i % getStunInfo().getHeaderLength()];
                }
                int index = getStunInfo().getHeaderLength();
                int dataLength;
                while (true) {
                    dataLength = data.length;
                    if (index >= dataLength) {
                        break;
                    }
                    data.arr[index - getStunInfo().getHeaderLength()] = data.arr[index];
                    index++;
                }
                data.length = dataLength - getStunInfo().getHeaderLength();
                return;
            }
            if (getStunInfo().getFooterLength() > 0) {
                data.length -= getStunInfo().getFooterLength();
            }
            data.forward(getStunInfo().getHeaderLength());
            if (getStunInfo().keys != null) {
                byte[] keyBytes = getStunInfo().keys.arr;
                int keyLength = getStunInfo().keys.length;
                for (int i = 0; i < data.length; i++) {
                    byte[] arr = data.arr;
                    int position = data.offset + i;
                    int value = (arr[position] & 0xff) - keyBytes[i % keyLength];
                    if (value >= 0) {
                        arr[position] = (byte) value;
                    } else {
                        value += 256;
                        arr[position] = (byte) value;
                    }
                }
            }
        } else if (getStunInfo().advancedEncodingLevel == 1) {
            data.length = SignalEncoder.decode(data.arr, data.offset, data.length,
                    getStunInfo().getHeaderLength(), getStunInfo().keys.getBytes());
        } else if (getStunInfo().advancedEncodingLevel == 2) {
            data.length = SignalEncoder.decodeWithRandomHeader(data.arr, data.offset, data.length,
                    getStunInfo().keys.getBytes());
        }
    }
}
