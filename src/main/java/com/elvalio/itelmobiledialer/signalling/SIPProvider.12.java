package com.elvalio.itelmobiledialer.signalling;

import android.text.TextUtils;
import android.util.Log;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.SignalHelper;
import lib.dialer.core.sms.GroupStore;
import lib.dialer.core.sms.SmsRecord;
import lib.dialer.core.net.TlsSocket;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

public class SIPProvider implements Runnable{

    private static final String TAG = "SIPProvider";

    public static boolean debugMode;
    public static volatile boolean loginPending = false;
    public static ByteArray sharedBuffer = new ByteArray();
    public static boolean extraAttrA;
    public static boolean skipPhoneAttr;
    public static boolean extraAttrB;
    public int callIdSeed;
    private volatile int connectState;
    public volatile InetSocketAddress serverAddress;
    public volatile InetSocketAddress serverAddress2;
    public volatile InetSocketAddress balanceAddress;
    public volatile InetSocketAddress proxyAddress;
    public volatile InetSocketAddress rateServerAddress;
    private volatile InetSocketAddress[] dnsServers;
    private int state;
    private SignalReceiver receiveThread;
    private int dnsServerCount;
    private volatile DatagramSocket socket;
    private volatile Socket tcpSocket;
    private SmsRecord encoder;
    private boolean running2;
    private volatile ArrayList<AddressEntry> addressStates;
    private ByteArray requestBuffer;
    private ByteArray responseBuffer;
    private final Object lock = new Object();
    ByteArray messageBuffer;
    int tcpAttempts;
    ReceiverThread[] loginThreads;
    private ByteArray commandBuffer2;
    private volatile int pendingSmsCount;
    private ByteArray authKey;
    private ByteArray encryptedPassword;
    private ByteArray digestBuffer;
    private ByteArray sipUserName;
    private boolean signupDone;
    private DialerService dialerService;
    private ByteArray deviceId;
    GroupStore smsService;

    // Retries the login every 3 seconds until it succeeds or 10 attempts have been made.
    class LoginThread extends Thread {
        String loginUser;
        String loginPassword;

        public LoginThread(String user, String pass) {
            loginUser = user;
            loginPassword = pass;
        }

        @Override
        public void run() {
            int attempts = 0;
            while (true) {
                if (loginDone || attempts >= 10) {
                    if (!loginDone) {
                        onLoginResult(userName.toString(), password.toString(), false);
                    }
                    return;
                }
                attempts++;
                try {
                    Log.i("DialerService", "Sipprovider in Login runnable");
                    loginPending = false;
                    SIPProvider.this.userName = new ByteArray(loginUser);
                    SIPProvider.this.password = new ByteArray(loginPassword);
                    register(0);
                    Thread.sleep(3000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void completeSignUp(ByteArray digestBuffer, ByteArray authKey, ByteArray encryptedPassword,
                                ByteArray sipUserName) {

        byte[] phoneNumber = digestBuffer.isEmpty() ? dialerService.getPhoneNumber().getBytes() : digestBuffer.arr;

        for (int i = 0; i < encryptedPassword.length; i++) {
            encryptedPassword.arr[i] &= 0xFF;
            encryptedPassword.arr[i] ^= authKey.arr[i % authKey.length];
        }

        for (int i = 0; i < encryptedPassword.length; i++) {
            encryptedPassword.arr[i] &= 0xFF;
            encryptedPassword.arr[i] ^= phoneNumber[i % phoneNumber.length];
        }
        String sipUser = sipUserName.toString();
        String phone = digestBuffer.toString();

        if (TextUtils.isEmpty(sipUser) && TextUtils.isEmpty(phone))
        {
            sipUser = dialerService.getPhoneNumber();
            phone = dialerService.getPhoneNumber();
        }
        else if ( TextUtils.isEmpty(sipUser) && !TextUtils.isEmpty(phone) ) {
            sipUser = phone;
        }
        else if ( !TextUtils.isEmpty(sipUser) && TextUtils.isEmpty(phone) ) {
            phone = sipUser;
        }
        dialerService.saveCredentials(sipUser, phone, encryptedPassword.toString());
    }

    public void handlePacket(ByteArray data, InetSocketAddress source) {
        ByteArray bodyClone = new ByteArray(data);
        Log.w("SIPProvider runL", "Got response from SERVER: " + source.toString());
        if (source.equals(proxyAddress)) {
            processAutoSignUp(bodyClone);
        } else {

            int i = 0;

            while (i < addressStates.size()) {
                AddressEntry addressState = addressStates.get(i);
                if (source.getAddress().getHostAddress()
                        .equals(addressState.address.getAddress().getHostAddress())) {
                    Log.i("SIPProvider", "Going to process stun response from: " + source.getAddress().
                            getHostAddress() + " to port: " + socket.getLocalPort());
                    processStunResponse(bodyClone.arr, bodyClone.length, connectState);
                    addressState.errorCount++;
                    addressState.lastSeen = System.currentTimeMillis();
                    return;
                }
                i++;
            }

            for (i = 0; i < dnsServerCount; i++) {
                if (source.equals(dnsServers[i])) {
                    parseStunResponse(bodyClone.arr);
                    return;
                }
            }
            if (getStunInfo().getHeaderLength() > 0) {
                decodeMessage(bodyClone);
            }

            String itelStringValue;

            if (source.equals(serverAddress2)) {
                if (!bodyClone.equals(commandBuffer2)) {
                    if (pendingSmsCount != 0) {
                        commandBuffer2.copy(bodyClone);
                        pendingSmsCount--;
                        String statusString;
                        itelStringValue = statusString = "";
                        if (bodyClone.length >= 2) {
                            int smsStatus = (bodyClone.charAt(0) & 0xFF) << 8
                                    | bodyClone.charAt(1) & 0xFF;
                            i = 2;
                            while (i < bodyClone.length) {
                                if (i + 4 > bodyClone.length) {
                                    break;
                                }
                                int smsField = (bodyClone.charAt(i++) & 0xFF) << 8
                                        | bodyClone.charAt(i++) & 0xFF;
                                int smsFieldSize = (bodyClone.charAt(i++) & 0xFF) << 8
                                        | bodyClone.charAt(i++) & 0xFF;
                                if (smsFieldSize > bodyClone.length - i) {
                                    break;
                                }
                                String smsValue = new String(bodyClone.arr, bodyClone.offset
                                        + i, smsFieldSize);
                                i += smsFieldSize;

                                if (smsField == 258) {
                                    itelStringValue = smsValue;
                                }

                            }

                            if (smsStatus == 0x0401) {
                                encoder.status = 0;
                                encoder.number = itelStringValue;
                                smsService.update(encoder);
                                statusString = "SMS Successfully sent";
                            } else if (smsStatus == 0x0402) {
                                encoder.status = 1;
                                encoder.number = itelStringValue;
                                smsService.update(encoder);
                                statusString = "SMS Could not be sent";
                            }

                            if (itelStringValue.length() > 0) {
                                statusString = statusString + " to " + itelStringValue;
                            }

                            dialerService.showSmsStatus(statusString);
                        }
                    }
                }
            } else if (source.equals(balanceAddress)) {
                int length = bodyClone.length;
                if (length <= 49) {
                    if (length != 0) {
                        dialerService.updateBalance(bodyClone.toString());
                    }
                }
            } else if (!((SIPProvider.getStunInfo().useTCPforSignaling && tcpSocket != null)
                    || !(source.getAddress().getHostAddress().equals(serverAddress.getAddress()
                    .getHostAddress()))
                    || !(source.getPort() >= SIPProvider.getStunInfo().SWITCH_PORT)
                    || !(source.getPort() <= SIPProvider.getStunInfo().SWITCH_PORT + 100))) {
                processSipMessage(bodyClone);
            } else if (!(SIPProvider.getStunInfo().useTCPforSignaling && tcpSocket != null)) {
                processSipMessage(bodyClone);
            }
            if (source.equals(rateServerAddress) && bodyClone.iTelStrstr("INFO") > 0) {
                handleCommandLine(bodyClone);
            }
        }
    }

    class TlsRequestThread extends Thread {

        TlsSocket tlsClient;
        ByteArray payload;
        InetSocketAddress target;
        int messageType;

        public TlsRequestThread(InetSocketAddress targetAddr, ByteArray data, int type) {
            payload = data;
            target = targetAddr;
            messageType = type;
            start();
        }

        @Override
        public void run() {
            try {
                tlsClient = new TlsSocket();
                tlsClient.connect(target, 10000);
                tlsClient.write(payload.arr, payload.offset, payload.length);
                ByteArray received = new ByteArray(2000);
                int receivedLen = tlsClient.read(received.arr);
                relayTlsPacket(received.arr, receivedLen, messageType, "TLS: " + tlsClient.describe());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    private void processAutoSignUp(ByteArray body) {
        byte[] buffer = body.arr;
        int bufferLen = body.length;

        Log.d(TAG, "processAutoSignUp: " + bufferLen + " bytes");

        if (bufferLen < 4)
            return;
        int message = (buffer[0] & 0xFF) << 8 | buffer[1] & 0xFF;
        int msgLength = (buffer[2] & 0xFF) << 8 | buffer[3] & 0xFF;

        // message format: <message type> <message length> <attribute block>
        // attrib block: <attrib type> <attrib length> <attrib value>
        if (message == 4) {
            if (msgLength > 0) {
                Log.d(TAG, "processAutoSignUp: got Message SIGN_UP_STATUS");
                ByteArray errorDescription = new ByteArray(500);
                ByteArray welcomeMessage = new ByteArray(500);
                ByteArray notificationUserName = new ByteArray(500);
                int status = 0;
                int i = 4;

                while (i < msgLength) {

                    if (i + 4 > bufferLen)
                        break;
                    int attribType = (buffer[i++] & 0xFF) << 8 | buffer[i++] & 0xFF;
                    int attribLength = (buffer[i++] & 0xFF) << 8 | buffer[i++] & 0xFF;
                    if (i + Math.max(attribLength, 2) > bufferLen)
                        break;
                    Log.d(TAG,"processAutoSignUp: Attribute Type: "+attribType +" Attribute Length: "+attribLength);
                    if (attribType == 3 && attribLength > 0) {
                        status = (buffer[i++] & 0xFF) << 8 | buffer[i++] & 0xFF;
                        Log.d(TAG, "processAutoSignUp: got STATUS: " + status);
                    } else if (attribType == 150 && attribLength > 0) {
                        welcomeMessage.append(buffer, i, attribLength);
                        i += attribLength;
                        Log.d(TAG, "processAutoSignUp: got WELCOME_MESSAGE: " + welcomeMessage);
                    } else if (attribType == 154 && attribLength > 0) {
                        notificationUserName.append(buffer, i, attribLength);
                        i += attribLength;
                        Log.d(TAG, "processAutoSignUp: got NOTIFICATION_USER_NAME: " + notificationUserName);
                    } else if (attribType == 25 && attribLength > 0) {
                        errorDescription.append(buffer, i, attribLength);
                        i += attribLength;
                        Log.d(TAG, "processAutoSignUp: got ERROR_DESCRIPTION: " + errorDescription);

                    } else if (attribType == 151 && attribLength > 0) {
                        int imEnable = (buffer[i++] & 0xFF) << 8 | buffer[i++] & 0xFF;
                        Log.d(TAG, "processAutoSignUp: got IM_ENABLE: " + imEnable);

                    } else if (attribType == 152 && attribLength > 0) {
                        int fileTransferEnable = (buffer[i++] & 0xFF) << 8 | buffer[i++] & 0xFF;
                        Log.d(TAG, "processAutoSignUp: got FILE_TRANSFER_ENABLE: " + fileTransferEnable);

                    } else if (attribType == 5 && attribLength > 0) {
                        authKey.reset();
                        authKey.append(buffer, i, attribLength);
                        i += attribLength;
                        Log.d(TAG, "processAutoSignUp: got PASSWORD_NONCE");
                    } else if (attribType == 1 && attribLength > 0) {
                        digestBuffer.reset();
                        digestBuffer.append(buffer, i, attribLength);
                        i += attribLength;
                        Log.d(TAG, "processAutoSignUp: got PHONE_NUMBER: " + digestBuffer);
                    } else if (attribType == 15 && attribLength > 0) {
                        sipUserName.reset();
                        sipUserName.append(buffer, i, attribLength);
                        i += attribLength;
                        Log.d(TAG, "processAutoSignUp: got SIP_USER_NAME: " + sipUserName);

                    }
                    else if (attribType == 8 && attribLength > 0) {
                        encryptedPassword.reset();
                        encryptedPassword.append(buffer, i, attribLength);
                        i += attribLength;
                        Log.d(TAG, "processAutoSignUp: got ENCRYPTED_PASSWORD");
                    }
                    else {
                        i += attribLength;
                    }

                }
                if (!signupDone) {
                    if (status == 1) {

                        signupDone = true;
                        if (!encryptedPassword.isEmpty())
                            completeSignUp(digestBuffer, authKey, encryptedPassword, sipUserName);

                       dialerService.onSignUpSuccess();

                        resetSession();
                    } else if (!errorDescription.isEmpty()) {
                        signupDone = false;
                        dialerService.showSignUpError(errorDescription.toString());
                    } else {
                        signupDone = false;
                        dialerService.onSignUpFailed();
                    }
                }
                digestBuffer.reset();
                sipUserName.reset();
                encryptedPassword.reset();
            }
        } else if (message == 5) {
            ByteArray errorDescription = new ByteArray(500);
            int i = 4;
            while (i < msgLength) {
                if (i + 4 > bufferLen)
                    break;
                int attribType = (buffer[i++] & 0xFF) << 8 | buffer[i++] & 0xFF;
                int attribLength = (buffer[i++] & 0xFF) << 8 | buffer[i++] & 0xFF;
                if (i + Math.max(attribLength, 2) > bufferLen)
                    break;
                if (attribType == 3 && attribLength > 0) {
                    int status = (buffer[i++] & 0xFF) << 8 | buffer[i++] & 0xFF;
                    Log.d(TAG, "processAutoSignUp: got STATUS: " + status);
                } else if (attribType == 5 && attribLength > 0) {
                    Log.d(TAG, "processAutoSignUp: got PASSWORD_NONCE");
                    dialerService.onPasswordNonceReceived();
                    authKey.reset();
                    authKey.append(buffer, i, attribLength);
                    i += attribLength;
                } else if (attribType == 8 && attribLength > 0) {
                    Log.d(TAG, "processAutoSignUp: got ENCRYPTED_PASSWORD");
                    encryptedPassword.reset();
                    encryptedPassword.append(buffer, i, attribLength);
                    i += attribLength;
                } else if (attribType == 1 && attribLength > 0) {
                    Log.d(TAG, "processAutoSignUp: got PHONE_NUMBER");
                    digestBuffer.reset();
                    digestBuffer.append(buffer, i, attribLength);
                    i += attribLength;
                } else if (attribType == 15 && attribLength > 0) {
                    sipUserName.reset();
                    sipUserName.append(buffer, i, attribLength);
                    i += attribLength;
                    Log.d(TAG, "processAutoSignUp: got SIP_USER_NAME: " + sipUserName);

                } else if (attribType == 25 && attribLength > 0) {
                    errorDescription.reset();
                    errorDescription.append(buffer, i, attribLength);
                    i += attribLength;
                    Log.d(TAG, "processAutoSignUp: got ERROR_DESCRIPTION: " + errorDescription);
                } else {
                    i += attribLength;
                }
            }
            if (!errorDescription.isEmpty()) {
                dialerService.showSignUpError(errorDescription.toString());
            }
            if (!encryptedPassword.isEmpty()) {
                completeSignUp(digestBuffer, authKey, encryptedPassword, sipUserName);
               dialerService.onSignUpSuccess();
                resetSession();
            }
            digestBuffer.reset();
            sipUserName.reset();
            encryptedPassword.reset();
        } else if (message == 50) {
            ByteArray errorDescription = new ByteArray(500);
            int status = 1;
            authKey.reset();
            int i = 4;
            while (i < msgLength) {
                if (i + 4 > bufferLen)
                    break;
                int attribType = (buffer[i++] & 0xFF) << 8 | buffer[i++] & 0xFF;
                int attribLength = (buffer[i++] & 0xFF) << 8 | buffer[i++] & 0xFF;
                if (i + Math.max(attribLength, 2) > bufferLen)
                    break;
                if (attribType == 3 && attribLength > 0) {
                    status = (buffer[i++] & 0xFF) << 8 | buffer[i++] & 0xFF;
                    Log.d(TAG, "processAutoSignUp: got STATUS: " + status);
                    continue;
                }
                if (attribType == 5 && attribLength > 0) {
                    authKey.reset();
                    authKey.append(buffer, i, attribLength);
                    Log.d(TAG, "processAutoSignUp: got PASSWORD_NONCE");
                }
                i += attribLength;
            }
            if (!authKey.isEmpty() && status != 1) {
                sendSignupPacket(103, dialerService.getVerificationNumber());
            }
        } else if (message == 6) {
            Log.d(TAG, "processAutoSignUp: got ACK_MESSAGE_TYPE_PASSWORD_BY_CALL");
        }
    }

    public void resetSession() {
        loginPending = false;
        debugMode = false;
        loadSettings();

        synchronized (lock) {
            SignalHelper.reset();
            lock.notify();
        }
        if (receiveThread != null) {
            receiveThread.shutdown();
            receiveThread.setState(0);
        }
    }

    private int buildSignUpPacket(byte buf[]) {
        byte[] imei = dialerService.getImei().getBytes();
        byte[] phone = dialerService.getPhoneNumber().getBytes();
        Log.d("Signup","buildPacketForSignUp");
        int m = 0;

        buf[m++] = 0;
        buf[m++] = 1;
        m += 2;

        if (getStunInfo().signupNumbers.size() > 0) {
            skipPhoneAttr = true;
            extraAttrA = true;
        }

        if (!skipPhoneAttr) {
            buf[m++] = 0;
            buf[m++] = 1;	// phone number
            buf[m++] = 0;
            buf[m++] = (byte) phone.length;
            int h = 0;
            while (h < phone.length) {
                buf[m++] = phone[h++];
            }
        }

        buf[m++] = 0;
        buf[m++] = 4;
        buf[m++] = 0;
        buf[m++] = (byte) (imei.length);
        int j = 0;
        while (j < imei.length) {
            buf[m++] = imei[j++];
        }

        if (extraAttrA || extraAttrB) {
            buf[m++] = 0;
            buf[m++] = 7;
            buf[m++] = 0;
            buf[m++] = 1;
            buf[m++] = 1;
        }

        buf[m++] = 0;
        buf[m++] = 11;
        buf[m++] = 0;	// att length (high)
        buf[m++] = 2;	// att length (low)
        buf[m++] = 56;
        buf[m++] = 0;

        buf[m++] = 0;
        buf[m++] = 9;
        buf[m++] = (byte) ((deviceId.length >> 8) & 0xff);
        buf[m++] = (byte) ((deviceId.length & 0xff));

        for (int i = 0; i < deviceId.length; i++) {
            buf[m++] = deviceId.getCharacterAt(i);
        }

        ByteArray version = new ByteArray(SIPProvider.getVersion());

        buf[m++] = -112;
        buf[m++] = 0x11;
        buf[m++] = (byte) ((version.length >> 8) & 0xff);
        buf[m++] = (byte) ((version.length & 0xff));

        for (int i = 0; i < version.length; i++) {
            buf[m++] = version.getCharacterAt(i);
        }

        int msgLength = m - 4;
        buf[2] = (byte) ((msgLength >> 8) & 0xff);
        buf[3] = (byte) (msgLength & 0xff);
        return m;
    }

    public void connectTcp(boolean isRegistration) {
        if (running2)
            return;
        tcpAttempts++;
        try
        {
            if (SIPProvider.getStunInfo().useXorEncoding) {
                serverAddress = new InetSocketAddress(serverAddress.getAddress(),
                        SIPProvider.getStunInfo().SWITCH_PORT + 22);
            } else
                serverAddress = new InetSocketAddress(serverAddress.getAddress(),
                        SIPProvider.getStunInfo().SWITCH_PORT + 1);
            tcpSocket = new Socket();
            tcpSocket.connect(serverAddress, 10000);
            if (!tcpSocket.getTcpNoDelay())
                tcpSocket.setTcpNoDelay(true);
            if (loginThreads == null) {
                loginThreads = new ReceiverThread[2];
            }
            if (loginThreads[tcpAttempts & 0x01] != null
                    && loginThreads[tcpAttempts & 0x01].isAlive())
                loginThreads[tcpAttempts & 0x01].setSocket(tcpSocket, isRegistration, "");
            else {
                loginThreads[tcpAttempts & 0x01] = new ReceiverThread("mainReceiverTCP_"
                        + (tcpAttempts & 0x01), tcpSocket);
                loginThreads[tcpAttempts & 0x01].start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendSignupPacket(int type, String number) {
        try {
            byte[] m = new byte[100];
            int packetLength = 0;
            if (type == 100) {
                signupDone = false;
                packetLength = buildSignUpPacket(m);
            } else if (type == 101) {
                packetLength = buildPasswordRecoveryRequestPacket(m, number);
            } else if (type == 102) {
                packetLength = buildVoiceCallPacket(m);
            } else if (type == 103) {
                packetLength = buildSignOutPacket(m, number);
            }

            if (proxyAddress != null) {
                DatagramPacket dp = new DatagramPacket(m, packetLength);
                dp.setSocketAddress(proxyAddress);
                socket.send(dp);
            }
        } catch (Exception e) {
            System.out.println("error to send signup packet:" + e);
        }
    }
}
