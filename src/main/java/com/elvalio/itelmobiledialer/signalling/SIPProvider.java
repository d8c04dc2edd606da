package com.elvalio.itelmobiledialer.signalling;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import app.dialer.core.data.CallRecord;
import app.dialer.core.data.GroupStore;
import app.dialer.core.data.SmsRecord;
import app.dialer.core.net.TlsSocket;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.media.AudioPlayer;
import com.elvalio.itelmobiledialer.media.MediaStream;
import com.elvalio.itelmobiledialer.newMessaging.ImMessageHandler;
import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.builder.InviteMessageBuilder;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteEncoder;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ContactUtil;
import com.elvalio.itelmobiledialer.util.DialerUtils;
import com.elvalio.itelmobiledialer.util.DigestUtil;
import com.elvalio.itelmobiledialer.util.NotificationHelper;
import com.elvalio.itelmobiledialer.util.SignalHelper;
import com.elvalio.itelmobiledialer.util.VersionInfo;
import com.elvalio.mobiledialer.blue_star_1591581498199_40888.R;
import common.dialer.core.config.ConstData;
import core.base.app.util.Numbers;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SIPProvider implements Runnable{


    class LoginThread extends Thread {
        String username;
        String password;


        public LoginThread(String uname, String pwd) {
            username = uname;
            password = pwd;
        }

        @Override
        public void run() {
            // Each pass counts as an attempt, even when it throws, so failure is reported after 10
            // passes, roughly 30 seconds of sleeps.
            int attempts = 0;

            // retry registration every 3 seconds until logged in or 10 attempts are used up
            while (!loginDone && attempts < 10) {
                if (loginThread != this) return; // a later Login took over with its own credentials
                attempts++;
                try {

                    Log.i("DialerService", "Sipprovider in Login runnable");
                    // onRegistered sets loginPending and loginDone back to true. loginDone ending
                    // the loop is the only way out before the attempt limit.
                    loginPending = false;
                    userName = new ByteArray(username);
                    SIPProvider.this.password = new ByteArray(password);
                    register(0);

                    Thread.sleep(3000);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The failure report carries the credentials from the last attempt.
            if (!loginDone) {
                onLoginResult(userName.toString(), SIPProvider.this.password.toString(), false);
            }
        }
    }


    /**
     * Port numbers outside 0..65535 make the InetSocketAddress constructor throw. Counters start
     * at zero, and the timestamps stay 0 until they are set elsewhere.
     */
    private class AddressEntry
    {
        long sentTime;
        long replyTime;
        InetSocketAddress address;
        int sendCount;
        int replyCount;

        public AddressEntry (String ip, int port)
        {
            address = new InetSocketAddress (ip, port);
            sendCount = 0;
            replyCount = 0;
        }
    }

    public enum DialerType
    {
        EXPRESS_GOLD,
        EXPRESS_PLATINUM,
        PLUS_GOLD,
        PLUS_PLATINUM,
        TEST,
    }

    private static StunInfo stunInfo;
    private static ByteArray operatorCode;
    public static CallState callState;
    public static volatile boolean canAcceptCalls;
	public static volatile DatagramSocket videoSocket;
    public static volatile Socket videoTcpSocket;
    public static volatile TlsSocket videoTlsSocket;
	public static volatile InetSocketAddress videoAddress;
    public static boolean presencePublished;
	public static int receivedRtpLength;
    public static int sentRtpLength;
    public static boolean balanceFound;
    public static String balanceText;
    public static String currencyText;
    public static String currencyCode;
    public static DialerType dialerType = DialerType.EXPRESS_PLATINUM;
    /**
     * Each row is nine bytes, the same length as the strings returned by buildHttpPrefix.
     */
    public static final byte[][] httpMethodPrefixes = {

            {71, 69, 84,32,47,99,100,101,99},   // GET

            {80, 79, 83, 84,32,47,101,100,99}    // POST
    };
    static Random random = new Random();
    public static boolean tlsFallback = false;
    public static volatile boolean loginPending = false;
    public static volatile boolean running = true;
    private static volatile int videoCodec = 264;
    public static ByteArray rateInfo = new ByteArray();
    public static ByteArray talkTimeInfo = new ByteArray();
    public static ByteArray packageInfo = new ByteArray();
    public static ByteArray pulseInfo = new ByteArray();
    public static List<InetSocketAddress> activeAddresses;
    public static List<InetSocketAddress> bypassAddresses;
    public static List<InetSocketAddress> pendingAddresses;
    public static boolean bypassActive;
    public static boolean bypassChecked;
    public static boolean bypassPending;

	private int cseq;
	private volatile TlsSocket tlsSocket;
    private int registerCseq;
	public volatile DatagramSocket rtpSocket;
	public volatile Socket signallingSocket;
	public int audioPort;
    public volatile TlsSocket signallingTlsSocket;
    public int callingPort;
    public MediaStream mediaStream;
	public int videoPort;
    public AudioPlayer audioPlayer;
    private Thread workerThread;
    private String imStatus = "available"; // published again on each REGISTER 200
    private CallRecord callInfo;
	private String imMessage = "";
	private boolean inviteSent;
    private volatile int connectState;
	private int callIdPrefix;
    public int dtmfPayloadType;
	private int lastInviteCseq;
    private int inviteCseq;
    private boolean loginThreadRunning;
	private int dnsServerCount;
	private int inviteStatusCode;
	private int dnsIndex;
    private int byeStatusCode;
	private SignallingThread subscriptionThread;
    private ImMessageHandler imHandler;
    volatile int keepAliveMode;
    long lastKeepAliveTime;
    private InCallRetransmissionThread retransmissionThread;
	private ByteArray userName;
	private ByteArray password;
	private ByteArray contactUri;
    public volatile InetSocketAddress serverAddress;
    public volatile boolean incomingPending;
    public volatile InetSocketAddress smsServerAddress;
    public volatile boolean playLocalRingback;
    public volatile InetSocketAddress proxyAddress;
    public volatile boolean outgoingPending;
    public volatile InetSocketAddress rateServerAddress;
    public volatile InetSocketAddress topUpServerAddress;
    public volatile InetSocketAddress balanceAddress;
	public volatile InetSocketAddress mediaAddress;
    private boolean connected;
    private boolean dnsResolved;
	private volatile InetSocketAddress[] dnsServers;
    private boolean byeChallenged;
    private int errorCount;
	private int publishStatusCode;
    public int registerAttempts;
	int expires;
    private int callIdSeed;
    private ReceiveThread receiveThread;
    private int imSequence;
    private int subscribeCallId;
    private volatile boolean socketSwitching;
	private ByteArray fromTag;
    boolean inviteChallenged;
	private int localPort;
	private volatile DatagramSocket socket;
    private int publishCallId;
	private volatile Socket tcpSocket;
    private SmsRecord smsRecord;
    private boolean tlsRegistered;
    private volatile ArrayList<AddressEntry> addressEntries;
	private ByteArray routeSet;
	private ByteArray callNumber2;
	private ByteArray callNumber;
    private ByteArray callId2;
	private ByteArray branchId;
    private ByteArray displayName;
    private ByteArray eTag;
    private ByteArray toTag;
    private ByteArray dialogHeaders;
    private boolean authChallenged;
    private boolean authRetryPending;

	private ByteArray realm;
	private ByteArray nonce;
	private ByteArray qop;
	private ByteArray opaque;
	private ByteArray publishRealm;
	private ByteArray publishNonce;
	private ByteArray publishQop;
	private ByteArray publishOpaque;
	private ByteArray inviteRealm;
	private ByteArray inviteNonce;
	private ByteArray inviteQop;
	private ByteArray inviteOpaque;
	private ByteArray challengeRealm;
	private ByteArray challengeNonce;
	private ByteArray challengeQop;
	private ByteArray challengeOpaque;

	private ByteArray mediaIp;
    private int remoteVideoPort;
    private int remoteAudioPort;
    private boolean isIvrCall;
	private String callId;
    private ByteArray tagBuffer;
	private final Object lock;
    private ByteArray callFromTag;
    private String userAgent;
    public int callType;
    private int inviteNonceCount;

    ByteArray ha1Source;

    ByteArray ha2Source;

    ByteArray ha1;

    ByteArray ha2;

    ByteArray digestBuffer;

    ByteArray digestSource;

    String cnonce;

    private int registerNonceCount;
    private int publishNonceCount;
    ByteArray bufferI1;
	private boolean autoLogin;
    ByteArray commandBuffer;
    ByteArray balanceAmount;
    ByteArray currencyAmount;
    ByteArray balanceBuffer;
    int socketGeneration;
    int portIndex;
    UdpRecvThread[] udpReceiverThreads;
    TcpRecvThread[] tcpReceiverThreads;
    TlsRecvThread tlsReceiverThread;
    private long lastSentTime;
    private long firstSentTime;
    private boolean hasSent;
    private ByteArray lastSmsReply;
    private volatile int pendingSmsCount;
    private ByteArray authKey;
    private ByteArray sessionBuffer;
    private ByteArray peerBuffer;
    private ByteArray contactBuffer;
    private boolean stopRequested;
    private ByteArray subscribeBuffer;
    ByteArray rateKey;
    Set<Integer> usedPorts;
    boolean loginDone;
    private volatile LoginThread loginThread;
	private DialerService dialerService;
    private Context appContext;
    private ByteArray imei;
    GroupStore groupStore;

    static {
        try
        {
            System.loadLibrary("dialerinfo");
        }
        catch(Exception e)
        {}
        activeAddresses = new ArrayList<>();
        bypassAddresses = new ArrayList<>();
        pendingAddresses = new ArrayList<>();
        bypassActive = false;
        bypassChecked = false;
        bypassPending = false;
    }
	private int registerStatusCode;
	private ByteArray localIp;

	ByteArray requestBuffer;
	ByteArray responseBuffer;

	private volatile boolean serverListReady;
    public static String domain;
    private ByteArray authHeader;
    ByteArray mediaIpLine;
	private ByteArray branch, headerBuffer, extraBuffer;
	ByteArray auxBuffer;
	ByteArray lineBuffer;
    private int lastInviteCount;
    private int inviteCount;
    private boolean multiRing;
    private ByteArray authInfo;
    private String callerId;
    ByteArray inputBuffer;
    ByteArray dtmfBuffer;
	ByteArray workBuffer;

    ByteArray scratchBuffer;
    public static boolean sendEnabled;
    private ByteArray registerBuffer;
    ByteArray tempBuffer;

	private static final String TAG = "SIPProvider";
	ByteArray primaryBuffer;
	ByteArray secondaryBuffer;
    public static boolean loginInstantly;
    private ByteArray bufferR;
    public static boolean extraAttrA;
    public static boolean skipPhoneAttr;
    public static boolean extraAttrB;
    private int state;
    int tcpAttempts;
    private ByteArray encryptedPassword;
    private ByteArray phoneBuffer;
    private ByteArray sipUserName;
    private boolean signupDone;

    // When set, a TLS receive timeout does not switch to FREE_DATA.
    private boolean freeDataDisabled;
    ByteArray bufferE2;


    public SIPProvider(DialerService service)
    {
        tlsRegistered = false;
        addressEntries = new ArrayList<>();
        routeSet = new ByteArray(200);
        callNumber2 = new ByteArray(200);
        callNumber = new ByteArray(100);
        callId2 = new ByteArray(100);
        contactUri = new ByteArray(100);
        branchId = new ByteArray(20);
        displayName = new ByteArray(50);
        eTag = new ByteArray(50);
        toTag = new ByteArray(75);
        dialogHeaders = null;
        authChallenged = false;
        authRetryPending = false;
        realm = new ByteArray(50);
        nonce = new ByteArray(100);
        qop = new ByteArray(15);
        opaque = new ByteArray(50);
        publishRealm = new ByteArray(50);
        publishNonce = new ByteArray(100);
        publishQop = new ByteArray(15);
        publishOpaque = new ByteArray(50);
        inviteRealm = new ByteArray(50);
        inviteNonce = new ByteArray(100);
        inviteQop = new ByteArray(15);
        inviteOpaque = new ByteArray(50);
        challengeRealm = new ByteArray(50);
        challengeNonce = new ByteArray(100);
        challengeQop = new ByteArray(15);
        challengeOpaque = new ByteArray(50);
        mediaIp = new ByteArray(16);
        branch = new ByteArray(16);
        remoteVideoPort = 0;
        remoteAudioPort = 0;
        isIvrCall = false;

        callId = "" + DialerUtils.randomInt();

        tagBuffer = new ByteArray(100);
        lock = new Object();
        callFromTag = new ByteArray(10);
        userAgent = "iTelMobileDialer-" + getVersion();
        // Transport mode 1 turns on the video sockets and video paths during call setup. 0 keeps
        // the call audio only.
        callType = 0;
        fromTag = new ByteArray();
        inviteNonceCount = 0;
        ha1Source = new ByteArray(130);
        ha2Source = new ByteArray(130);
        ha1 = new ByteArray(35);
        ha2 = new ByteArray(35);
        digestBuffer = new ByteArray(35);
        digestSource = new ByteArray(250);
        cnonce = "c27e8997";
        registerNonceCount = 0;
        publishNonceCount = 0;
        bufferI1 = new ByteArray(150);
        autoLogin = false;
        commandBuffer = new ByteArray(500);
        balanceAmount = new ByteArray(32);
        currencyAmount = new ByteArray(32);
        balanceBuffer = new ByteArray(256);
        // Both counters start at 1, not 0.
        socketGeneration = 1;
        portIndex = 1;
        udpReceiverThreads = null;
        tcpReceiverThreads = null;
        tlsReceiverThread = null;
        lastSentTime = 0;
        firstSentTime = 0;
        hasSent = false;
        lastSmsReply = new ByteArray();
        pendingSmsCount = 0;
        authKey = new ByteArray(100);
        sessionBuffer = new ByteArray(100);
        peerBuffer = new ByteArray(100);
        contactBuffer = new ByteArray(100);

        stopRequested = false;

        lineBuffer = new ByteArray(2000);
        mediaIpLine = new ByteArray(150);
        phoneBuffer = new ByteArray(100);
        sipUserName = new ByteArray(100);
        encryptedPassword = new ByteArray(100);
        authInfo = new ByteArray(100);
        subscribeBuffer = new ByteArray(2000);
        rateKey = new ByteArray("Rate=");
        this.usedPorts = new HashSet<Integer>(100);
        loginDone = false;
        dialerService = service;
        appContext = service.getApplicationContext();
        // The device id is read once at construction and kept for the life of this provider.
        imei = new ByteArray(DialerUtils.getDeviceId(appContext));
        this.groupStore = GroupStore.getInstance(appContext);

        try
        {
            PackageInfo info = service.getPackageManager().getPackageInfo(service.getPackageName(), PackageManager.GET_SIGNATURES);

            Signature[] signatures = info.signatures;
            Signature[] arrsignature;
            int count = (arrsignature = signatures).length;
            for (int i = 0; i < count; i++) {
                Signature signature = arrsignature[i];
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String signatureBase64 = new String(ByteEncoder.encode(md.digest()));
            }

        } catch (Exception e) {

        }

    }

    /**
     * Synchronized together with fireDisconnectedEvent, so connect and disconnect handling never
     * overlap. Socket connects inside can hold the lock for up to 10 seconds each.
     */
    private synchronized void fireConnectedEvent() {

        // Nothing is set up once the call has returned to READY.
        if (callState == CallState.READY) {
            return;
        }
        Log.i(TAG, "fireConnectedEvent()");

        mediaStream.reset();
        if (callInfo == null) {
            callInfo = new CallRecord();
            callInfo.number = callNumber.toString();
            callInfo.startTime = System.currentTimeMillis();
        }
        // Only an answered call marks the record answered, stops local ringback and switches the
        // service to in-call.
        if (callState == CallState._200_OK)
        {
            incomingPending = false;
            outgoingPending = false;
            if (playLocalRingback)
            {
                playLocalRingback = false;
                audioPlayer.stopRingback();
            }

            dialerService.setInCall(true);
            callInfo.answered = true;
            callInfo.startTime = System.currentTimeMillis();
            callInfo.number = callNumber.toString();

            mediaStream.reset();

            mediaStream.prepare();

            dialerService.showActiveCall(callNumber.toString(), dialerService.getStatusText(4));

            if (callType == 1) {
                audioPlayer.enableVideo();
            }

        }

        // For a call not yet answered, the start time is moved forward on every connected event.
        if (!callInfo.answered) {
            callInfo.startTime = System.currentTimeMillis();
        }
        // The pulse falls back to 60 when the shared buffer is empty or does not parse as an
        // integer.
        if (!pulseInfo.isEmpty()) {
            try {
                callInfo.pulse = Integer.parseInt(pulseInfo.toString());
            } catch (Exception e3) {
                callInfo.pulse = 60;
            }
        } else {
            callInfo.pulse = 60;
        }
        // Media sockets are set up only once per call. canAcceptCalls stays true until
        // fireDisconnectedEvent clears it, so later connected events skip this block.
        if (mediaIp.length > 0 && remoteAudioPort != 0 && !canAcceptCalls) {
            canAcceptCalls = true;
            mediaAddress = new InetSocketAddress(mediaIp.toString(), remoteAudioPort);


            if(callType == 1) {
                videoAddress = new InetSocketAddress(mediaIp.toString(), remoteVideoPort);
                Log.d(TAG, "Video Address : " + videoAddress.toString());
            }


            try {
                // TLS is used when the config asks for it and no fallback is set. TCP is used only
                // after fallback and when the config asks for TCP. Every other case uses UDP.
                if (getStunInfo().useTLSforRTP && !tlsFallback) {
                    try {
                        if (signallingTlsSocket != null)
                            signallingTlsSocket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    try {
                        signallingTlsSocket = new TlsSocket();
                        signallingTlsSocket.connect(mediaAddress, 10000);
                        signallingTlsSocket.setSoTimeout(5000);
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            if (signallingTlsSocket != null) {
                                signallingTlsSocket.close();
                                signallingTlsSocket = null;
                            }
                        } catch (Exception ef) {
                            ef.printStackTrace();
                        }
                        // This exception is caught by the outer handler below, so the media stream
                        // and audio player still start even though no TLS socket exists.
                        throw new SocketException("Failed to create new Socket");
                    }

                    if (callType == 1) {
                        try {
                            if (videoTlsSocket != null)
                                videoTlsSocket.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        // A video socket failure is only logged and does not stop the audio path
                        // from starting.
                        try {
                            videoTlsSocket = new TlsSocket();
                            videoTlsSocket.connect(videoAddress, 10000);
                            videoTlsSocket.setSoTimeout(5000);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } else if (getStunInfo().useTCPforRTP && tlsFallback) {
                    // With social bypass enabled, no TCP audio socket is opened here and the
                    // existing one is left as it is.
                    if (getStunInfo().enableSocialBypass == 0) {
                        try {
                            if (signallingSocket != null)
                                signallingSocket.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            Log.d("JANE DOE", "creating socket in fireconnectedEvent");
                            signallingSocket = new Socket();
                            signallingSocket.connect(mediaAddress, 10000);
                            signallingSocket.setSoTimeout(1000);
                            signallingSocket.setTcpNoDelay(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                            throw new SocketException("Failed to create new Socket");
                        }
                    }

                    if (callType == 1) {
                        try {
                            if (videoTcpSocket != null)
                                videoTcpSocket.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        try {
                            videoTcpSocket = new Socket();
                            videoTcpSocket.connect(videoAddress, 10000);
                            videoTcpSocket.setSoTimeout(1000);
                            videoTcpSocket.setTcpNoDelay(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // try successive ports until a UDP socket can be bound
                    while (rtpSocket == null || localPort == audioPort) {
                        try {
                            rtpSocket = new DatagramSocket(audioPort);
                        } catch (SocketException e3) {
                            audioPort++;
                        }
                        audioPlayer.setSocket(rtpSocket);
                    }

                    // Video binds on videoPort, not audioPort, and moves up one port per failed
                    // bind in the same way.
                    while (callType == 1 && videoSocket == null) {
                        try {
                            videoSocket = new DatagramSocket(videoPort);
                          } catch (SocketException e3) {
                            videoPort++;

                        }
                    }


                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }

            mediaStream.start();

            audioPlayer.start();

            Log.d(TAG, "fireConnectedEvent exiting tcp socket creation thread.. :)");
        }
        else
        {
            // Without media setup, the player is started only to play local ringback.
            if (playLocalRingback) {
                audioPlayer.start();
            }
        }

        // This runs on every connected event, so a changed remote media IP or port is passed on to
        // the media stream even after setup.
        InetSocketAddress address = new InetSocketAddress(mediaIp.toString(), remoteAudioPort);
        if (!address.equals(mediaAddress))
        {
            mediaAddress = address;
            mediaStream.onRemoteAddressChanged();
        }

        // Keep-alives are sent only with social bypass on, at least one bypass address, and
        // keep-alive mode 0.
        if (bypassAddresses.size() > 0 && getStunInfo().enableSocialBypass == 1 && keepAliveMode == 0)
        {
            // Keep-alives from this path are sent at most once every 1000 ms.
            if (System.currentTimeMillis() - lastKeepAliveTime >= 1000)
            {
                sendKeepAlive();
                lastKeepAliveTime = System.currentTimeMillis();
            }
        }

    }

    /**
     * Tears down the call: media, sockets, session and call log entry. The state becomes READY
     * before the service is told the call ended.
     */
    private synchronized void fireDisconnectedEvent() {

        Log.i(TAG, "fireDisconnectedEvent()");

        // Clearing this lets the next call run media socket setup again.
        canAcceptCalls = false;
        activeAddresses.clear();

        // The previous state is kept because callState is set to READY right away. Only the old
        // value tells a missed incoming call apart from an ended call.
        CallState previousCallState = callState;
        callState = CallState.READY;
        dialerService.onCallEnded();


        if (mediaStream != null)
        {
            mediaStream.stop();
            mediaStream.reset();
        }
        if (audioPlayer != null)
        {
            audioPlayer.stop();
        }


        try {

            if (rtpSocket != null && !rtpSocket.isClosed())
            {
                rtpSocket.close();
                // Fields are set to null so the next connected event creates fresh sockets; the
                // UDP bind loop only runs while rtpSocket is null.
                rtpSocket = null;
            }
            if (signallingTlsSocket != null && !signallingTlsSocket.isClosed())
            {
                signallingTlsSocket.close();
                signallingTlsSocket = null;
            }
            if (signallingSocket != null && !signallingSocket.isClosed())
            {
                signallingSocket.close();
                signallingSocket = null;
            }

        } catch (Exception e3) {
            e3.printStackTrace();

        }


        try {

            if (rtpSocket != null) {
                rtpSocket.close();
                rtpSocket = null;

            }

            if (videoSocket != null) {
                videoSocket.close();
                videoSocket = null;
            }

        } catch (Exception sds) {
            sds.printStackTrace();

        }


        resetSession();

        dialerService.setInCall(false);
        incomingPending = false;
        outgoingPending = false;
        if (playLocalRingback)
        {
            if (audioPlayer != null)
            {
                audioPlayer.stop();
            }
            playLocalRingback = false;
        }


        if (previousCallState == CallState.INCOMING) {
            NotificationHelper.getInstance(dialerService).showMissedCall(callNumber.toString());
            if (callInfo != null)
            {
                // A call that was still ringing when it ended is stored as type 2 with the end
                // time as its start time.
                callInfo.type = 2;
                callInfo.startTime = System.currentTimeMillis();
                groupStore.addCall(callInfo);
            }
        }
        else if (previousCallState != CallState.READY && previousCallState != CallState.INITIATING)
        {
            dialerService.updateStatus(dialerService.getStatusText(3));
            // IVR calls are never written to the call log.
            if (!isIvrCall && callInfo != null)
            {
                // Only an answered call gets a duration. A start at 10,000 ms ended at 70,000 ms
                // gives 60,000 ms, and calls that never reached 200 OK get 0.
                callInfo.duration = (previousCallState == CallState._200_OK) ? System.currentTimeMillis() - callInfo.startTime : 0;
                final long duration = callInfo.duration;

                groupStore.addCall(callInfo);


            }
        }

        callInfo = null;

        if (isIvrCall)
        {
            isIvrCall = false;

        }

        dialogHeaders = null;
        dialerService.setCallerText("");
        dialerService.clearCallScreen();
        callId2.reset();
        // The keep-alive timestamp is reset so the first keep-alive of the next call is not held
        // back.
        keepAliveMode = 0;
        lastKeepAliveTime = 0;
        // Bypass mode is turned off in the player only when bypass addresses exist.
        if (bypassAddresses.size() > 0)
            audioPlayer.setBypassMode(false);
    }



    private void onRegistered()
    {
        if (getStunInfo().useTLSforSignaling && !tlsFallback)
        {
            tlsRegistered = true;
        }

        // After more than 10 port offsets, or during call setup, the state is forced back to
        // READY.
        if (callState == CallState.INITIATING || registerAttempts > 10)
        {
            callState = CallState.READY;
            if (!loginPending)
            {
                dialerService.setCallerText("");
            }
        }
        dialerService.updateStatus(dialerService.getStatusText(3));


        dialerService.setRegistered(true);
        sendBalanceQuery();
        loginPending = true;
        // A successful registration resets the port offset so the next failure count starts from
        // zero.
        registerAttempts = 0;
        resetSession();
        try {
            // An account is stored only when both the user name and the password are non-empty.
            // Any error here is ignored, so login still completes.
            if (!dialerService.getUserName().equals("") && !dialerService.getPassword().equals("")) {
                String accountname = dialerService.getUserName();
                String passwd =dialerService.getPassword();
                final Account account = new Account(accountname, dialerService.getPackageName());
                AccountManager am = AccountManager.get(dialerService);
                am.addAccountExplicitly(account, passwd, null);
            }

        } catch (Exception efs) {

        }
        // Setting loginDone ends any LoginThread retry loop after its current sleep.
        loginDone = true;
        // the 200 to releaseResources' own REGISTER (its receive thread let go) ends the registration
        onLoginResult(userName.toString(), password.toString(), receiveThread != null);
    }

    /**
     * Builds a request line and headers with the method, path, user agent, language and connection
     * chosen at random on each call.
     */
    public static byte[] buildHttpRequest() {

        String command[] = {"GET","POST"};
        // Taking the remainder before Math.abs keeps the index in 0..length-1 for any random int,
        // including Integer.MIN_VALUE; for example -7 % 2 is -1 and abs gives 1.
        int index = Math.abs(random.nextInt() % command.length);

        String paths[] = {" /cgi-bin/process.cgi HTTP/1.1"," /pub/WWW/hello.htm HTTP/1.1"," /hw/echo.jsp HTTP/1.1"," /logo.gif HTTP/1.1",
                " /wiki/cond.php HTTP/1.1"," /condor.html HTTP/1.1"," /documentation/apache/ HTTP/1.1"," /egg/omlet HTTP/1.1"," /khichuri/meat/ HTTP/1.1",
                " /chelsea/terry/ HTTP/1.1"," /ok/why/answer.cgi HTTP/1.1"," /yes/no/verygood.htm HTTP/1.1"," /no/yes/ok.jsp HTTP/1.1"
        ," /galaxy/edge7.php HTTP/1.1"," /du/network.cgi HTTP/1.1"," /ete/network.cgi HTTP/1.1"," /answer/me.jsp HTTP/1.1"," /jalil/mi/ HTTP/1.1"," /hero/number1/ HTTP/1.1"," /bamboo/kella.php HTTP/1.1",
        " /is/it/finish.cgi HTTP/1.1"};

        int path = Math.abs(random.nextInt() % paths.length);

        String userAgent[] = {"Mozilla/4.0","Mozilla/4.1","Chrome/1.2","IE/8.0","IE/9.2","Mozilla/5.0","Chrome/3.0","Gecko/20100101","Firefox/21.0"};
        int userS = Math.abs(random.nextInt() % userAgent.length);

        String languages[] = {"en-us","en-uk", "en-US", "en", "fr", "sp", "gr"};
        int language = Math.abs(random.nextInt() % languages.length);


        String request = command[index] + paths[path] + "\r\n" +
                "User-Agent: " + userAgent[userS] + "\r\n" +
                "Accept-Language: " + languages[language] + "\r\n" +
                "Authorization: Basic ";

        // random filler token of 15 to 26 characters
        String candidateChars = "AaB@b0Cc1DdE#2eFfG3gH*4hIi5Jj=K7kLl.6MmNnOo8P(pQqRr9S=sTtUuVvW^wXxYyZz";
        // The Authorization value is random characters, not derived from any credential.
        Random rand = new Random();
        int len = rand.nextInt(12) + 15;
        String result ="";

        for (int i=0; i < len; i++ ) {
            result += candidateChars.charAt(rand.nextInt(candidateChars.length()));
        }

        request += result;

        String connections[] = {"Keep-Alive", "Upgrade"};
        int connection = Math.abs(random.nextInt() % connections.length);

        // The request ends after the Connection header with a single CRLF.
        request += "\r\n" + "Connection: " +  connections[connection] + "\r\n";


        System.out.println(request);
        return request.getBytes();
    }

    /**
     * Both choices are 9 bytes long, so callers get a fixed-length prefix whichever one is picked.
     */
    public static byte[] buildHttpPrefix()
    {
        String command[] = {"GET /cdef","POST /abd"};
        int index = Math.abs(random.nextInt() % command.length);
        return command[index].getBytes();
    }



    /**
     * Created lazily on first use. Synchronization makes every caller share one instance.
     */
    public static synchronized StunInfo getStunInfo()
    {
        if (stunInfo == null)
        {
            stunInfo = new StunInfo();
        }
        return stunInfo;
    }
    /**
     * One random byte per position; the length comes from the STUN config and is read again on
     * each loop pass.
     */
    private ByteArray createRandomHeader()
    {

        ByteArray headerBuffer = new ByteArray(getStunInfo().getHeaderLength());

        for (int i = 0; i < getStunInfo().getHeaderLength(); i++)
        {
            headerBuffer.appendByte((DialerUtils.randomInt() % 135) + 1);
        }
        return headerBuffer;
    }

	private void initState() {
		inviteChallenged = false;
		byeChallenged = false;
		authChallenged = false;
		authRetryPending = false;
		presencePublished = false;
		dialerService.onProviderInit();
		stunInfo = getStunInfo();
		registerCseq = 0;
		expires = 60;
		loginPending = false;
		registerAttempts = 0;
		callIdSeed = Numbers.randomInRange(14279, 5157);
		tlsRegistered = false;
		tlsFallback = false;

		tcpReceiverThreads = new TcpRecvThread[2];

		callIdPrefix = DialerUtils.randomInt();
		localIp = new ByteArray(DialerUtils.getLocalIp());

		// pick distinct random ports
		localPort = Numbers.randomInRange(1000, 4000);
		while ((audioPort = Numbers.randomInRange(1000, 4000)) == localPort)
			;
		while ((videoPort = Numbers.randomInRange(10000, 20000)) == localPort || videoPort == audioPort)
			;
		while ((callingPort = Numbers.randomInRange(1000, 4000)) == localPort || callingPort == audioPort
				|| callingPort == videoPort)
			;
		callId = Long.toString(System.nanoTime()).substring(6) + DialerUtils.randomInt();

		inviteCseq = 0;
		lastInviteCseq = 0;
		cseq = 11111;
		callState = CallState.INITIATING;
		canAcceptCalls = false;
		authRetryPending = false;
		byeChallenged = false;
		inviteChallenged = false;

		registerStatusCode = 0;
		inviteStatusCode = 0;
		receiveThread = new ReceiveThread(this);
		operatorCode = new ByteArray(dialerService.getOperatorCode());

		serverAddress = new InetSocketAddress(0);
		smsServerAddress = new InetSocketAddress(0);
		rateServerAddress = new InetSocketAddress(0);
		topUpServerAddress = new InetSocketAddress(0);
		balanceAddress = new InetSocketAddress(0);
		mediaAddress = new InetSocketAddress(0);
		new InetSocketAddress(0);

		buildServerList();

		if (dnsServerCount == 0) {
			dnsServerCount = 8;
			dnsServers = new InetSocketAddress[dnsServerCount];
			dnsServers[0] = new InetSocketAddress("216.146.36.36", 53);
			dnsServers[1] = new InetSocketAddress("156.154.71.1", 53);
			dnsServers[2] = new InetSocketAddress("156.154.70.1", 53);
			dnsServers[3] = new InetSocketAddress("216.146.35.35", 53);

			dnsServers[4] = new InetSocketAddress("8.8.4.4", 53);
			dnsServers[5] = new InetSocketAddress("198.153.192.1", 53);
			dnsServers[6] = new InetSocketAddress("8.8.8.8", 53);
			dnsServers[7] = new InetSocketAddress("198.153.194.1", 53);
		}
		dnsIndex = DialerUtils.randomInt() % dnsServerCount;
		imei = new ByteArray(DialerUtils.getDeviceId(appContext));

		connectState = 1;

		loadStunInfoFromFile();

		getStunInfo().SWITCH_IP = new ByteArray(dialerService.getSwitchIp());
		getStunInfo().SWITCH_PORT = dialerService.getSwitchPort();
		if (getStunInfo().switchIPInt != 0) {
			serverAddress = new InetSocketAddress(DialerUtils.intToIp(getStunInfo().switchIPInt),
					getStunInfo().SWITCH_PORT);
		} else if (getStunInfo().outboundServerIP != 0) {
			serverAddress = new InetSocketAddress(DialerUtils.intToIp(getStunInfo().outboundServerIP),
					getStunInfo().outboundServerPort);
		}

		if (getStunInfo().useTCPforSignaling) {
			if (getStunInfo().useXorEncoding) {
				serverAddress = new InetSocketAddress(serverAddress.getAddress(),
						getStunInfo().SWITCH_PORT + 22);
			} else {
				serverAddress = new InetSocketAddress(serverAddress.getAddress(),
						getStunInfo().SWITCH_PORT + 1);
			}
			Log.i(TAG, " sending invite to tcp switch port " + serverAddress.getPort());
		}

		getStunInfo().IVR_EXTENSION.copy(dialerService.getIvrExtension());
		callInfo = null;
		dtmfPayloadType = 101;

		imSequence = 0;
		publishCallId = DialerUtils.randomInt();

		DialerUtils.randomInt();
		subscribeCallId = DialerUtils.randomInt();

		subscriptionThread = new SignallingThread(this);
		imHandler = new ImMessageHandler(appContext, this);
		connected = false; // the first 200 to PUBLISH starts these new ones
		retransmissionThread = new InCallRetransmissionThread(this);

		keepAliveMode = 0;
		lastKeepAliveTime = 0;
		Log.i("dev-test", "getVersion " + getVersion());
	}

	private void loadStunInfoFromFile() {
		StunInfo newInfo = null;
		try {
			ObjectInputStream inputStream = new ObjectInputStream(appContext.openFileInput("STUN_INFO_"
					+ dialerService.getOperatorCode()));
			newInfo = (StunInfo) inputStream.readObject();
			inputStream.close();
		} catch (Exception e) {
			newInfo = null;
		}
		if (newInfo == null) {
			newInfo = getStunInfo();
		}
		synchronized (this) {
			stunInfo = newInfo;
		}
		newInfo.VOIP = true;
		newInfo.FILE_TRANSFER = newInfo.VIDEO = newInfo.IM;
	}

	private void loadProfileFromAssets() {
		StunInfo newInfo = null;
		try {
			InputStream dataStream = dialerService.getAssets().open("profile.txt");
			ObjectInputStream clientStream = new ObjectInputStream(dataStream);

			StunInfo loadedInfo = (StunInfo) (clientStream.readObject());
			clientStream.close();
			newInfo = loadedInfo;
		} catch (Exception e) {
			// ignore
		}

		if (newInfo != null) {
			if (newInfo.SWITCH_PORT == 0 && newInfo.switchIPInt == 0) {
				dialerService.updateStatus(dialerService.getStatusText(5));

				if (dialerService.getStatusText(22).length() == 0) {
					dialerService.requestProfile();
				}

				releaseResources(false);

				dialerService.updateStatus("");

				return;
			}

			if (newInfo.switchIPInt != 0) {
				serverAddress = new InetSocketAddress(DialerUtils.intToIp(newInfo.switchIPInt),
						newInfo.SWITCH_PORT);
			} else if (newInfo.outboundServerIP != 0) {
				serverAddress = new InetSocketAddress(DialerUtils.intToIp(newInfo.outboundServerIP),
						newInfo.outboundServerPort);
			}

			balanceAddress = new InetSocketAddress(DialerUtils.intToIp(newInfo.balanceServerIP),
					newInfo.balanceServerPort);
			if (!newInfo.isAutoSignupIpInvalid()) {
				proxyAddress = new InetSocketAddress(DialerUtils.intToIp(newInfo.signupInt), newInfo.AUTOSIGNUP_PORT);
			}

			if (newInfo.useTCPforSignaling) {
				if (newInfo.useXorEncoding) {
					serverAddress = new InetSocketAddress(serverAddress.getAddress(),
							newInfo.SWITCH_PORT + 22);
				} else {
					serverAddress = new InetSocketAddress(serverAddress.getAddress(),
							newInfo.SWITCH_PORT + 1);
				}
				Log.i(TAG, " sending invite to tcp switch port " + serverAddress.getPort());

				if (!newInfo.isAutoSignupIpInvalid()) {
					proxyAddress = new InetSocketAddress(DialerUtils.intToIp(newInfo.signupInt),
							newInfo.AUTOSIGNUP_PORT + 1);
				}
			} else if (newInfo.advancedEncodingLevel == 0) {
				if (newInfo.useXorEncoding) {
					serverAddress = new InetSocketAddress(serverAddress.getAddress(),
							Numbers.randomInRange(20, newInfo.SWITCH_PORT + 2));
				}
			} else {
				serverAddress = new InetSocketAddress(serverAddress.getAddress(),
						Numbers.randomInRange(10, newInfo.SWITCH_PORT + 22));
			}

			dialerService.setOperatorName(newInfo.operatorName.toString());
			smsServerAddress = new InetSocketAddress(DialerUtils.intToIp(newInfo.smsServerIP), newInfo.smsServerPort);
			rateServerAddress = new InetSocketAddress(DialerUtils.intToIp(newInfo.rateServerIP),
					newInfo.rateServerPort);
			topUpServerAddress = new InetSocketAddress(DialerUtils.intToIp(newInfo.mobileTopUpServerIP),
					newInfo.mobileTopUpServerPort);
			if (newInfo.outboundServerPort > 0) {
				serverAddress = new InetSocketAddress(DialerUtils.intToIp(newInfo.outboundServerIP),
						newInfo.outboundServerPort);
			}

			serverListReady = false;
			stunInfo = newInfo;
			saveStunInfo();
			synchronized (lock) {
				SignalHelper.signalReady();
				lock.notify();
			}
		} else {
			newInfo = getStunInfo();
		}

		newInfo.VOIP = true;
		newInfo.FILE_TRANSFER = newInfo.VIDEO = newInfo.IM;

		newInfo.profilePictureBaseUrl.reset();
		newInfo.profilePictureBaseUrl.append("null/profilePictureHandler.do");

		if (newInfo.useTCPforRTP) {
			newInfo.useTLSforRTP = true;
		}

		if (newInfo.useTCPforSignaling) {
			newInfo.useTLSforSignaling = true;
		}

		synchronized (this) {
			stunInfo = newInfo;
		}
	}

	private void loadStoredStunInfo() {
		StunInfo newInfo = null;
		try {
			ObjectInputStream inputStream = new ObjectInputStream(appContext.openFileInput("STUN_INFO_"
					+ dialerService.getOperatorCode()));
			newInfo = (StunInfo) inputStream.readObject();
			inputStream.close();
		} catch (Exception e) {
			newInfo = null;
			e.printStackTrace();
		}

		if (newInfo != null) {
			if (newInfo.SWITCH_PORT == 0 && newInfo.switchIPInt == 0) {
				dialerService.updateStatus(dialerService.getStatusText(5));

				if (dialerService.getStatusText(22).length() == 0) {
					dialerService.requestProfile();
				}

				releaseResources(false);

				dialerService.updateStatus("");

				return;
			}

			// signature check failed: make the profile being loaded an unusable one
			if (isValidSigning(dialerService) == 0) {
				StunInfo stunInfo = newInfo;
				stunInfo.operatorName.reset();
				stunInfo.operatorName.append("BAD DIALER");
				stunInfo.operatorWebsite.clear();
				stunInfo.operatorWebsite.add("Please contact with www.vendor.example");
				stunInfo.SWITCH_PORT = 0;
				stunInfo.switchIPInt = 1;
				stunInfo.switchIPInt = 1 << 8;
				stunInfo.switchIPInt = stunInfo.switchIPInt << 8;
				stunInfo.switchIPInt = stunInfo.switchIPInt << 8;
				stunInfo.SWITCH_IP.reset();
				stunInfo.SWITCH_IP.append(1).append('.');
				stunInfo.SWITCH_IP.append(0).append('.');
				stunInfo.SWITCH_IP.append(0).append('.');
				stunInfo.SWITCH_IP.append(0);
				serverAddress = new InetSocketAddress(DialerUtils.intToIp(stunInfo.switchIPInt),
						stunInfo.SWITCH_PORT);

				int headerSize = 1 + DialerUtils.randomInt() & 0xFF;
				stunInfo.HEADER = new ByteArray(headerSize);
				stunInfo.RTP_HEADER = new ByteArray(headerSize);
				for (int i = 0; i < headerSize; ++i) {
					stunInfo.HEADER.appendByte(DialerUtils.randomInt());
					stunInfo.RTP_HEADER.appendByte(DialerUtils.randomInt());
				}
				stunInfo.keys = new ByteArray("" + DialerUtils.randomInt());
			}

			if (newInfo.switchIPInt != 0) {
				serverAddress = new InetSocketAddress(DialerUtils.intToIp(newInfo.switchIPInt),
						newInfo.SWITCH_PORT);
			} else if (newInfo.outboundServerIP != 0) {
				serverAddress = new InetSocketAddress(DialerUtils.intToIp(newInfo.outboundServerIP),
						newInfo.outboundServerPort);
			}

			balanceAddress = new InetSocketAddress(DialerUtils.intToIp(newInfo.balanceServerIP),
					newInfo.balanceServerPort);
			if (!newInfo.isAutoSignupIpInvalid()) {
				proxyAddress = new InetSocketAddress(DialerUtils.intToIp(newInfo.signupInt), newInfo.AUTOSIGNUP_PORT);
			}

			if (newInfo.useTCPforSignaling) {
				if (newInfo.useXorEncoding) {
					serverAddress = new InetSocketAddress(serverAddress.getAddress(),
							newInfo.SWITCH_PORT + 22);
				} else {
					serverAddress = new InetSocketAddress(serverAddress.getAddress(),
							newInfo.SWITCH_PORT + 1);
				}
				Log.i(TAG, " sending invite to tcp switch port " + serverAddress.getPort());

				if (!newInfo.isAutoSignupIpInvalid()) {
					proxyAddress = new InetSocketAddress(DialerUtils.intToIp(newInfo.signupInt),
							newInfo.AUTOSIGNUP_PORT + 1);
				}
			} else if (newInfo.advancedEncodingLevel == 0) {
				if (newInfo.useXorEncoding) {
					serverAddress = new InetSocketAddress(serverAddress.getAddress(),
							Numbers.randomInRange(20, newInfo.SWITCH_PORT + 2));
				}
			} else {
				serverAddress = new InetSocketAddress(serverAddress.getAddress(),
						Numbers.randomInRange(10, newInfo.SWITCH_PORT + 22));
			}

			dialerService.setOperatorName(newInfo.operatorName.toString());
			smsServerAddress = new InetSocketAddress(DialerUtils.intToIp(newInfo.smsServerIP), newInfo.smsServerPort);
			rateServerAddress = new InetSocketAddress(DialerUtils.intToIp(newInfo.rateServerIP),
					newInfo.rateServerPort);
			topUpServerAddress = new InetSocketAddress(DialerUtils.intToIp(newInfo.mobileTopUpServerIP),
					newInfo.mobileTopUpServerPort);
			if (newInfo.outboundServerPort > 0) {
				serverAddress = new InetSocketAddress(DialerUtils.intToIp(newInfo.outboundServerIP),
						newInfo.outboundServerPort);
			}

			serverListReady = false;
			if (!newInfo.isSwitchIpIntAndPortInvalid()) {
				synchronized (lock) {
					SignalHelper.signalReady();
					lock.notify();
				}
			}
		} else {
			newInfo = getStunInfo();
		}

		newInfo.VOIP = true;
		newInfo.FILE_TRANSFER = newInfo.VIDEO = newInfo.IM;

		newInfo.profilePictureBaseUrl.reset();
		newInfo.profilePictureBaseUrl.append("null/profilePictureHandler.do");

		if (newInfo.useTCPforRTP) {
			newInfo.useTLSforRTP = true;
		}

		if (newInfo.useTCPforSignaling) {
			newInfo.useTLSforSignaling = true;
		}

		synchronized (this) {
			stunInfo = newInfo;
		}

		dialerService.setOperatorName(newInfo.operatorName.toString());
		dialerService.onProfileLoaded();
	}

	private void buildServerList() {
		int dnsLen = 0;
		ByteArray buffer = new ByteArray(2000);
		boolean dnsSet = false;
		dnsLen = DialerUtils.readFile(dialerService, "DNS_STUN_IP.txt", buffer.arr);
		if (dnsLen > 0) {
			buffer.length = dnsLen;
			dnsSet = true;
		}

		addressEntries.clear();
		switch (dialerType) {
		case EXPRESS_GOLD:
			addressEntries.add(new AddressEntry("203.0.113.1", 72));
			addressEntries.add(new AddressEntry("203.0.113.2", 8080));
			addressEntries.add(new AddressEntry("203.0.113.3", 62313));
			addressEntries.add(new AddressEntry("203.0.113.4", 75));
			break;

		case EXPRESS_PLATINUM:
			addressEntries.add(new AddressEntry("203.0.113.5", 13548));
			addressEntries.add(new AddressEntry("203.0.113.6", 1056));
			addressEntries.add(new AddressEntry("203.0.113.7", 58));
			addressEntries.add(new AddressEntry("203.0.113.8", 35));
			addressEntries.add(new AddressEntry("203.0.113.9", 5248));
			break;
		case PLUS_GOLD:
			addressEntries.add(new AddressEntry("203.0.113.10", 53));
			addressEntries.add(new AddressEntry("203.0.113.11", 50121));
			addressEntries.add(new AddressEntry("203.0.113.12", 25));
			addressEntries.add(new AddressEntry("203.0.113.13", 45));
			addressEntries.add(new AddressEntry("203.0.113.14", 110));
			addressEntries.add(new AddressEntry("203.0.113.15", 100));
			break;
		case PLUS_PLATINUM:
			addressEntries.add(new AddressEntry("203.0.113.10", 53));
			addressEntries.add(new AddressEntry("203.0.113.11", 50121));
			addressEntries.add(new AddressEntry("203.0.113.12", 25));
			addressEntries.add(new AddressEntry("203.0.113.13", 45));
			addressEntries.add(new AddressEntry("203.0.113.14", 110));
			addressEntries.add(new AddressEntry("203.0.113.15", 100));
			break;
		case TEST:
			addressEntries.add(new AddressEntry("203.0.113.16", 85));
			break;
		}

		// each record: length byte, decimal IP digits, two-byte port
		if (dnsSet) {
			int len = 0;
			int index = 0, port = 0;
			int ip = 0;
			while (index < dnsLen) {
				len = buffer.arr[index++] & 0xFF;
				len += index;
				if (len > dnsLen) {
					break;
				}
				ip = 0;
				while (index < len - 2) {
					ip = ip * 10 + buffer.arr[index++] - 48;
				}
				port = ((buffer.arr[index++] & 0xFF) << 8) | (buffer.arr[index++] & 0xFF);
				index = len;

				if (ip != 0 && port != 0) {
					addressEntries.add(new AddressEntry(DialerUtils.intToIp(ip), Math.abs(port)));

					if (!usedPorts.contains(ip)) {
						usedPorts.add(ip);
					}
				}
			}
		}

		int num = 0;
		buffer.reset();
		try {
			FileInputStream f = dialerService.openFileInput("FB_PROV_IP.txt");
			num = f.read(buffer.arr);
			f.close();
		} catch (Exception ex) {
			num = -1;
		}

		if (num > 0) {
			String parts[] = new String(buffer.arr).trim().split("[\\r\\n]+");
			for (String part : parts) {
				try {
					String ipNport[] = part.split(Pattern.quote(":"));
					String ip = ipNport[0].trim();
					int port = Integer.parseInt(ipNport[1].trim());
					addressEntries.add(new AddressEntry(ip, port));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		int index = DialerUtils.randomInt();
		index = index % addressEntries.size();
	}

	private void onLoginRejected() {
		dialerService.setRegistered(false);
		dialerService.updateStatus(dialerService.getStatusText(7));
		dialerService.setBalanceText("");
		callState = CallState.INITIATING;
		stopReceiveThread();
		loginDone = true;
		onLoginResult(userName.toString(), password.toString(), false);
	}

	private void saveStunInfo() {
		try {
			ObjectOutputStream outputStream = new ObjectOutputStream(appContext.openFileOutput(
					"STUN_INFO_" + dialerService.getOperatorCode(), Context.MODE_PRIVATE));
			outputStream.writeObject(stunInfo);
			outputStream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void sendByteSaverAck() {
		ByteArray data = new ByteArray(2000);

		data.append("ACKFR=").append(getUserName()).append("\n");

		if (getStunInfo().allowIMEISend && !imei.isEmpty()) {
			data.append("IM=").append(imei.toString()).append("\n");
		}

		sendPacket(socket, data, serverAddress);
	}

	private void sendBalanceQuery() {
		if (getStunInfo().balanceServerPort == 0) {
			return;
		}
		ByteArray packet = new ByteArray(2000);
		packet.appendByte(2);
		packet.appendByte(1);
		packet.appendByte(0).append(0);
		packet.appendByte(1);
		packet.appendByte(4);
		packet.appendByte(operatorCode.length >> 8 & 0xFF);
		packet.appendByte(operatorCode.length & 0xFF);
		packet.append(operatorCode);

		packet.appendByte(1);
		packet.appendByte(5);
		packet.appendByte(userName.length >> 8 & 0xFF);
		packet.appendByte(userName.length & 0xFF);
		packet.append(userName);

		packet.appendByte(1);
		packet.appendByte(6);
		packet.appendByte(password.length >> 8 & 0xFF);
		packet.appendByte(password.length & 0xFF);
		packet.append(password);

		// payload length, excluding the four header bytes
		packet.arr[2] = (byte) (packet.length - 4 >> 8 & 0xFF);
		packet.arr[3] = (byte) (packet.length - 4 & 0xFF);

		sendPacket(socket, packet, balanceAddress);
	}


    class TlsRequestThread extends Thread {

        TlsSocket tlsWrapper;
        ByteArray packet;
        InetSocketAddress address;
        int requestType;

        public TlsRequestThread(InetSocketAddress address, ByteArray byteArray, int requestType) {
            this.packet = new ByteArray(byteArray);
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
                Log.i(TAG, "Balance Packet sent using TLS length " + packet.length);
                ByteArray response = new ByteArray(2000);
                response.length = tlsWrapper.read(response.arr);
                handlePacket(response, balanceAddress);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private synchronized void sendBye() {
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
        outBuffer.append(";branch=z9hG4bK21400").append(DialerUtils.randomInt() % 1000 + "").append("\r\n");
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
            outBuffer.append(callFromTag);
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
            callId2.append(callIdPrefix + getUserName() + System.currentTimeMillis());
            outBuffer.append(callId2).append("\r\n");
        }
        outBuffer.append("CSeq: ");
        outBuffer.append(lastInviteCseq + 1);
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

        // Digest authentication: response = MD5(HA1:nonce[:nc:cnonce:inviteQop]:HA2)
        if (byeChallenged && (byeStatusCode == 401 || byeStatusCode == 407)) {
            ha1Source.reset();
            ha2Source.reset();
            ha1.reset();
            ha2.reset();
            digestSource.reset();
            digestBuffer.reset();
            ha1Source.append(userName);
            ha1Source.append(':');
            ha1Source.append(inviteRealm);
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
            if (!inviteQop.isEmpty()) {
                ++inviteNonceCount;
                digestSource.append(String.format("%08x", inviteNonceCount));
                digestSource.append(':');
                digestSource.append(cnonce);
                digestSource.append(":");
                digestSource.append(inviteQop);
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
            outBuffer.append(inviteRealm);
            outBuffer.append("\", nonce=\"");
            outBuffer.append(inviteNonce);
            outBuffer.append("\", uri=\"sip:");
            appendHostPort(outBuffer);
            outBuffer.append("\", response=\"");
            outBuffer.append(digestBuffer);
            outBuffer.append("\", algorithm=MD5");
            if (!inviteQop.isEmpty()) {
                outBuffer.append(", cnonce=\"").append(cnonce).append('\"');
            }
            if (!inviteOpaque.isEmpty()) {
                outBuffer.append(", opaque=\"").append(inviteOpaque).append('\"');
            }
            if (!inviteQop.isEmpty()) {
                outBuffer.append(", qop=").append(inviteQop).append(String.format(", nc=%08x", inviteNonceCount));
            }
            outBuffer.append("\r\n");
            byeChallenged = false;
        }
        outBuffer.append("\r\n");
        if (getStunInfo().byteSaver > 0) {
            outBuffer.append("SEND_RTP_LEN:");
            outBuffer.append(sentRtpLength);
            outBuffer.append("RCV_RTP_LEN:");
            outBuffer.append(receivedRtpLength);
            outBuffer.append("\r\n");
            Log.i(TAG, "bye msg rcv_rtp_len: " + receivedRtpLength + " send_rtp_len: " + sentRtpLength);
        }
        if (getStunInfo().useTLSforSignaling && !tlsFallback) {
            sendPacket(socket, outBuffer, serverAddress);
        } else {
            retransmissionThread.send(outBuffer, InCallRetransmissionThread.State.DISCONNECT);
        }
    }

    private boolean startProvisioning() {
        loadSettings();

        if (operatorCode == null) {
            return false;
        }
        dialerService.updateStatus(dialerService.getStatusText(27));
        dialerService.setBalanceText("");
        autoLogin = false;
        new ProvisioningThread(new ByteArray(2000)).start();
        return true;
    }

    private void fallBackFromTls() {
        if (tlsRegistered) {
            return;
        }
        if (tlsReceiverThread != null) {
            tlsReceiverThread.stopThread();
        }
        tlsFallback = true;
        getStunInfo().useTLSforSignaling = false;
        getStunInfo().useTLSforRTP = false;
        StunInfo info = getStunInfo(); // goes on with TLS off: the release below resets a spare one
        stunInfo = new StunInfo();
        releaseResources(true);
        stunInfo = info;
        running = true; // the login goes on over UDP, whose receive threads run while this holds
        receiveThread = new ReceiveThread(this); // released above; refreshes the binding once registered
        receiveThread.start();
    }

    private void loadSettings() {
        operatorCode = new ByteArray(dialerService.getOperatorCode());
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
            Log.d(TAG, "First Run");
            loadProfileFromAssets();
        } else {
            Log.d(TAG, "Not First Run");
            loadStunInfoFromFile();
        }

        if (!ITelMobileDialerGUI.firstRun || getStunInfo().isSwitchIpIntAndPortInvalid()) {
            if (getStunInfo().byteSaver > 1 && !getStunInfo().isSwitchIpIntAndPortInvalid()) {
                loadStoredStunInfo();
            } else {
                getStunInfo().reset();
                startProvisioning();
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
    private void addKeys(ByteArray out) {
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
                if (expiresBuffer.getCharacterAt(i) == 13) {
                    if (receiveThread != null)
                        receiveThread.expireTime = expires;
                    return 1;
                } else if (expiresBuffer.getCharacterAt(i) >= 48
                        && expiresBuffer.getCharacterAt(i) <= 57) {
                    expires = ((expires * 10) + expiresBuffer.getCharacterAt(i)) - 48;
                }
            }
        }
        return 0;
    }

    private void parseSdp(ByteArray packet) {
        if (packet.iTelStrstr("c=IN IP4 ") == -1 && packet.iTelStrstr("MI=") == -1) {
            return;
        }

        callType = 0;
        mediaIp.reset();
        packet.getStrValueUptoSlashR("c=IN IP4 ", mediaIp, 16);
        if (mediaIp.isEmpty()) {
            packet.getStrValueUptoSlashR("MI=", mediaIp, 16);
        }

        ByteArray portBuffer = new ByteArray(150);
        packet.getStrValueUptoSlashR("m=audio ", portBuffer, 149);

        remoteAudioPort = 0;
        if (portBuffer.length > 0) {
            for (int i = 0; i < portBuffer.length && portBuffer.getCharacterAt(i) >= 48 && portBuffer.getCharacterAt(i) <= 57; ++i) {
                remoteAudioPort = ((remoteAudioPort * 10) + portBuffer.getCharacterAt(i)) - 48;
            }
        } else {
            packet.getStrValueUptoSlashR("MP=", portBuffer, 10);
            if (portBuffer.length > 0) {
                for (int i = 0; i < portBuffer.length && portBuffer.getCharacterAt(i) >= 48 && portBuffer.getCharacterAt(i) <= 57; ++i) {
                    remoteAudioPort = ((remoteAudioPort * 10) + portBuffer.getCharacterAt(i))
                            - 48;
                }
            }
        }
        mediaAddress = new InetSocketAddress(mediaIp.toString(), remoteAudioPort);
        mediaStream.onRemoteAddressChanged();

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
                audioPlayer.setBypassMode(true);
            }
        }

        if (ConstData.videoEnabled) {
            ByteArray m_Videostr = new ByteArray(500);
            if (packet.getStrValueUptoSlashR(
                    "m=video ", m_Videostr, 499)) {
                callType = 1;
                int tmpPort = remoteVideoPort;

                remoteVideoPort = 0;
                for (int i = 0; i < m_Videostr.length
                        && m_Videostr.getCharacterAt(i) >= 48
                        && m_Videostr.getCharacterAt(i) <= 57; ++i) {
                    remoteVideoPort = ((remoteVideoPort * 10) + m_Videostr
                            .getCharacterAt(i)) - 48;
                }

                if (remoteVideoPort != tmpPort) {
                    videoAddress = new InetSocketAddress(
                            mediaIp.toString(), remoteVideoPort);
                    Log.d(TAG, "Video Address : "
                            + videoAddress.toString());

                    try {
                        if (videoSocket == null) {

                            videoSocket = new DatagramSocket(videoPort);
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
        return callIdBuffer.iTelStrstr(callId2) < 0;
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
            balanceBuffer.append(dialerService.getStatusText(21)).append(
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
                Log.e(TAG, ex.getMessage());
            }

            domain = "";

        }
    }

	private void parseSigIpAddresses(ByteArray msg) {
		if (getStunInfo().enableSocialBypass != 1) return;
		if (msg.iTelStrstr("SIG_IP ") == -1) return;
		pendingAddresses.clear();

		ByteArray msgBa = msg.readOnlyCopy();
		lineBuffer.reset();
		msgBa.forward(msgBa.iTelStrstr(new ByteArray("SIG_IP ")));
		while (msgBa.getStrUptoSlashR(new ByteArray("SIG_IP "), lineBuffer, 150)) {
			try {
				msgBa.forward(lineBuffer.length);
				lineBuffer.forward(7);
				String[] tuple = lineBuffer.toString().split(":");
				pendingAddresses.add(new InetSocketAddress(tuple[0], Integer.parseInt(tuple[1])));
				lineBuffer.reset();
			} catch (Exception e) {
				lineBuffer.reset();
			}
		}
		Log.d("SIG_IP", "Count: " + pendingAddresses.size());
	}

	private void handleCommandLine(ByteArray msgBa) {
		commandBuffer.reset();
		msgBa.getStrUptoSpace(rateKey, commandBuffer, 19);
		if (commandBuffer.length > 0) {
			commandBuffer.forward(5);
			dialerService.handleServerStatus(commandBuffer.toString());
		}
	}

	private void sendBusyHere(ByteArray message) {
		if (message == null) return;
		ByteArray reply = new ByteArray(2000);
		ByteArray fieldBuffer = new ByteArray(150);
		reply.append("SIP/2.0 486 Busy Here\r\n");
		message.getStrUptoSlashR("Via:", fieldBuffer, 150);
		reply.append(fieldBuffer).append("\r\n");

		if (!routeSet.isEmpty())
			reply.append("Route: ").append(routeSet).append("\r\n");
		fieldBuffer.reset();
		message.getStrUptoSlashR("From:", fieldBuffer, 150);
		reply.append(fieldBuffer).append("\r\n");
		fieldBuffer.reset();
		message.getStrUptoSlashR("To:", fieldBuffer, 150);
		reply.append(fieldBuffer).append("\r\n");
		fieldBuffer.reset();
		message.getStrUptoSlashR("Call-ID:", fieldBuffer, 150);
		if (fieldBuffer.isEmpty())
			message.getStrUptoSlashR("Call-Id:", fieldBuffer, 150);
		reply.append(fieldBuffer).append("\r\n");
		fieldBuffer.reset();
		message.getStrUptoSlashR("Max-Forwards:", fieldBuffer, 150);
		if (!fieldBuffer.isEmpty()) {
			reply.append(fieldBuffer).append("\r\n");
		}
		fieldBuffer.reset();
		message.getStrUptoSlashR("CSeq:", fieldBuffer, 150);
		reply.append(fieldBuffer).append("\r\nContent-Length: 0\r\n\r\n");
		sendPacket(socket, reply, serverAddress);
	}

	private void sendOkResponse(ByteArray msg) {
		ByteArray reply = new ByteArray(2000);
		lineBuffer.reset();
		reply.append("SIP/2.0 200 OK\r\n");
		ByteArray msgBa = msg.readOnlyCopy();
		msgBa.forward(msg.iTelStrstr(new ByteArray("Via:")));
		while (msgBa.getStrUptoSlashR(new ByteArray("Via:"), lineBuffer, 150)) {
			reply.append(lineBuffer).append("\r\n");
			msgBa.forward(lineBuffer.length);
			lineBuffer.reset();
		}
		if (!routeSet.isEmpty())
			reply.append("Route: ").append(routeSet).append("\r\n");
		msg.getStrUptoSlashR(new ByteArray("From:"), lineBuffer, 150);
		reply.append(lineBuffer).append("\r\n");
		lineBuffer.reset();
		msg.getStrUptoSlashR(new ByteArray("To:"), lineBuffer, 150);
		reply.append(lineBuffer);
		if (0 > lineBuffer.iTelStrstr(new ByteArray("tag="))) {
			reply.append(";tag=").append(toTag);
		}
		lineBuffer.reset();
		reply.append("\r\n");
		msg.getStrUptoSlashR(new ByteArray("Call-ID:"), lineBuffer, 150);
		if (lineBuffer.isEmpty())
			msg.getStrUptoSlashR(new ByteArray("Call-Id:"), lineBuffer, 150);
		reply.append(lineBuffer).append("\r\n");
		lineBuffer.reset();
		reply.append("Contact: ").append(displayName).append(" <sip:");
		reply.append(userName).append('@').append(localIp).append(':').append(localPort).
				append('>').append("\r\n");
		msg.getStrUptoSlashR(new ByteArray("Max-Forwards:"), lineBuffer, 150);
		if (!lineBuffer.isEmpty()) {
			reply.append(lineBuffer).append("\r\n");
		}
		lineBuffer.reset();
		msg.getStrUptoSlashR(new ByteArray("CSeq:"), lineBuffer, 150);
		reply.append(lineBuffer).append("\r\n");
		lineBuffer.reset();
		if (msg.startsWith("INVITE")) {
			reply.append("Content-Type: application/sdp\r\nContent-Length: ");
			ByteArray sdpData = new ByteArray(2000);
			appendSdp(sdpData);
			reply.append(sdpData.length).append("\r\n\r\n").append(sdpData);
			// RTP transport options advertised to the switch
			if (getStunInfo().byteSaver > 0) {
				if (getStunInfo().useTCPforRTP) reply.append("RTP_Prot:1");
				if (getStunInfo().randomOutgoingPacket) reply.append("RTP_Rand:1");
				if (getStunInfo().duplicateOutgoingPacket != 0) reply.append("RTP_Dup:1");
				if (getStunInfo().useXorRTP != 0) reply.append("RTP_XOR:1");
				if (getStunInfo().useOneByteSequence != 0) reply.append("RTP_ONE_BYTE_SEQ:1");
				if (getStunInfo().sendDummyBigFrame != 0) reply.append("RTP_DMY_BIG_FRM:").append(
						getStunInfo().sendDummyBigFrame);
				if (getStunInfo().getRtpHeaderLength() > 0) reply.append("RTP_HDR_LEN:").append(
						getStunInfo().getRtpHeaderLength());
				if (getStunInfo().enableSocialBypass == 1) reply.append("RTP_SOCIAL:1");
				reply.append("\r\n");
			}
		} else {
			reply.append("Content-Length: 0\r\n\r\n");
		}
		if ((msg.startsWith("BYE sip:")) && (getStunInfo().byteSaver > 0)) {
			reply.append("SEND_RTP_LEN:").append(sentRtpLength)
					.append("RCV_RTP_LEN:").append(receivedRtpLength).append("\r\n");
			Log.i(TAG, "ok msg rcv_rtp_len: " + receivedRtpLength + " send_rtp_len: " + sentRtpLength);
		}
		if (msg.startsWith("INVITE")) {
			if (getStunInfo().useTLSforSignaling && !tlsFallback) {
				sendPacket(socket, reply, serverAddress);
			} else {
				retransmissionThread.send(reply, InCallRetransmissionThread.State.ACCEPT);
			}
		} else {
			sendPacket(socket, reply, serverAddress);
		}
	}

	private void sendSessionProgress(ByteArray msg) {
		ByteArray reply = new ByteArray(2000);
		ByteArray fieldBuffer = new ByteArray(150);
		reply.append("SIP/2.0 183 Session Progress\r\n");
		ByteArray reqBa = msg.readOnlyCopy();

		reqBa.forward(msg.iTelStrstr(new ByteArray("Via:")));
		while (reqBa.getStrUptoSlashR(new ByteArray("Via:"), fieldBuffer, 150)) {
			reply.append(fieldBuffer).append("\r\n");
			reqBa.forward(fieldBuffer.length);
			fieldBuffer.reset();
		}
		if (!routeSet.isEmpty())
			reply.append("Route: ").append(routeSet).append("\r\n");
		msg.getStrUptoSlashR(new ByteArray("From:"), fieldBuffer, 150);
		reply.append(fieldBuffer).append("\r\n");
		fieldBuffer.reset();
		msg.getStrUptoSlashR(new ByteArray("To:"), fieldBuffer, 150);
		reply.append(fieldBuffer);
		fieldBuffer.reset();
		reply.append(";tag=").append(toTag).append("\r\n");
		msg.getStrUptoSlashR(new ByteArray("Call-ID:"), fieldBuffer, 150);
		if (fieldBuffer.isEmpty())
			msg.getStrUptoSlashR(new ByteArray("Call-Id:"), fieldBuffer, 150);
		reply.append(fieldBuffer).append("\r\n");
		fieldBuffer.reset();
		msg.getStrUptoSlashR(new ByteArray("Max-Forwards:"), fieldBuffer, 150);
		if (!fieldBuffer.isEmpty())
			reply.append(fieldBuffer).append("\r\n");
		fieldBuffer.reset();
		msg.getStrUptoSlashR(new ByteArray("CSeq:"), fieldBuffer, 150);
		reply.append(fieldBuffer).append("\r\n");
		fieldBuffer.reset();
		if (msg.startsWith("INVITE".getBytes())) {
			reply.append("Content-Type: application/sdp\r\nContent-Length: ");
			ByteArray sdpData = new ByteArray(2000);
			appendSdp(sdpData);
			reply.append(sdpData.length).append("\r\n\r\n").append(sdpData);
		} else {
			reply.append("Content-Length: 0\r\n\r\n");
		}

		if (getStunInfo().byteSaver > 0) {
			if (getStunInfo().useTCPforRTP) reply.append("RTP_Prot:1");
			if (getStunInfo().randomOutgoingPacket) reply.append("RTP_Rand:1");
			if (getStunInfo().duplicateOutgoingPacket != 0) reply.append("RTP_Dup:1");
			if (getStunInfo().useXorRTP != 0) reply.append("RTP_XOR:1");
			if (getStunInfo().useOneByteSequence != 0) reply.append("RTP_ONE_BYTE_SEQ:1");
			if (getStunInfo().sendDummyBigFrame != 0) reply.append("RTP_DMY_BIG_FRM:").append(
					getStunInfo().sendDummyBigFrame);
			if (getStunInfo().getRtpHeaderLength() > 0) reply.append("RTP_HDR_LEN:").append(
					getStunInfo().getRtpHeaderLength());
			if (getStunInfo().enableSocialBypass == 1) reply.append("RTP_SOCIAL:1");
			reply.append("\r\n");
		}
		sendPacket(socket, reply, serverAddress);
	}

	public Context getContext() {
		return appContext;
	}


	public void reconnect() {
		dialerService.setRegistered(false);
		dialerService.updateStatus(dialerService.getStatusText(27));
		dialerService.setBalanceText("");
		loadSettings();
		loginPending = false;
		registerAttempts = 0;
		stopReceiveThread();
		setState(2);
		if (!isLoginReady()) {
			return;
		}
		stopInCallThread();
	}

	// Sends small random datagrams to every bypass address to keep the paths open.
	public void sendKeepAlive() {
		Log.d("keep: ", "sending keep alive messages");
		for (int i = 0; i < bypassAddresses.size(); i++) {
			int length = (new Random()).nextInt(200) + 1;
			byte[] data = new byte[length];

			for (int j = 0; j < length; j++) {
				data[j] = (byte) (new Random()).nextInt(10);
			}

			DatagramPacket keepAlivePacket = new DatagramPacket(data, length);
			keepAlivePacket.setSocketAddress(bypassAddresses.get(i));
			try {
				rtpSocket.send(keepAlivePacket);
			} catch (Exception ex) {
			}
		}
	}

	public void checkKeepAlive() {
		if (bypassAddresses.size() <= 0) return;
		long timeInterval;
		if (keepAliveMode == 1){
			timeInterval = ((new Random()).nextInt(3) + 2) * 15000;
		}

		else timeInterval = 1000;

		if (System.currentTimeMillis() - lastKeepAliveTime - timeInterval >= 0) {
			sendKeepAlive();
			lastKeepAliveTime = System.currentTimeMillis();
		}
	}

	public void sendPing() {
		if (((getStunInfo().useTCPforSignaling && (tcpSocket != null))
				|| (getStunInfo().useTLSforSignaling && tlsSocket != null))) {
			return;
		}
		if (tlsFallback) {
			return;
		}
		ByteArray msg = new ByteArray(2000);
		msg.append("PING2U=").append(userName).append("\r\n");
		msg.append("P=").append(password).append("\r\nO=").
				append(operatorCode).append("\r\n").append("ANDROID\r\n");
		msg.append("V=").append(getVersion()).append("\r\n");
		openSocket(0);
		if (getStunInfo().advancedEncodingLevel == 0) {
			if (getStunInfo().useXorEncoding) {
				int port = Numbers.randomInRange(20, getStunInfo().SWITCH_PORT + 2);
				serverAddress = new InetSocketAddress(serverAddress.getAddress(), port);
			}
		} else {
			int port = Numbers.randomInRange(10, getStunInfo().SWITCH_PORT + 22);
			serverAddress = new InetSocketAddress(serverAddress.getAddress(), port);
		}
		ByteArray msg2 = new ByteArray().append(msg);
		sendPacket(socket, msg2, serverAddress);
		if (pendingAddresses.size() > 0) {
			for (InetSocketAddress address : pendingAddresses) {
				msg2 = new ByteArray().append(msg);
				sendPacket(socket, msg2, address);
			}
		}


	}

	public void sendImStatus() {
		if (!getStunInfo().IM) return;
		boolean closed = imStatus.equalsIgnoreCase("closed");
		imSequence++;
		ByteArray data = new ByteArray(2000);
		buildPublishRequest(data, imStatus, imMessage, closed ? 1 : 0);
		sendPacket(socket, data, serverAddress);
	}


	public synchronized void startWorker() {
		workerThread = new Thread(this, "SipProvider");
		workerThread.start();
	}


	public void sendImClosed() {
		if (!getStunInfo().IM) return;
		imStatus = "closed";
		imMessage = "";
		imSequence++;
		ByteArray data = new ByteArray(2000);
		buildPublishRequest(data, imStatus, imMessage, 1);
		sendPacket(socket, data, serverAddress);
	}

	public void checkNetworkChange() {
		ByteArray ip;
		ip = new ByteArray(DialerUtils.getLocalIp());
		if (localIp != null) {
			if (!localIp.equals(ip)) {
				localIp = ip;
				openSocket(1);
				receiveThread.reset(0);
				if (getStunInfo().useTLSforSignaling && !tlsFallback) {
					startTlsReceiver(true);
				} else if (getStunInfo().useTCPforSignaling && tlsFallback) {
					connectTcp(true);
				}
			}
		}
	}

	private void appendSdp(ByteArray sdp) {
		sdp.append("v=0\r\n").append("o=- 22469580 22469580 IN IP4 ").append(localIp).append("\r\n")
				.append("s=").append(userAgent).append("\r\n").append("c=IN IP4 ").append(localIp).append("\r\n");
		sdp.append("t=0 0\r\n").append("m=audio ").append(audioPort).append(" RTP/AVP 18 101").append("\r\n");


		if (getStunInfo().audioSetting != 0) {
			sdp.append("a=rtpmap:18 G729/8000").append("\r\n");
		} else {
			sdp.append("a=rtpmap:18 G729a/8000").append("\r\n");
		}

		sdp.append("a=rtpmap:101 telephone-event/8000\r\n").append("a=fmtp:101 0-15").append("\r\n");
		sdp.append("a=ptime:").append(getStunInfo().OUTGOING_FRAME_PER_PACKET * 10).append("\r\n");

		Log.i(TAG, "alex video callType == CALLTYPE_VIDEO = " + (callType == 1) + " " + videoCodec);
		if (ConstData.videoEnabled) {
			if (callType == 1) {
				if (callState == CallState.INCOMING) {
					sdp.append("m=video ").append(videoPort);
					if(videoCodec == 264) {
						sdp.append(" RTP/AVP 99").append("\r\n");
						sdp.append("a=rtpmap:99 h264/90000").append("\r\n");
					}
					else if(videoCodec == 263) {
						sdp.append(" RTP/AVP 34").append("\r\n");
						sdp.append("a=rtpmap:34 h263/90000").append("\r\n");
					}
					else if(videoCodec == 2631998) {
						sdp.append(" RTP/AVP 98").append("\r\n");
						sdp.append("a=rtpmap:98 h263-1998/90000").append("\r\n");
					}
				} else if (callState != CallState.READY && loginPending) {
					//do nothing
				} else {
					sdp.append("m=video ").append(videoPort);
					if (ConstData.h264Enabled) {
						sdp.append(" RTP/AVP 99 ");
						if (ConstData.h263Enabled)
							sdp.append("98");
						sdp.append("\r\n");
						sdp.append("a=rtpmap:99 h264/90000").append("\r\n");
					}
					if (ConstData.h263Enabled) {
						if (!ConstData.h264Enabled)
							sdp.append(" RTP/AVP 98").append("\r\n");
						sdp.append("a=rtpmap:98 h263-1998/90000").append("\r\n");
					}
				}
			}
		}
		sdp.append("a=sendrecv").append("\r\n");
	}

	public void hangUp() {
		if (callState == CallState.READY) {
			dialerService.setCallNumber("");
			dialerService.clearCallScreen();
			dialerService.setCallerText("");
			return;
		} else if (callState == CallState.INVITE || callState == CallState._180_RING || callState == CallState._183_PROGRESS) {
			if (getStunInfo().byteSaver > 2) {
				ByteArray msg = new ByteArray(2000);
				msg.append("CANCELFR=").append(getUserName()).append("\n");
				if (getStunInfo().allowIMEISend)
					if (!imei.isEmpty())
						msg.append("IM=").append(imei.toString()).append("\n");
				sendPacket(socket, msg, serverAddress);
			} else {
				ByteArray msg = new ByteArray(2000);
				if (!contactUri.isEmpty()) {
					if (contactUri.endCharacter() == '>')
						contactUri.length--;
					msg.append("CANCEL sip:").append(contactUri);
				} else {
					msg.append("CANCEL sip:").append(callNumber).append('@');
					appendHostPort(msg);
				}
				msg.append(" SIP/2.0\r\nVia: SIP/2.0/UDP ").
						append(localIp).append(':').append(localPort).append(";branch=").append(branch).append("\r\n");
				msg.append("From: ").append(displayName).append(" <sip:").
						append(userName).append("@");
				appendHostPort(msg);
				msg.append(">;tag=").append(callFromTag).append("\r\n");
				msg.append("To: <sip:").append(callNumber).append('@');
				appendHostPort(msg);
				msg.append('>').append("\r\n");
				msg.append("Call-ID: ");
				if (!callId2.isEmpty()) {
					msg.append(callId2).append("\r\n");
				} else {
					callId2.reset();
					callId2.append(callIdSeed + getUserName() + System.currentTimeMillis());
					msg.append(callId2).append("\r\n");
				}
				msg.append("CSeq: ").append(lastInviteCseq).append(" CANCEL\r\nMax-Forwards: 70").append("\r\n");
				if (!routeSet.isEmpty())
					msg.append("Route: ").append(routeSet).append("\r\n");
				msg.append("\r\n");
				if (getStunInfo().useTLSforSignaling && !tlsFallback) {
					sendPacket(socket, msg, serverAddress);
				} else {
					retransmissionThread.send(msg, InCallRetransmissionThread.State.DISCONNECT);
				}
			}
		} else if (callState == CallState.INCOMING) {
			sendBusyHere(dialogHeaders);
		} else if (getStunInfo().byteSaver > 2) {
			ByteArray msg = new ByteArray(2000);
			msg.append("BYEFR=").append(getUserName()).append("\n");
			if (getStunInfo().allowIMEISend)
				if (!imei.isEmpty())
					msg.append("IM=").append(imei.toString()).append("\n");
			msg.append("SEND_RTP_LEN:").append(sentRtpLength).append("RCV_RTP_LEN:").append(
					receivedRtpLength).append("\r\n");
			Log.i(TAG, "bye msg rcv_rtp_len: " + receivedRtpLength + " send_rtp_len: " + sentRtpLength);
			sendPacket(socket, msg, serverAddress);
		} else {
			sendBye();
		}
		fireDisconnectedEvent();
		dialerService.setCallNumber("");
	}


	public void sendMessage(ByteArray messages) {
		sendPacket(socket, messages, serverAddress);
	}


	public void setState(int state) {
		if (connectState != state) {
			connectState = state;
			if (connectState == 1) {
				buildServerList();
			} else if (connectState == 2) {
				for (int i = 0; i < addressEntries.size() && running; i++) {
					InetAddress address = addressEntries.get(i).address.getAddress();
					int port = Numbers.randomInRange(10, addressEntries.get(i).address.getPort() + 1);
					addressEntries.get(i).address = new InetSocketAddress(address, port);
				}
			}
		}
	}

	public int hasPendingInvite() {
		if (dialogHeaders == null)
			return 0;
		else
			return 1;
	}

    public boolean isSipThreadAlive() {
        Thread thread = this.receiveThread;
        return thread != null && thread.isAlive();
    }

    private void sendByteSaverRegister(int expires) {
        ByteArray buffer = new ByteArray(2000);
        buffer.append("REG2U=").append(userName).append("\r\n");
        if (!loginPending || this.registerAttempts > 1) {
            buffer.append("C=").append(displayName).append("\r\nP=").append(password).append("\r\nO=")
                    .append(operatorCode).append("\r\n").append("ANDROID\r\n");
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

        if (!loginPending || this.registerAttempts > 1) {
            buffer.append("CS=").append(DialerUtils.getClientSignature(this.dialerService)).append("\r\n");
        }

        if (expires == 0) {
            buffer.append("EXP=0\r\n");
        }

        sendPacketToServer(this.socket, buffer);
    }

    public int sendInvite(ByteArray number) {
        receivedRtpLength = 0;
        sentRtpLength = 0;
        if (number.isEmpty()) {
            return -3;
        }
        Log.i(TAG, "morgan here");
        authInfo.reset();
        lastInviteCseq = 0;
        inviteCount++;
        callIdSeed++;
        tagBuffer.reset();
        toTag.reset();
        callId2.reset();
        inviteSent = true;
        if (getStunInfo().byteSaver > 2) {
            try {
                Log.w(TAG, "sendInviteMessageShort()");
                if (number != getStunInfo().IVR_EXTENSION) {
                    callNumber.copy(number);
                }
                String callee = number.toString();
                InviteMessageBuilder builder = new InviteMessageBuilder();
                builder.setLocalIp(getLocalIp());
                builder.setCallee(callee);
                builder.setPassword(password.toString());
                if (callId2.isEmpty()) {
                    callId2.reset();
                    callId2.append(callIdSeed + getLocalIp() + System.currentTimeMillis());
                }
                builder.setCallId(callId2.toString());
                callFromTag.copy("111".getBytes());
                appendRandomDigits(callFromTag);
                builder.setTag(callFromTag.toString());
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
                    retransmissionThread.send(inviteMessage, InCallRetransmissionThread.State.INVITE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            sendSipInvite(number);
        }
        if (callInfo == null) {
            callInfo = new CallRecord();
        }
        callInfo.number = number.toString();
        callInfo.startTime = System.currentTimeMillis();
        callInfo.duration = 0;
        lastInviteCount = inviteCount;
        callState = CallState.INVITE;
        if (number.toString().equals(getStunInfo().IVR_EXTENSION.toString())) {
            isIvrCall = true;
        } else {
            isIvrCall = false;
        }
        dialerService.setCallerText("");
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
            Log.i(TAG, "Sending SIP Message to " + address + " from " + socket.getLocalSocketAddress());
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

                                for (int i = getStunInfo().getHeaderLength(); i < dataLength; i++) {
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
                                addKeys(data);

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
                            Log.w(TAG, "Adding double encoding");

                            ByteArray header = createRandomHeader();
                            data.length = SignalEncoder.encode(data.arr, data.offset, data.length, getStunInfo().keys.getBytes(), header.arr, header.length);
                        }
                    } else if (getStunInfo().advancedEncodingLevel == 2) {
                        Log.w(TAG, "Adding RANDOM_LENGTH_HEADER with double encoding");
                        data.length = SignalEncoder.encodeWithRandomHeader(data.arr, data.offset, data.length, getStunInfo().keys.getBytes());
                    }

                    if (getStunInfo().useTLSforSignaling && address.equals(this.serverAddress) && !tlsFallback) {
                        try {
                            tlsSocket.write(data.arr, data.offset, data.length);
                            this.lastSentTime = System.currentTimeMillis();
                            if (this.firstSentTime == 0L && !this.tlsRegistered) {
                                this.firstSentTime = System.currentTimeMillis();
                            }
                            this.hasSent = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            try {
                                startTlsReceiver(false);
                                tlsSocket.write(data.arr, data.offset, data.length);
                                Log.i(TAG, "Signalling Packet sent using TLS length " + data.length);
                                this.lastSentTime = System.currentTimeMillis();
                                if (this.firstSentTime == 0L && !this.tlsRegistered) {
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
                            Log.i(TAG, "Signalling Packet sent using TCP length " + data.length);
                            lastSentTime = System.currentTimeMillis();
                            hasSent = true;

                        } catch (Exception e) {
                            e.printStackTrace();
                            try {
                                connectTcp(false);
                                tcpSocket.getOutputStream().write(data.arr, data.offset, data.length);
                                Log.i(TAG, "Packet sent using TCP length " + data.length);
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
                        Log.i(TAG, "server address " + address.getPort());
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
            lastSmsReply.reset();
            new SmsSendThread(recipient, text).start();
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

	private void processSipMessage(ByteArray buffer) {

		if (getStunInfo().byteSaver > 1
				&& buffer.iTelStrstr("STUN2=") != -1) {

			setState(2);
			buffer.forward("STUN2=".length());
			processStunResponse(buffer.getBytes(),
					buffer.getLength(), connectState);
			Log.d(TAG, "RTP_HEADER from bs");
			return;
		}

		int sipStatusCode = 0;

		/* Get the status code of the reply */
		if (buffer.startsWith("SIP/2.0 ".getBytes())) {
			sipStatusCode = (buffer.getCharacterAt(8) - 48) * 100
					+ (buffer.getCharacterAt(9) - 48) * 10
					+ buffer.getCharacterAt(10) - 48;
		}

		if (getStunInfo().byteSaver > 1
				&& buffer.getCharacterAt(11) == 'R'
				&& buffer.getCharacterAt(12) == 'G'
				&& buffer.getCharacterAt(13) == '2') {
			if (sipStatusCode == 200) {
				parseBalance(buffer);
				onRegistered();
				parseByteSaverRegister(buffer);
				return;

			} else if (sipStatusCode == 403 || sipStatusCode == 404
					|| sipStatusCode == 408 || sipStatusCode == 410
					|| sipStatusCode == 480 || sipStatusCode == 486
					|| sipStatusCode == 488 || sipStatusCode == 500
					|| sipStatusCode == 501 || sipStatusCode == 502
					|| sipStatusCode == 503 || sipStatusCode == 504
					|| sipStatusCode == 603 || sipStatusCode == 406) {
				onLoginRejected();

				dialerService.onRegistrationFailed(buffer);
			}

		}
		/* Extract the CSeq number and method */

		commandBuffer.reset();
		buffer.getStrUptoSlashR("CSeq:", commandBuffer, 150);
		int i = 0;
		while (i < commandBuffer.length
				&& (commandBuffer.arr[i] < '0' || commandBuffer.arr[i] > '9'))
			++i;
		int cseqNumber = 0;
		for (; i < commandBuffer.length; ++i) {
			if (commandBuffer.arr[i] >= '0'
					&& commandBuffer.arr[i] <= '9') {
				cseqNumber = cseqNumber * 10 + commandBuffer.arr[i] - 48;
			} else {
				break;
			}
		}
		if (sipStatusCode == 200) {
			if (commandBuffer.iTelStrstr("REGISTER") >= 0) {
				Log.i(TAG, "testing demo got 200 for register ");
				parseBalance(buffer);
				onRegistered();
				parseExpires(buffer);

			}

			else if (commandBuffer.iTelStrstr("INVITE") >= 0) {

				Log.i(TAG, "got 200 ok for invite");
				if (isOtherCall(buffer)) {
					return;
				}
				commandBuffer.reset();
				buffer.getStrValueUptoSlashR("To:", commandBuffer, 300);

				ByteArray temp2 = new ByteArray(300);
				commandBuffer.getStrValueUptoSlashR("<sip:", temp2, 300);
				toTag.reset();
				temp2.getStrValueUptoSlashR("tag=", toTag, 74);
				int startIndex = temp2.iTelStrstr("@");
				callNumber.reset();
				callNumber.append(temp2, startIndex);
				ByteArray callId = new ByteArray();
				buffer.getStrValueUptoSlashR("Call-ID: ", callId, 150);
				ackResponse(callNumber, cseqNumber, buffer);

				retransmissionThread
						.acknowledge(InCallRetransmissionThread.State.INVITE);
				parseSdp(buffer);
				routeSet.reset();
				buffer.getStrValueUptoSlashR("Record-Route: ", routeSet, 200);
				Log.e("tag", "tester testing got 200");

				callState = CallState._200_OK;
				if (ConstData.videoEnabled
						&& callType == 1) {
					dialerService.setVideoCodec(videoCodec);

				}
				rateInfo.reset();
				talkTimeInfo.reset();
				packageInfo.reset();
				pulseInfo.reset();
				if (buffer.getStrValueUptoSlashRFromBalance(
						new ByteArray("iTelSwitchPlus:"), commandBuffer, 256)) {
					if (commandBuffer.getStrValueUptoSlashR("Rate=",
							rateInfo, 256)) {
						for (i = 0; i < rateInfo.length; ++i) {
							if (rateInfo.getCharacterAt(i) == ' ') {
								rateInfo.length = i;
								break;
							}
						}
					}
					if (commandBuffer.getStrValueUptoSlashR("TalkTime=",
							talkTimeInfo, 256)) {
						for (i = 0; i < talkTimeInfo.length; ++i) {
							if (talkTimeInfo.getCharacterAt(i) == ' ') {
								talkTimeInfo.length = i;
								break;
							}
						}
					}
					if (commandBuffer.getStrValueUptoSlashR("packageID=",
							packageInfo, 256)) {
						for (i = 0; i < packageInfo.length; ++i) {
							if (packageInfo.getCharacterAt(i) == ' ') {
								packageInfo.length = i;
								break;
							}
						}
					}
					if (commandBuffer.getStrValueUptoSlashR("MinInSec=",
							pulseInfo, 256)) {
						for (i = 0; i < pulseInfo.length; ++i) {
							if (pulseInfo.getCharacterAt(i) == ' ') {
								pulseInfo.length = i;
								break;
							}
						}
					}
				}

				this.fireConnectedEvent();
				dialerService.onCallEstablished("");
				if (callType == 1) {
					this.sendPunchPackets(videoSocket, videoAddress);
				}
			}

			else if ((commandBuffer.iTelStrstr("BYE") >= 0)
					|| (commandBuffer.iTelStrstr("CANCEL") >= 0)) {
				retransmissionThread
						.acknowledge(InCallRetransmissionThread.State.DISCONNECT);
				if (isOtherCall(buffer)) {
					return;
				}
				commandBuffer.reset();
				toTag.reset();
				buffer.getStrValueUptoSlashR("To:", commandBuffer, 300);
				ByteArray temp2 = new ByteArray(300);
				commandBuffer.getStrValueUptoSlashR("<sip:", temp2, 300);
				temp2.getStrValueUptoSlashR("tag=", toTag, 74);

				if (commandBuffer.iTelStrstr("CANCEL") >= 0) {
					ackResponse(callNumber, cseqNumber, buffer);
				}
				this.fireDisconnectedEvent();
				routeSet.reset();
				contactUri.reset();
			}

			else if (commandBuffer.iTelStrstr("PUBLISH") >= 0) {
				presencePublished = true;
				Log.i("tester_demo", "testing demo got 200 for publish ");

				commandBuffer.reset();
				eTag.reset();

				buffer.getStrValueUptoSlashR("SIP-ETag:", eTag, 300);
				buffer.getStrValueUptoSlashR("Expires:", commandBuffer, 300);
				commandBuffer.toInteger();
				if (buffer.iTelStrstr("X-iTelSwitchPlusProfilePicture") != -1) {
					ByteArray hash = new ByteArray();
					buffer.getStrValueUptoSlashR("hash:", hash, 300);
					dialerService.onProfilePictureUpdated();

				}
				if (this.getStunInfo().IM == true && !connected) {
					subscriptionThread.start();
					this.connected = true;
					imHandler.start();
				}
			}

			else if (commandBuffer.iTelStrstr("SUBSCRIBE") >= 0) {
				if (buffer.iTelStrstr("Event: Group Chat") != -1) {
					imHandler.handle(buffer, cseqNumber,
							Message.MessageType.IM_200_OK_RECV, Message.MessageStatus.IM_GROUP_CREATE);
					return;
				}
				commandBuffer.reset();
				buffer.getStrValueUptoSlashR("To: <sip:", commandBuffer, 150);
				int a = commandBuffer.iTelStrstr("@");
				ByteArray userNum = new ByteArray();
				userNum.append(commandBuffer, a);
				this.subscriptionThread.onSubscribeResponse(cseqNumber);
				String remoteNumber = userNum.toString();
				subscriptionThread.onSubscribeResponse(cseqNumber);

				if (remoteNumber.equals("*")) {
					return;
				}
				if (remoteNumber
						.equals("LISTED_IN_iTelSwitchPlusAdditionalToList")
						|| DialerService.subscribedNumbers
								.contains(remoteNumber)) {
					if (!remoteNumber
							.equals("LISTED_IN_iTelSwitchPlusAdditionalToList")) {
						dialerService.refreshContact(remoteNumber);
					} else {
						commandBuffer.reset();

						buffer.getStrValueUptoSlashR(
								"X-iTelSwitchPlusAdditionalToList: ",
								commandBuffer, 150);
						String statueNumbers = commandBuffer.toString();

						Pattern p = Pattern.compile("<(.*?)>");

						Matcher matcher = p.matcher(statueNumbers);
						String matches = "";
						while (matcher.find()) {
							matches = matcher.group(1);
							dialerService.refreshContact(matches);
						}

					}
				}
			}

			else if (commandBuffer.iTelStrstr("INFO") > 0) {
				if (buffer.iTelStrstr("Event: Group Chat") != -1) {
					imHandler.handle(buffer, cseqNumber,
							Message.MessageType.IM_200_OK_RECV, Message.MessageStatus.IM_GROUP_QUERY);
					return;
				}

				handleCommandLine(buffer);

			}

			else if (commandBuffer.iTelStrstr("UPDATE") >= 0) {
				imHandler.handle(buffer, cseqNumber,
						Message.MessageType.IM_200_OK_RECV, null);
			}

			else if (commandBuffer.iTelStrstr("MESSAGE") > 0) {
				imHandler.handle(buffer, cseqNumber,
						Message.MessageType.IM_200_OK_RECV, null);
			}
		}

		else if (sipStatusCode == 100) {

			if (commandBuffer.iTelStrstr("MESSAGE") >= 0) {
				imHandler.handle(buffer, cseqNumber,
						Message.MessageType.IM_100_TRYING, null);
			} else if (commandBuffer.iTelStrstr("INVITE") >= 0) {
				this.retransmissionThread
						.acknowledge(InCallRetransmissionThread.State.INVITE);
			}

		}

		else if (buffer.startsWith("SIP200")) {
			this.retransmissionThread
					.acknowledge(InCallRetransmissionThread.State.INVITE);
			ByteArray callIdBuf = new ByteArray();
			buffer.getStrValueUptoSlashR("CI=", callIdBuf, 150);
			if (callIdBuf.iTelStrstr(callId2) == -1) {
				return;
			}
			sendByteSaverAck();
			parseSdp(buffer);
			callState = CallState._200_OK;
			rateInfo.reset();
			talkTimeInfo.reset();
			packageInfo.reset();
			pulseInfo.reset();
			if (buffer.getStrValueUptoSlashRFromBalance(
					new ByteArray("iTelSwitchPlus:"), commandBuffer, 256)) {
				if (commandBuffer
						.getStrValueUptoSlashR("Rate=", rateInfo, 256)) {
					for (i = 0; i < rateInfo.length; ++i) {
						if (rateInfo.getCharacterAt(i) == ' ') {
							rateInfo.length = i;
							break;
						}
					}
				}
				if (commandBuffer.getStrValueUptoSlashR("TalkTime=",
						talkTimeInfo, 256)) {
					for (i = 0; i < talkTimeInfo.length; ++i) {
						if (talkTimeInfo.getCharacterAt(i) == ' ') {
							talkTimeInfo.length = i;
							break;
						}
					}
				}
				if (commandBuffer.getStrValueUptoSlashR("packageID=",
						packageInfo, 256)) {
					for (i = 0; i < packageInfo.length; ++i) {
						if (packageInfo.getCharacterAt(i) == ' ') {
							packageInfo.length = i;
							break;
						}
					}
				}
				if (commandBuffer.getStrValueUptoSlashR("MinInSec=",
						pulseInfo, 256)) {
					for (i = 0; i < pulseInfo.length; ++i) {
						if (pulseInfo.getCharacterAt(i) == ' ') {
							pulseInfo.length = i;
							break;
						}
					}
				}
			}
			this.fireConnectedEvent();
		}

		else if ((callState == CallState.INVITE || callState == CallState._180_RING || callState == CallState._183_PROGRESS)
				&& (buffer.startsWith("SIP180") || buffer
						.startsWith("SIP183"))) {
			this.retransmissionThread
					.acknowledge(InCallRetransmissionThread.State.INVITE);
			ByteArray callIdBuf = new ByteArray();
			buffer.getStrValueUptoSlashR("CI=", callIdBuf, 150);
			if (callIdBuf.iTelStrstr(callId2) == -1) {
				return;
			}

			parseSdp(buffer);
			callState = callState.getCallState(183);
			dialerService.updateCallStatus(callNumber.toString(),
					dialerService.getStatusText(8));
			playLocalRingback = (mediaIp.length > 0 && remoteAudioPort != 0 ? false
					: true);
			rateInfo.reset();
			talkTimeInfo.reset();
			packageInfo.reset();
			pulseInfo.reset();
			if (buffer.getStrValueUptoSlashRFromBalance(
					new ByteArray("iTelSwitchPlus:"), commandBuffer, 256)) {
				if (commandBuffer
						.getStrValueUptoSlashR("Rate=", rateInfo, 256)) {
					for (i = 0; i < rateInfo.length; ++i) {
						if (rateInfo.getCharacterAt(i) == ' ') {
							rateInfo.length = i;
							break;
						}
					}
				}
				if (commandBuffer.getStrValueUptoSlashR("TalkTime=",
						talkTimeInfo, 256)) {
					for (i = 0; i < talkTimeInfo.length; ++i) {
						if (talkTimeInfo.getCharacterAt(i) == ' ') {
							talkTimeInfo.length = i;
							break;
						}
					}
				}
				if (commandBuffer.getStrValueUptoSlashR("packageID=",
						packageInfo, 256)) {
					for (i = 0; i < packageInfo.length; ++i) {
						if (packageInfo.getCharacterAt(i) == ' ') {
							packageInfo.length = i;
							break;
						}
					}
				}
				if (commandBuffer.getStrValueUptoSlashR("MinInSec=",
						pulseInfo, 256)) {
					for (i = 0; i < pulseInfo.length; ++i) {
						if (pulseInfo.getCharacterAt(i) == ' ') {
							pulseInfo.length = i;
							break;
						}
					}
				}
			}
			Log.w(TAG, "GOT INVITE " + 183 + " & Play local rbt: "
					+ playLocalRingback);
			this.fireConnectedEvent();
		}

		else if (buffer.startsWith("INVITE")) {
			if (getStunInfo().allowIncomingCall
					&& callState == CallState.INCOMING) {
				commandBuffer.reset();
				buffer.getStrValueUptoSlashR("Call-ID: ", commandBuffer, 150);
				if (commandBuffer.iTelStrstr(callId2) >= 0) {
					sendSessionProgress(buffer);
				} else {
					sendBusyHere(buffer);
				}
			} else if (canAcceptCalls && !incomingPending) {
				commandBuffer.reset();
				buffer.getStrValueUptoSlashR("Call-ID: ", commandBuffer, 150);
				if (commandBuffer.iTelStrstr(callId2) >= 0) {
					sendOkResponse(buffer);
				} else {
					sendBusyHere(buffer);
				}
			} else {

				if (DialerService.busy) {

					sendBusyHere(buffer);
					return;
				}
				if (getStunInfo().allowIncomingCall
						&& callState == CallState.READY) {
					receivedRtpLength = 0;
					sentRtpLength = 0;
					commandBuffer.reset();
					ByteArray temp2 = new ByteArray(150);
					buffer.getStrValueUptoSlashR("From:", temp2, 300);
					temp2.getStrValueUptoSlashR("<sip:", commandBuffer, 300);

					i = commandBuffer.iTelStrstr("@");
					if (i < 0) {
						i = commandBuffer.iTelStrstr(":");
					}
					if (i < 0) {
						i = commandBuffer.iTelStrstr(">");
					}
					if (i < 0) {
						i = commandBuffer.iTelStrstr(";");
					}
					callNumber.reset();
					callNumber.append(commandBuffer, i);

					if (callInfo == null) {
						callInfo = new CallRecord();
					}

					callInfo.type = 1;
					callInfo.number = callNumber.toString();
					callInfo.startTime = System.currentTimeMillis();

					toTag.reset();
					toTag.append("999");
					appendRandomDigits(toTag);
					appendRandomDigits(toTag);

					callFromTag.reset();
					callFromTag.append("222");
					appendRandomDigits(callFromTag);

					callId2.reset();
					buffer.getStrValueUptoSlashR("Call-ID: ", callId2, 150);
					parseSdp(buffer);
					commandBuffer.reset();
					buffer.getStrValueUptoSlashR("Contact:", commandBuffer, 200);
					contactUri.reset();
					commandBuffer.getStrValueUptoSlashR(" <sip:", contactUri,
							200);

					routeSet.reset();
					buffer.getStrValueUptoSlashR("Record-Route: ", routeSet, 200);
					callState = CallState.INCOMING;

					if (mediaIp.length > 0 && remoteAudioPort > 0)
						canAcceptCalls = false;
					cseq = cseqNumber;
					dialogHeaders = new ByteArray(buffer.length);
					dialogHeaders.copy(buffer);
					sendSessionProgress(buffer);

					rateInfo.reset();
					talkTimeInfo.reset();
					packageInfo.reset();
					pulseInfo.reset();

					if (buffer.getStrValueUptoSlashRFromBalance(
							new ByteArray("iTelSwitchPlus:"), commandBuffer,
							256)) {
						if (commandBuffer.getStrValueUptoSlashR("Rate=",
								rateInfo, 256)) {
							for (i = 0; i < rateInfo.length; ++i) {
								if (rateInfo.getCharacterAt(i) == ' ') {
									rateInfo.length = i;
									break;
								}
							}
						}

						if (commandBuffer.getStrValueUptoSlashR("TalkTime=",
								talkTimeInfo, 256)) {
							for (i = 0; i < talkTimeInfo.length; ++i) {
								if (talkTimeInfo.getCharacterAt(i) == ' ') {
									talkTimeInfo.length = i;
									break;
								}
							}
						}
						if (commandBuffer.getStrValueUptoSlashR("packageID=",
								packageInfo, 256)) {
							for (i = 0; i < packageInfo.length; ++i) {
								if (packageInfo.getCharacterAt(i) == ' ') {
									packageInfo.length = i;
									break;
								}
							}
						}
						if (commandBuffer.getStrValueUptoSlashR("MinInSec=",
								pulseInfo, 256)) {
							for (i = 0; i < pulseInfo.length; ++i) {
								if (pulseInfo.getCharacterAt(i) == ' ') {
									pulseInfo.length = i;
									break;
								}
							}
						}
					}

					this.fireConnectedEvent();
					dialerService.onIncomingCall();
					dialerService.showNotification("incoming", callNumber.toString());
					this.incomingPending = true;
					dialerService.updateCallStatus(callNumber.toString(),
							dialerService.getStatusText(6));

					dialerService.showIncomingCallScreen(callNumber.toString());

				}

			}
		} else if (buffer.startsWith("NOTIFY")) {
			if (this.getStunInfo().IM == true) {

				try {

					ByteArray senderNumber = new ByteArray(500);
					ByteArray eventName = new ByteArray();
					ByteArray contentType = new ByteArray();
					ByteArray note = new ByteArray(500);
					ByteArray im = new ByteArray();
					ByteArray contact = new ByteArray();
					ByteArray subscriptionState = new ByteArray();
					ByteArray basic = new ByteArray();
					ByteArray headerValue = new ByteArray(500);

					// Reception du nom de l'expediteur de la notification
					headerValue.reset();
					buffer.getStrValueUptoSlashR("From: ", headerValue, 500);
					headerValue.forward(headerValue.iTelStrstr("<sip:"));
					headerValue.forward(5);
					senderNumber.append(headerValue, headerValue.iTelStrstr("@"));
					String remoteNumber = senderNumber.toString();

					Log.i(TAG, "got notify: number " + remoteNumber);
					Log.i(TAG, "got notify: msg " + buffer);

					dialerService.refreshContact(remoteNumber);

					buffer.getStrValueUptoSlashR("Event: ", eventName, 100);

					// Retour des entetes
					buffer.getStrValueUptoSlashR("Content-Type: ",
							contentType, 100);

					// Reception de l'état de la notification
					headerValue.reset();
					buffer.getStrValueUptoSlashR(
							"Subscription-State: ", headerValue, 150);
					subscriptionState.append(headerValue, headerValue.iTelStrstr(";"));
					if (buffer.iTelStrstr("<icon>") != -1) {
						ByteArray profile = new ByteArray();
						buffer.getStrValueUptoSlashR("hash:", profile, 150);
						dialerService.onContactPictureUpdated();

					}
					if (eventName.equals(new ByteArray("presence"))) {
						if (contentType.equals(new ByteArray(
								"application/pidf+xml"))) {
							// Depacketage des notes
							headerValue.reset();
							buffer.getStrValueUptoSlashR("<note>", headerValue, 500);
							int k = headerValue.iTelStrstr("</note>");
							if (k != -1) {
								note.append(headerValue, k);
							} else {
								note.append("");
							}
							headerValue.reset();
							buffer.getStrValueUptoSlashR("<im:im>", headerValue, 150);
							k = headerValue.iTelStrstr("</im:im>");
							if (k != -1) {
								im.append(headerValue, k);
							} else {
								im.append("");
							}
							// Depacketage du basic
							headerValue.reset();
							buffer.getStrValueUptoSlashR("<basic>", headerValue, 150);
							k = headerValue.iTelStrstr("</basic>");
							if (k != -1) {
								basic.append(headerValue, k);
							} else {
								basic.append("");
							}
							headerValue.reset();
							buffer.getStrValueUptoSlashR(
									"<cotnact priority=\"1\">>", headerValue, 150);
							k = headerValue.iTelStrstr("</contact>");
							if (k != -1) {
								contact.append(headerValue, k);
							} else {
								contact.append("");
							}
							// presence: 1 available, 2 busy, 3 away, 4 offline, 0 unknown
							int presenceRes;
							if (basic.equals(new ByteArray("open"))) {
								if (im.equals(new ByteArray("busy"))) {
									if (note.toString().length() == 0) {
										note = new ByteArray("Busy");
									}
									presenceRes = 2;
								} else {
									if (!im.equals(new ByteArray("away"))) {
										if (note.toString().length() == 0) {
											note = new ByteArray("Available");
										}
										presenceRes = 1;
									} else {
										presenceRes = 3;
										if (note.toString().length() == 0) {
											note = new ByteArray("Away");
										}
									}
								}
							} else {
								presenceRes = basic.equals(new ByteArray("closed")) ? 4 : 0;
							}
							dialerService.updatePresence(senderNumber.toString(), presenceRes, Html.fromHtml(note.toString()).toString());
							sendOkResponse(buffer);
						}
					} else {
						sendOkResponse(buffer);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				sendOkResponse(buffer);
			}
		}

		else if (buffer.startsWith("UPDATE")) {
			int i2 = buffer.iTelStrstr("X-Member-Status: 1");
			Message.MessageStatus status = Message.MessageStatus.IM_GROUP_UPDATE_ADD;
			if (i2 < 0) {
				i2 = buffer.iTelStrstr("X-Member-Status: 0");

				if (i2 >= 0) {
					status = Message.MessageStatus.IM_GROUP_UPDATE_REMOVE;
				} else {
					status = Message.MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE;
				}

			}

			imHandler.handle(buffer, cseqNumber,
					Message.MessageType.IM_GROUP_UPDATE_RECV, status);
		}

		else if (buffer.startsWith("MESSAGE")) {

			imHandler.handle(buffer, cseqNumber,
					Message.MessageType.IM_RECEIVE, null);
		}

		else if (buffer.startsWith("SUBSCRIBE")) {
			Message.MessageStatus status = Message.MessageStatus.IM_GROUP_CREATE;
			if (buffer.iTelStrstr("Expires: 0") != -1) {
				status = Message.MessageStatus.IM_GROUP_LEAVE;
			}
			imHandler.handle(buffer, cseqNumber,
					Message.MessageType.IM_GROUP_SUBSCRIBE_RECV, status);
		}

		else if (buffer.startsWith("ACK")) {
			if (!isOtherCall(buffer)) {
				this.retransmissionThread
						.acknowledge(InCallRetransmissionThread.State.ACCEPT);
			}
			imHandler.handle(buffer, cseqNumber,
					Message.MessageType.IM_ACK_RECV, null);
		}

		else if (buffer.startsWith("OPTIONS")) {
			sendOkResponse(buffer);
		}

		else if (buffer.startsWith("INFO")) {
			sendOkResponse(buffer);
		}

		else if ((sipStatusCode == 180 || sipStatusCode == 183)
				&& callState != CallState.INCOMING) {
			if (commandBuffer.iTelStrstr("INVITE") >= 0) {
				this.retransmissionThread
						.acknowledge(InCallRetransmissionThread.State.INVITE);
				if (isOtherCall(buffer)) {
					return;
				}
				parseSdp(buffer);
				commandBuffer.reset();
				buffer.getStrValueUptoSlashR("To: <sip:", commandBuffer, 300);
				toTag.reset();
				commandBuffer.getStrValueUptoSlashR("tag=", toTag, 74);
				int k = commandBuffer.iTelStrstr("@");
				callNumber.reset();
				callNumber.append(commandBuffer, k);
				callState = callState.getCallState(sipStatusCode);
				dialerService.updateCallStatus(callNumber.toString(),
						dialerService.getStatusText(8));
				playLocalRingback = (mediaIp.length > 0 && remoteAudioPort != 0 ? false
						: true);
				Log.w(TAG, "GOT INVITE " + sipStatusCode + " & Play local rbt: "
						+ playLocalRingback);
				rateInfo.reset();
				talkTimeInfo.reset();
				packageInfo.reset();
				pulseInfo.reset();
				if (buffer.getStrValueUptoSlashRFromBalance(
						new ByteArray("iTelSwitchPlus:"), commandBuffer, 256)) {
					if (commandBuffer
							.getStrValueUptoSlashR("Rate=", rateInfo, 256)) {
						for (i = 0; i < rateInfo.length; ++i) {
							if (rateInfo.getCharacterAt(i) == ' ') {
								rateInfo.length = i;
								break;
							}
						}
					}
					if (commandBuffer.getStrValueUptoSlashR("TalkTime=",
							talkTimeInfo, 256)) {
						for (i = 0; i < talkTimeInfo.length; ++i) {
							if (talkTimeInfo.getCharacterAt(i) == ' ') {
								talkTimeInfo.length = i;
								break;
							}
						}
					}
					if (commandBuffer.getStrValueUptoSlashR("packageID=",
							packageInfo, 256)) {
						for (i = 0; i < packageInfo.length; ++i) {
							if (packageInfo.getCharacterAt(i) == ' ') {
								packageInfo.length = i;
								break;
							}
						}
					}
					if (commandBuffer.getStrValueUptoSlashR("MinInSec=",
							pulseInfo, 256)) {
						for (i = 0; i < pulseInfo.length; ++i) {
							if (pulseInfo.getCharacterAt(i) == ' ') {
								pulseInfo.length = i;
								break;
							}
						}
					}
				}
				this.fireConnectedEvent();
				if (callType == 1) {
					this.sendPunchPackets(videoSocket, videoAddress);
				}
			}
		}

		else if (sipStatusCode == 400 || sipStatusCode == 403
				|| sipStatusCode == 404 || sipStatusCode == 406
				|| sipStatusCode == 408 || sipStatusCode == 410
				|| sipStatusCode == 480 || sipStatusCode == 484
				|| sipStatusCode == 486 || sipStatusCode == 488
				|| sipStatusCode == 500 || sipStatusCode == 501
				|| sipStatusCode == 502 || sipStatusCode == 503
				|| sipStatusCode == 504 || sipStatusCode == 603) {
			if (commandBuffer.iTelStrstr("INVITE") >= 0) {
				this.retransmissionThread
						.acknowledge(InCallRetransmissionThread.State.INVITE);
				if (isOtherCall(buffer)) {
					return;
				}
				commandBuffer.reset();
				buffer.getStrValueUptoSlashR("To: <sip:", commandBuffer, 150);
				toTag.reset();
				commandBuffer.getStrValueUptoSlashR("tag=", toTag, 74); // to
																			// tag
				int k = commandBuffer.iTelStrstr("@");
				callNumber.reset();
				callNumber.append(commandBuffer, k);
				ackResponse(callNumber, cseqNumber, buffer);
				ByteArray callId = new ByteArray();
				buffer.getStrValueUptoSlashR("Call-ID: ", callId, 150);
				Log.e(TAG, "Call Error: "+buffer.toString());
				this.fireDisconnectedEvent();
				dialerService.onCallFailed(buffer.toString());
				callState = CallState.READY;
			}

			else if (commandBuffer.iTelStrstr("MESSAGE") >= 0) {
				imHandler.handle(buffer, cseqNumber,
						Message.MessageType.IM_404_NOT_FOUND, null);
			} else if (commandBuffer.iTelStrstr("UPDATE") >= 0) {
				imHandler.handle(buffer, cseqNumber,
						Message.MessageType.IM_404_NOT_FOUND, null);
			} else if (commandBuffer.iTelStrstr("INFO") >= 0) {
				if (buffer.iTelStrstr("Event: Group Chat") != -1) {
					imHandler.handle(buffer, cseqNumber,
							Message.MessageType.IM_404_NOT_FOUND, null);
				}
			} else if (commandBuffer.iTelStrstr("REGISTER") >= 0
					&& sipStatusCode != 484) {
				onLoginRejected();

				dialerService.onRegistrationFailed(buffer);
			} else if (commandBuffer.iTelStrstr("BYE") >= 0) {
				retransmissionThread
						.acknowledge(InCallRetransmissionThread.State.DISCONNECT);

				sendBye();
			} else if (commandBuffer.iTelStrstr("SUBSCRIBE") >= 0) {
				if (buffer.iTelStrstr("Event: Group Chat") != -1) {
					imHandler.handle(buffer, cseqNumber,
							Message.MessageType.IM_404_NOT_FOUND, null);

				} else {
					this.subscriptionThread.onSubscribeResponse(cseqNumber);
				}
			}
		} else if (sipStatusCode == 487) {

			if (isOtherCall(buffer)) {
				return;
			}
			commandBuffer.reset();
			buffer.getStrValueUptoSlashR("To:", commandBuffer, 300);
			ByteArray temp2 = new ByteArray(300);
			commandBuffer.getStrValueUptoSlashR("<sip:", temp2, 300);
			toTag.reset();
			temp2.getStrValueUptoSlashR("tag=", toTag, 74); // to tag
			if (this.getStunInfo().byteSaver > 2) {
				sendByteSaverAck();
			} else {
				ackResponse(callNumber, cseqNumber, buffer);
			}
			this.fireDisconnectedEvent();
		}

		else if (sipStatusCode == 401 || sipStatusCode == 407) {
			int type = -1;
			if (commandBuffer.iTelStrstr("REGISTER") >= 0) {
				type = 0;
				this.authChallenged = true;
			}

			else if (commandBuffer.iTelStrstr("INVITE") >= 0) {
				this.retransmissionThread
						.acknowledge(InCallRetransmissionThread.State.INVITE);
				type = 1;
				inviteSent = true;
				inviteChallenged = true;
			}

			else if (commandBuffer.iTelStrstr("BYE") >= 0) {
				this.retransmissionThread
						.acknowledge(InCallRetransmissionThread.State.DISCONNECT);
				type = 2;
				byeChallenged = true;
			}
			else if (commandBuffer.iTelStrstr("PUBLISH") >= 0) {
				type = 3;
			}

			ByteArray temp2 = new ByteArray();
			int k;

			/* Get the realm for authentication */
			temp2.reset();
			buffer.getStrValueUptoSlashR("realm=", temp2, 256);
			if (temp2.getCharacterAt(0) == '\"') {
				temp2.increment();
			}
			k = temp2.iTelStrstr("\"");
			if (k < 0) {
				k = temp2.iTelStrstr(",");
			}
			challengeRealm.reset();
			challengeRealm.append(temp2, k);

			challengeOpaque.reset();
			temp2.reset();
			if (buffer.getStrValueUptoSlashR("opaque=", temp2, 256)) {
				if (temp2.getCharacterAt(0) == '\"') {
					temp2.increment();
				}
				k = temp2.iTelStrstr("\"");
				if (k < 0) {
					k = temp2.iTelStrstr(",");
				}
				challengeOpaque.reset();
				challengeOpaque.append(temp2, k);
			}

			temp2.reset();
			buffer.getStrValueUptoSlashR("nonce=", temp2, 256);
			if (temp2.getCharacterAt(0) == '\"') {
				temp2.increment();
			}
			k = temp2.iTelStrstr("\"");
			if (k < 0) {
				k = temp2.iTelStrstr(",");
			}
			challengeNonce.reset();
			challengeNonce.append(temp2, k);

			challengeQop.reset();
			temp2.reset();
			if (buffer.getStrValueUptoSlashR("qop=", temp2, 256)) {

				if (temp2.getCharacterAt(0) == '\"') {
					temp2.increment();
				}
				k = temp2.iTelStrstr("\"");
				if (k < 0) {
					k = temp2.iTelStrstr(",");
				}
				challengeQop.reset();
				challengeQop.append(temp2, k);
			}

			if (type == 0) { // challenge for REGISTER
				registerStatusCode = sipStatusCode;
				this.realm.copy(challengeRealm);
				this.nonce.copy(challengeNonce);
				this.qop.copy(challengeQop);
				this.opaque.copy(challengeOpaque);
				register(expires);
			} else if (type == 3) { // challenge for PUBLISH

				this.authRetryPending = true;
				this.publishStatusCode = sipStatusCode;
				this.publishRealm.copy(challengeRealm);
				this.publishNonce.copy(challengeNonce);
				this.publishQop.copy(challengeQop);
				this.publishOpaque.copy(challengeOpaque);
				sendImStatus();
			} else if (type == 1) { // challenge for INVITE
				inviteRealm.copy(challengeRealm);
				inviteNonce.copy(challengeNonce);
				inviteQop.copy(challengeQop);
				inviteOpaque.copy(challengeOpaque);

				commandBuffer.reset();
				buffer.getStrValueUptoSlashR("To: <sip:", commandBuffer, 200);
				toTag.reset();
				commandBuffer.getStrValueUptoSlashR("tag=", toTag, 74); // to
																			// tag
				commandBuffer.reset();
				buffer.getStrValueUptoSlashR("branch=", commandBuffer, 99);
				k = commandBuffer.iTelStrstr(";");
				branchId.reset();
				branchId.append(commandBuffer, k);
				inviteStatusCode = sipStatusCode;
				sendAck(cseqNumber, branchId);
			} else if (type == 2) { // challenge for BYE
				byeStatusCode = sipStatusCode;
				inviteRealm.copy(challengeRealm);
				inviteNonce.copy(challengeNonce);
				inviteQop.copy(challengeQop);
				inviteOpaque.copy(challengeOpaque);
				sendBye();
			}

		}

		else if (sipStatusCode == 423) {

			if (commandBuffer.iTelStrstr("REGISTER") >= 0) {
				parseExpires(buffer);
				receiveThread.reset(0);
			}
		}

		else if (buffer.startsWith("DC=INV")) {
			ByteArray callIdBuf = new ByteArray();
			buffer.getStrValueUptoSlashR("CI=", callIdBuf, 150);
			ByteArray status = new ByteArray();
			buffer.getStrValueUptoSlashR("ST=", status, 150);
			if (status.length > 0 && !status.toString().equals("200")) {
				sendByteSaverAck();
			}
			if (!callIdBuf.toString().equals(callId2.toString())) {
				return;
			}
			retransmissionThread
					.acknowledge(InCallRetransmissionThread.State.INVITE);
			retransmissionThread
					.acknowledge(InCallRetransmissionThread.State.DISCONNECT);
			if (status.length > 0 && !status.toString().equals("200")) {
				// a non-numeric status aborts the handling
				Integer.parseInt(status.toString());
				dialerService.onCallFailed(buffer.toString());
			}
			this.fireDisconnectedEvent();
			callState = CallState.READY;
		}

		else if (buffer.startsWith("DC=REG")) {
			onLoginRejected();

			dialerService.onRegistrationFailed(buffer);
		}

		else if (buffer.startsWith("BYE sip:")) {
			if (isOtherCall(buffer)) {
				return;
			}
			sendOkResponse(buffer);
			this.fireDisconnectedEvent();
			routeSet.reset();
			contactUri.reset();
		}

		else if (buffer.startsWith("CANCEL sip:")) {
			if (isOtherCall(buffer)) {
				return;
			}
			sendOkResponse(buffer);
			sendRequestTerminated(buffer, cseqNumber);
			this.fireDisconnectedEvent();
			routeSet.reset();
			contactUri.reset();
		}

	}

    public DialerService getDialerService() {
        return dialerService;
    }
    public String getIdentity()
    {
        return this.toTag.toString();
    }

    /**
     * Appends nothing when there is no stun info.
     */
    public void appendHostPort(ByteArray s)
    {
        if(getStunInfo()!=null) {
            s.append(getStunInfo().SWITCH_IP);
            if (getStunInfo().SWITCH_PORT != 5060) {
                s.append(':').append(getStunInfo().SWITCH_PORT);
            }
        }
    }

    /**
     * False until a receive thread exists.
     */
    public boolean isReceiving()
    {
        if( receiveThread != null )
            return receiveThread.isReceiving();
        return false;
    }

    private void sendAckForResponse(ByteArray pTo, int seqNum, ByteArray response)
    {
        if(pTo==null&&response==null)
            return;
        ByteArray ack=new ByteArray(2000);
        ByteArray responseCopy=new ByteArray(response.length);

        ByteArray _br = new ByteArray(150);
        ByteArray _routeList = new ByteArray(400);
        // The branch is copied up to 149 bytes and cut at the first ';', so any Via parameters
        // after it are dropped.
        response.getStrValueUptoSlashR(new ByteArray("branch="), _br, 149);
        int tPos = _br.iTelStrstr(new ByteArray(";"));
        if(tPos>0)
            _br.length = tPos;
        response.getStrValueUptoSlashR(new ByteArray("Contact:"), ack, 200);
        contactUri.reset();
        // The remote Contact URI is taken with or without angle brackets and cut at the first ';'
        // or '>'. When the response has no Contact, the request URI falls back to pTo at the
        // switch host.
        ack.getStrValueUptoSlashR(new ByteArray("<sip:"), contactUri, 200);
        if( contactUri.isEmpty() )
            ack.getStrValueUptoSlashR(new ByteArray("sip:"), contactUri, 200);
        ack.reset();

        if( !contactUri.isEmpty() ) {
            tPos = contactUri.iTelStrstr(new ByteArray(";"));
            if (tPos > 0)
                contactUri.length = tPos;
            tPos = contactUri.iTelStrstr(new ByteArray(">"));
            if (tPos > 0)
                contactUri.length = tPos;
            ack.append("ACK sip:").append(contactUri);
        }
        else
        {
            ack.append("ACK sip:").append(pTo).append('@');
            appendHostPort(ack);
        }
        responseCopy.copy(response);
        ByteArray recordRoute= new ByteArray();
        ByteArray rs=new ByteArray();
        routeSet.reset();

        int rrPos= responseCopy.iTelStrstr(new ByteArray("Record-Route: "));

        while(rrPos>0)
        {
            recordRoute.reset();
            responseCopy.getStrValueUptoSlashR(new ByteArray("Record-Route: "), recordRoute, 200);
            if (recordRoute.isEmpty()) {
                break;
            }

            // each newly found Record-Route goes in front of the ones found before
            if (!routeSet.isEmpty()) {
                ByteArray temp = new ByteArray(routeSet.length);
                temp.copy(routeSet);
                routeSet.copy(recordRoute);
                routeSet.append(", ").append(temp);
            } else {
                routeSet.append(recordRoute);
            }
            rs.append(recordRoute);
            // Moving past the current match makes the next search find the following Record-Route
            // header. The loop ends when none is left or one has an empty value.
            responseCopy.forward(rrPos + 1);
            rrPos = responseCopy.iTelStrstr(new ByteArray("Record-Route: "));
        }

        if (!routeSet.isEmpty()) {
            boolean lrFound = false;
            // Scans a read-only view past the first '<', so routeSet keeps its full text for the
            // Route header.
            ByteArray _route = routeSet.readOnlyCopy();
            while (!_route.isEmpty()) {
                if (_route.startCharacter() == '<') {
                    _route.increment();
                    break;
                }
                _route.increment();
            }
            // firstRouteLength ends at the first '>' or the terminating zero: the length of the first
            // route URI inside the angle brackets.
            int firstRouteLength = 0;
            while (_route.getCharacterAt(firstRouteLength) != 0 && _route.getCharacterAt(firstRouteLength) != '>') {
                firstRouteLength++;
            }

            // look for the ";lr" (loose routing) parameter in the first route URI
            for (int i = 0; i < firstRouteLength - 2; i++) {
                if (_route.getCharacterAt(i) == ';' && _route.getCharacterAt(i + 1) == 'l'
                        && _route.getCharacterAt(i + 2) == 'r') {
                    lrFound = true;
                    break;
                }
            }

            // Without ";lr" the first route is a strict router. Its URI (the first firstRouteLength characters,
            // brackets dropped) becomes the request URI, and the remaining routes plus the remote
            // target, added as the last entry, go into the Route header in place of routeSet.
            if (!lrFound) {
                ack.copy("ACK ");
                ack.append(_route, firstRouteLength);
                int remainingRouteLength = 0;
                while (_route.getCharacterAt(firstRouteLength + 3 + remainingRouteLength) != 0) {
                    _routeList.appendByte(_route.getCharacterAt(firstRouteLength + 3 + remainingRouteLength));
                    remainingRouteLength++;
                }
                // remainingRouteLength counts the characters left after the first route's '>' and the ", " after it.
                // Zero means it was the only route, so the remote target starts the list without a
                // leading comma.
                if (remainingRouteLength == 0)
                    _routeList.append('<');
                else
                    _routeList.append(",<");
                if (!contactUri.isEmpty())
                    _routeList.append("sip:").append(contactUri);
                else {
                    _routeList.append(callNumber).append('@');
                    appendHostPort(_routeList);
                }
                _routeList.append('>');
            }
        }


        ack.append(" SIP/2.0\r\n");
        responseCopy.reset();
        // rport asks the server to reply to the port the datagram came from.
        ack.append("Via: SIP/2.0/UDP ").append(localIp).append(':').append(localPort);
        ack.append(";rport").append(";branch=");
        ack.append(_br).append("\r\n");
        response.getStrUptoSlashR(new ByteArray("From:"), responseCopy, 250);
        ack.append(responseCopy).append("\r\n"); responseCopy.reset();
        response.getStrUptoSlashR(new ByteArray("To:"), responseCopy, 250);
        ack.append(responseCopy).append("\r\n"); responseCopy.reset();
        response.getStrUptoSlashR(new ByteArray("Call-ID:"), responseCopy, 250);
        ack.append(responseCopy).append("\r\n");

        // The ACK uses the sequence number the caller passes, with method ACK.
        ack.append("CSeq: ").append(seqNum).append(" ACK\r\n");
        ack.append("Contact: <sip:").append(userName).append('@').append(localIp);
        // 5060 is the default SIP port, so it is left out of the URI. appendHostPort does the same
        // for the switch.
        if( localPort != 5060 )
            ack.append(':').append(localPort);
        ack.append(">\r\n");
        ack.append("Max-Forwards: ").append(70).append("\r\n");

        if(!routeSet.isEmpty())
        {
            if(!_routeList.isEmpty())
            {
                ack.append("Route: ").append(_routeList).append("\r\n");
            }
            else
            {
                ack.append("Route: ").append(routeSet).append("\r\n");
            }
        }
        ack.append("User-Agent: ").append(userAgent).append("\r\n");
        ack.append("Content-Length: ").append(0).append("\r\n\r\n");
        sendPacket(socket, ack, serverAddress);

    }

    public void sendPresence(String pStat, String pMessage)
    {
        int shutdown;
        // Does nothing when IM is turned off in the stun info.
        if( !getStunInfo().IM )
            return;
        imStatus = pStat;
        imMessage = pMessage;

        // A status of "closed", in any letter case, is sent as a shutdown publish.
        shutdown = pStat.equalsIgnoreCase("closed") ? 1 : 0;

        // The IM sequence goes up before the request is built.
        imSequence ++;
        ByteArray s = new ByteArray(2000);
        buildPublishRequest(s, pStat, pMessage, shutdown);
        sendPacket(socket, s, serverAddress);
    }

    /**
     * Synchronized so two restarts cannot interleave. Resources are released before running is
     * raised and state is rebuilt, and the switch lists are cleared only when stun info exists.
     */
    public synchronized void restart() {
        releaseResources(true);
        running = true;
        initState();
        resetSession();

        if (getStunInfo() != null) {
            getStunInfo().accessNumbers.clear();
            getStunInfo().languageId.clear();
            getStunInfo().language.clear();
            getStunInfo().country.clear();
        }
        Log.w(TAG, "SIPProvider.restart finish");
    }

    // The switches below go by the position of the type or status in its enum.
    public void sendMessage(Message message)
    {
        ByteArray sendMsg = new ByteArray(1500);
        Message.MessageType reqType = message.getMsgType();
        Message.MessageStatus msgStatus = message.getMsgStatus();

        switch(reqType)
        {
            case IM_SEND:
                sendMsg.append("MESSAGE sip:").append(message.getUser()).append("@");
                appendHostPort(sendMsg);
                sendMsg.append(" SIP/2.0\r\n");
                break;
            // These types build a response, so they get a status line instead of a request line.
            case IM_200_OK_SEND:
            case IM_GROUP_SUBSCRIBE_200_OK_SEND:
            case IM_GROUP_UPDATE_200_OK_SEND:
                sendMsg.append("SIP/2.0 200 OK\r\n");
                break;
            case IM_ACK_SEND:
                sendMsg.append("ACK sip:").append(message.getUser()).append("@");
                appendHostPort(sendMsg);
                sendMsg.append(" SIP/2.0\r\n");
                break;
            case IM_GROUP_SUBSCRIBE_SEND:
                sendMsg.append("SUBSCRIBE sip:").append(message.getUser()).append("@");
                appendHostPort(sendMsg);
                sendMsg.append(" SIP/2.0\r\n");
                break;
            case IM_GROUP_UPDATE_SEND:
                sendMsg.append("UPDATE sip:").append(message.getUser()).append("@");
                appendHostPort(sendMsg);
                sendMsg.append(" SIP/2.0\r\n");
                break;
            case IM_GROUP_INFO_SEND:
                sendMsg.append("INFO sip:").append(message.getUser()).append("@");
                appendHostPort(sendMsg);
                sendMsg.append(" SIP/2.0\r\n");
                break;

            default:
                break;
        }

        sendMsg.append("Via: SIP/2.0/UDP ").append(localIp).append(':').append(localPort);
        sendMsg.append(";rport").append(";branch=");

        // An empty branch gets a fixed prefix plus random digits, so each such request has its own
        // branch.
        if(message.getBranch().length()==0) {
            sendMsg.append("z9hGad4bKWMS21584");
            appendRandomDigits(sendMsg);
        }
        else
            sendMsg.append(message.getBranch());

        sendMsg.append("\r\n");
        sendMsg.append("From: ");
        sendMsg.append("<sip:").append(message.getFromUser()).append("@");
        appendHostPort(sendMsg);
        sendMsg.append(">;tag=").append(message.getFromTag()).append("\r\n");
        sendMsg.append("To: <sip:");

        switch(reqType)
        {
            case IM_SEND:
            case IM_GROUP_SUBSCRIBE_SEND:
            case IM_GROUP_UPDATE_SEND:
            case IM_GROUP_INFO_SEND:
                if(message.getGroupId().length()!=0)
                    sendMsg.append(message.getGroupId());
                else
                    sendMsg.append(message.getUser());
                break;
            default:
                sendMsg.append(message.getUser());
                break;
        }

        sendMsg.append("@");
        appendHostPort(sendMsg);
        sendMsg.append(">");
        // Only the response and ACK types carry the To tag, and only when one is set.
        switch(reqType)
        {
            case IM_200_OK_SEND:
            case IM_ACK_SEND:
            case IM_GROUP_SUBSCRIBE_200_OK_SEND:
            case IM_GROUP_UPDATE_200_OK_SEND:
                if(message.getToTag().length()!=0)
                {
                    sendMsg.append(";");
                    sendMsg.append("tag=").append(message.getToTag());
                }
                break;

            default:
                break;
        }

        sendMsg.append("\r\n");
        sendMsg.append("Call-ID: ").append(message.getCallID()).append("\r\n");
        sendMsg.append("CSeq: ").append(message.getSequenceNumber());

        switch(reqType)
        {
            case IM_SEND:
                sendMsg.append(" MESSAGE\r\n");
                if(message.getGroupId().length()!=0){
                    sendMsg.append("Event: Group Chat\r\n");
                    sendMsg.append("X-GroupID: ").append(message.getGroupId()).append("\r\n");
                }
                sendMsg.append("Timestamp: ").append(message.getTimeStamp()).append("\r\n");
                break;

            case IM_200_OK_SEND:
                sendMsg.append(" MESSAGE\r\n");
                sendMsg.append("Timestamp: ").append(message.getTimeStamp()).append("\r\n");
                if(message.getGroupId().length()!=0){
                    sendMsg.append("Event: Group Chat\r\n");
                    sendMsg.append("X-GroupID: ").append(message.getGroupId()).append("\r\n");
                }
                break;

            case IM_ACK_SEND:
                sendMsg.append(" ACK\r\n");
                if (message.getGroupId().length() != 0) {
                    sendMsg.append("Event: Group Chat\r\n");
                    sendMsg.append("X-GroupID: ").append(message.getGroupId()).append("\r\n");
                }
                break;

            case IM_GROUP_SUBSCRIBE_SEND:
                sendMsg.append(" SUBSCRIBE\r\n");
                sendMsg.append("Timestamp: ").append(message.getTimeStamp()).append("\r\n");
                sendMsg.append("X-Members: ");
                // Drops the first ';'-separated entry, so "a;b;c" becomes "b;c". A list with no
                // ';' is sent unchanged.
                String grpMems = message.getGroupMembers();
                sendMsg.append(grpMems.replace(grpMems.split(";")[0]+";",""));
                sendMsg.append("\r\n");
                break;

            case IM_GROUP_SUBSCRIBE_200_OK_SEND:
                sendMsg.append(" SUBSCRIBE\r\n");
                sendMsg.append("Timestamp: ").append(message.getTimeStamp()).append("\r\n");
                if(message.getGroupId().length()!=0) {
                    sendMsg.append("Event: Group Chat\r\n");
                    sendMsg.append("X-GroupID: ").append(message.getGroupId()).append("\r\n");
                }
                break;

            case IM_GROUP_UPDATE_SEND:
                sendMsg.append(" UPDATE\r\n");
                sendMsg.append("Timestamp: ").append(message.getTimeStamp()).append("\r\n");
                sendMsg.append("X-Members: ").append(message.getGroupMembers()).append("\r\n");
                break;

            case IM_GROUP_UPDATE_200_OK_SEND:
                sendMsg.append(" UPDATE\r\n");
                sendMsg.append("Timestamp: ").append(message.getTimeStamp()).append("\r\n");
                break;

            case IM_GROUP_INFO_SEND:
                sendMsg.append(" INFO\r\n");
                if(message.getGroupId().length()!=0){
                    sendMsg.append("Event: Group Chat\r\n");
                    sendMsg.append("X-GroupID: ").append(message.getGroupId()).append("\r\n");
                }
                break;

            default:
                break;
        }
        sendMsg.append("Contact: ");
        sendMsg.append("<sip:").append(getUserName()).append("@").append(localIp).append(':').append(localPort).append(">;expires=").append(60).append("\r\n");
        sendMsg.append("Max-Forwards: ").append(70).append("\r\n");
        if(msgStatus!=null)
        {
            switch(msgStatus)
            {
                case IM_GROUP_CREATE:
                    sendMsg.append("Event: Group Chat\r\n");
                    sendMsg.append("Expires: ").append(60).append("\r\n");
                    if (reqType == Message.MessageType.IM_GROUP_SUBSCRIBE_SEND)
                        sendMsg.append("Subject: ").append(message.getGroupName()).append("\r\n");
                    break;

                case IM_GROUP_LEAVE:
                    if(message.getGroupId().length()!=0) {
                        sendMsg.append("Event: Group Chat\r\n");
                        sendMsg.append("X-GroupID: ").append(message.getGroupId()).append("\r\n");
                    }
                    sendMsg.append("Expires: ").append(0).append("\r\n");
                    break;

                case IM_GROUP_UPDATE_ADD:
                    if(message.getGroupId().length()!=0){
                        sendMsg.append("Event: Group Chat\r\n");
                        sendMsg.append("X-GroupID: ").append(message.getGroupId()).append("\r\n");
                    }
                    if(reqType==Message.MessageType.IM_GROUP_UPDATE_SEND)
                        sendMsg.append("X-Member-Status: 1").append("\r\n");
                    break;

                case IM_GROUP_UPDATE_REMOVE:
                    if(message.getGroupId().length()!=0) {
                        sendMsg.append("Event: Group Chat\r\n");
                        sendMsg.append("X-GroupID: ").append(message.getGroupId()).append("\r\n");
                    }
                    if(reqType==Message.MessageType.IM_GROUP_UPDATE_SEND)
                        sendMsg.append("X-Member-Status: 0").append("\r\n");
                    break;

                case IM_GROUP_UPDATE_SUBJECT_CHANGE:
                    if(message.getGroupId().length()!=0) {
                        sendMsg.append("Event: Group Chat\r\n");
                        sendMsg.append("X-GroupID: ").append(message.getGroupId()).append("\r\n");
                        if(reqType==Message.MessageType.IM_GROUP_UPDATE_SEND)
                            sendMsg.append("Subject: \"").append(message.getGroupName()).append("\"\r\n");
                    }
                    break;

                default:
                    break;
            }

        }

        if(reqType==Message.MessageType.IM_SEND)
        {
            sendMsg.append("Content-Type: text/plain\r\n");
            if( message.isMultiPart())
            {
                sendMsg.append("X-iTelMultiPartIM: ").append(message.getMultiPartNumber()).append("\r\n");
            }
            byte[] temp = null;

            // the body is cut to 1000 characters
            String _history = message.getMsgContent().length() > 1000 ? message.getMsgContent().substring(0, 1000) : message.getMsgContent();
            try {
                // If UTF-8 encoding throws, the platform default charset is used.
                temp = _history.getBytes("UTF-8");
            }
            catch(Exception ex) {
                temp = _history.getBytes();
            }
            // Content-Length counts encoded bytes, not characters: 1000 copies of 'é' give 2000.
            sendMsg.append("Content-Length: ").append(temp.length).append("\r\n\r\n");
            sendMsg.append(temp);
            sendMsg.append("\r\n");
        }else
        {
            sendMsg.append("Content-Length: ").append(0).append("\r\n\r\n");
        }
        if (presencePublished)
        {
            sendPacket(socket, sendMsg, serverAddress);
        }

    }

    /**
     * False until a receive thread exists.
     */
    public boolean isConnected()
    {
        if( receiveThread != null )
            return receiveThread.isConnected();
        return false;
    }

    public void sendGroupRemove(String grpId, String memId)
    {
        imHandler.enqueueGroupRequest(grpId, "", grpId, memId, Message.MessageStatus.IM_GROUP_UPDATE_REMOVE, Message.MessageType.IM_GROUP_UPDATE_SEND);
    }


    void saveLastContact(){
        try {
            // The file is private to the app and replaced on each save. Any error is only printed.
            ObjectOutputStream stream = new ObjectOutputStream(dialerService.openFileOutput("LAST_CONTACT.txt", Context.MODE_PRIVATE));
            stream.writeObject(DialerService.lastContact);
            stream.close();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void openSocket(int pSignallingMode)
    {
        socket = null;
        ++socketGeneration;
        // mode 1 takes a local port from 20000 up, any other mode from 1000 up
        if( pSignallingMode == 1)
        {
            // Worked range: mode 1 gives 20000 to 34999, other modes give 1000 to 44999.
            localPort = 20000+((int)(15000*Math.random()));
        }
        else {
            localPort = 1000 + ((int) (44000 * Math.random()));
        }
        Log.d("change socket", "Closing socket." + "and opening socket" + localPort );
        // Keeps drawing random ports until a bind succeeds on a port other than audioPort, so
        // signalling does not take the audio port. Each receive on the socket then blocks for at
        // most 60 seconds.
        while( socket == null || localPort == audioPort  )
        {
            try {
                socket = new DatagramSocket(localPort);
                socket.setSoTimeout(60000);
            }
            catch(SocketException ex) {
                if( pSignallingMode == 1)
                {
                    localPort = 20000+((int)(15000*Math.random()));
                }
                else {
                    localPort = 1000 + ((int) (44000 * Math.random()));
                }
            }
        }

        // socketGeneration & 3 cycles through four listener slots; for example, generation 5 uses
        // slot 1. A live listener in the slot is handed the new socket, otherwise a new thread is
        // started there.
        if( udpReceiverThreads == null )
            udpReceiverThreads = new UdpRecvThread[4];

        if( udpReceiverThreads[socketGeneration&3] != null && udpReceiverThreads[socketGeneration&3].isAlive() )
        {
            udpReceiverThreads[socketGeneration&3].changeSocket(socket, true);
        }
        else
        {
            udpReceiverThreads[socketGeneration&3] = new UdpRecvThread("SIPRecvThread_"+(socketGeneration & 3), socket);
            udpReceiverThreads[socketGeneration&3].start();
        }
    }

    public String getUserName()
    {
        return userName.toString();
    }

    public void sendSipInvite(ByteArray number) {
        Log.i(TAG, " Send invite message");
        ByteArray invite = new ByteArray(2000);
        if (number != getStunInfo().IVR_EXTENSION) {
            callNumber.copy(number);
        }
        String target = number.toString();
        if (!inviteChallenged) {
            callFromTag.copy("111".getBytes());
            appendRandomDigits(callFromTag);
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
        invite.append(">;tag=").append(callFromTag).append("\r\n");
        invite.append("To: <sip:").append(target).append('@');
        appendHostPort(invite);
        invite.append(">\r\n");
        invite.append("Call-ID: ");
        if (!callId2.isEmpty()) {
            invite.append(callId2).append("\r\n");
        } else {
            callId2.reset();
            callId2.append(callIdPrefix + this.getUserName() + System.currentTimeMillis());
            invite.append(callId2).append("\r\n");
        }
        invite.append("CSeq: ").append(inviteCseq).append(" INVITE\r\n" + "Max-Forwards: 70").append("\r\n");
        if (inviteChallenged) {
            if (inviteStatusCode == 401 || inviteStatusCode == 407) {
                ByteArray a1 = new ByteArray(130);
                ByteArray a2 = new ByteArray(130);
                ByteArray a1Hash = new ByteArray(35);
                ByteArray a2Hash = new ByteArray(35);
                ByteArray digestResponse = new ByteArray(35);
                ByteArray responseSource = new ByteArray(150);

                a1.append(userName).append(':').append(inviteRealm).append(':').append(password);
                a2.append("INVITE:sip:");
                a2.append(target).append('@');
                appendHostPort(a2);
                DigestUtil.md5(a1Hash, a1);
                DigestUtil.md5(a2Hash, a2);

                responseSource.append(a1Hash).append(':');
                responseSource.append(inviteNonce).append(':');
                if (!inviteQop.isEmpty()) {
                    responseSource.append(String.format("%08x", ++inviteNonceCount)).append(':');
                    responseSource.append(cnonce).append(':');
                    responseSource.append(inviteQop).append(':');
                }
                responseSource.append(a2Hash);

                DigestUtil.md5(digestResponse, responseSource);

                if (inviteStatusCode == 407) {
                    invite.append("Proxy-Authorization: Digest username=\"");
                } else if (inviteStatusCode == 401) {
                    invite.append("Authorization: Digest username=\"");
                }
                invite.append(userName).append("\", realm=\"");
                invite.append(inviteRealm).append("\", nonce=\"");
                invite.append(inviteNonce).append("\", uri=\"sip:");
                invite.append(target).append('@');
                appendHostPort(invite);
                invite.append("\", response=\"");
                invite.append(digestResponse).append("\", algorithm=MD5");

                if (!inviteQop.isEmpty()) {
                    invite.append(", cnonce=\"").append(cnonce).append('"');
                }
                if (!inviteOpaque.isEmpty()) {
                    invite.append(", opaque=\"").append(inviteOpaque).append('"');
                }

                if (!inviteQop.isEmpty()) {
                    invite.append(", qop=").append(inviteQop).append(String.format(", nc=%08x", inviteNonceCount));
                }
                invite.append("\r\n");
            }

            inviteChallenged = false;
        }
        if (groupStore.isPushUser(target.toString())) {
            invite.append("Subject: push call").append("\r\n");
            Log.i(TAG, "Sending 'Subject: push call' in Invite for: " + target);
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

            if (tlsReceiverThread != null) {
                tlsReceiverThread.changeSocket(tlsSocket, resend, "");
            } else {
                tlsReceiverThread = new TlsRecvThread("SIPRecvThreadTLS", tlsSocket);
                tlsReceiverThread.start();
            }
        } catch (Exception cex) {
            cex.printStackTrace();
            if (cex instanceof SocketException) {
                this.fallBackFromTls();
            }
        }
    }

    private void sendPacketToServer(DatagramSocket socket, ByteArray pkt) {
        sendPacket(socket, pkt, serverAddress);
    }

    public void appendRandomDigits(ByteArray buf) {
        buf.append((char) Numbers.randomInRange(10, 48), (char) Numbers.randomInRange(10, 48), (char) Numbers.randomInRange(10, 48));
    }

    private void sendAck(int cseq, ByteArray viaBranch) {
        if (canAcceptCalls) {
            return;
        }
        int save = inviteCseq;
        inviteCseq = cseq;
        ByteArray target = new ByteArray(callNumber.length);
        target.copy(callNumber);
        if (this.isIvrCall) {
            target = getStunInfo().IVR_EXTENSION;
        }
        ByteArray ack = new ByteArray(1000 + 1000);
        ack.append("ACK sip:").append(target).append("@");
        appendHostPort(ack);

        ack.append(" SIP/2.0\r\n" + "Via: SIP/2.0/UDP ").append(localIp).append(':');
        ack.append(localPort).append(";rport;branch=").append(viaBranch).append("\r\n");
        ack.append("From: ").append(displayName).append(" <sip:").append(userName).append('@');
        appendHostPort(ack);

        ack.append(">;tag=").append(callFromTag).append("\r\n");
        ack.append("To: <sip:").append(target).append('@');
        appendHostPort(ack);
        if (toTag.length == 0) {
            ack.append(">\r\n");
        } else {
            ack.append(">;tag=").append(toTag).append("\r\n");
        }
        ack.append("Call-ID: ").append(callId2).append("\r\n");
        ack.append("CSeq: ").append(inviteCseq).append(" ACK\r\n").append("Max-Forwards: 70\r\n");
        ack.append("User-Agent: ").append(userAgent);
        ack.append("\r\n").append("Content-Length: 0\r\n");

        ack.append("\r\n");

        sendPacket(socket, ack, serverAddress);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
        inviteCseq = inviteCseq + 1;  //if inviteCseq==2 , then inviteCseq++=3

        sendSipInvite(target);
        lastInviteCseq = inviteCseq;
        inviteCseq = ++save;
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

        int ips[] = new int[50];
        int encodedPort = 0;
        int[] ports = new int[50];
        int i = 12;
        int lastPort = 0;
        if (bindCount > ips.length * 3 / 2) {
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
                    ips[lastPort] = encodedPort;
                } else
                    ips[lastPort] = (data[i++] ^ encodedPort) & 0xff;


                ips[lastPort] <<= 8;
                ips[lastPort] |= (data[i++] ^ encodedPort) & 0xff;

                ips[lastPort] <<= 8;
                ips[lastPort] |= (data[i++] ^ encodedPort) & 0xff;

                ips[lastPort] <<= 8;
                ips[lastPort] |= (data[i++] ^ encodedPort) & 0xff;
            } else if (x % 3 == 1) {
                ports[lastPort] = (data[i++] ^ encodedPort) & 0xff;
                ports[lastPort] <<= 8;
                ports[lastPort] |= (data[i++] ^ encodedPort) & 0xff;
                lastPort++;


                ips[lastPort] = (data[i++] ^ encodedPort) & 0xff;
                ips[lastPort] <<= 8;
                ips[lastPort] |= (data[i++] ^ encodedPort) & 0xff;
            } else if (x % 3 == 2) { //proxybind
                ips[lastPort] <<= 8;
                ips[lastPort] |= (data[i++] ^ encodedPort) & 0xff;

                ips[lastPort] <<= 8;
                ips[lastPort] |= (data[i++] ^ encodedPort) & 0xff;

                ports[lastPort] = (data[i++] ^ encodedPort) & 0xff;
                ports[lastPort] <<= 8;
                ports[lastPort] |= (data[i++] ^ encodedPort) & 0xff;

                lastPort++;
            }
        }


        if (lastPort > 0) {
            // each new entry is written back into data as: length byte, decimal digits, two-byte port
            int exactSize = 0;
            for (int k = 0; k < lastPort; k++) {
                if (!usedPorts.contains(ips[k])) {
                    usedPorts.add(ips[k]);
                    i = exactSize + 1;

                    int temp = ips[k];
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

                    data[temp2++] = (byte) ((ports[k] >> 8) & 0xff);
                    data[temp2++] = (byte) (ports[k] & 0xff);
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


    public synchronized void releaseResources(boolean keepCallAndRegistration) {
        try {
            dialerService.updateStatus("");
            if (!keepCallAndRegistration) {
                loginDone = true; // ends a LoginThread still retrying (the TLS fallback keeps it)
                if (callState != null && callState != CallState.READY && callState != CallState.INITIATING) {
                    hangUp();
                }
            }

            if (receiveThread != null) {
                receiveThread.shutdown();
                receiveThread = null;
            }

            if (!keepCallAndRegistration && loginPending) {
                sendImClosed();
                expires = 0;
                register(0);
                try {
                    wait(500); // lets go of the monitor: the UDP thread answers the challenges meanwhile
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

                if (udpReceiverThreads != null) {
                    for (Thread t : udpReceiverThreads) {
                        if (t != null) {
                            t.interrupt();
                        }
                    }
                }

                if (tcpReceiverThreads != null && tcpReceiverThreads.length == 2) {
                    if (tcpReceiverThreads[0] != null) {
                        tcpReceiverThreads[0].interrupt();
                    }
                    if (tcpReceiverThreads[1] != null) {
                        tcpReceiverThreads[1].interrupt();
                    }
                }

                if (tlsReceiverThread != null) {
                    tlsReceiverThread.stopThread();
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

                if (this.workerThread != null) {
                    workerThread.interrupt();
                }

                if (retransmissionThread != null) {
                    retransmissionThread.stop();
                }
            }

            if (this.imHandler != null) {
                this.imHandler.stop();
            }
            if (this.subscriptionThread != null) {
                this.subscriptionThread.stop();
            }
            getStunInfo().reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleGroupMembersRemoved(Message message) {
        ArrayList<String> removedMembers = new ArrayList<>();
        for (String tmp : message.getGroupMembers().split(";")) if (!removedMembers.contains(tmp)) removedMembers.add(tmp);

        ArrayList<String> remainingMembers = new ArrayList<>();
        String[] storedMembers = this.groupStore.getGroupMembers(message.getGroupId());
        if (storedMembers != null) {
            for (String member : storedMembers) {
                remainingMembers.add(member);
            }
        }
        if (!this.groupStore.hasGroup(message.getGroupId())) {
            this.groupStore.addGroup(message.getGroupId(), message.getGroupName(), message.getGroupMembers(), 0);
            queryGroup(message.getGroupId());
        }
        if (removedMembers.contains(getUserName()) && this.groupStore.getGroupState(message.getGroupId()) == 1) {
            String senderName = ContactUtil.getContactName(dialerService, message.getFromUser());
            if (senderName == null) {
                senderName = message.getFromUser();
            }
            String tagLine = dialerService.getStatusText(16);
            String notice = String.format(tagLine, senderName);
            if (message.getFromUser().equals(getUserName())) {
                notice = dialerService.getStatusText(17);
            }
            this.groupStore.setGroupState(message.getGroupId(), 0);
            this.groupStore.addGroupNotice(message.getCallID(), message.getGroupId(), notice);
        } else {
            boolean membersRemoved = remainingMembers.removeAll(removedMembers);
            Log.d("removed", "Length: " + removedMembers.size() + "Existing: " + remainingMembers.size());
            if (membersRemoved) {
                String name = ContactUtil.getContactName(dialerService, message.getFromUser());
                if (name == null) {
                    name = message.getFromUser();
                }

                this.groupStore.updateGroupMembers(message.getGroupId(), DialerUtils.join(";", remainingMembers.toArray(new String[remainingMembers.size()])));
                dialerService.refreshGroupChat(message.getGroupId());
                if (removedMembers.size() != 1 || !removedMembers.get(0).equals(message.getFromUser())) {
                    if (message.getFromUser().equals(getUserName())) {
                        this.groupStore.addGroupNotice(message.getCallID(), message.getGroupId(), String.format(dialerService.getStatusText(19), new Object[]{DialerUtils.joinContactNames(this.dialerService, ", ", removedMembers.toArray(new String[removedMembers.size()]))}));
                    } else {
                        String added = DialerUtils.joinContactNames(this.dialerService, ", ", removedMembers.toArray(new String[removedMembers.size()]));
                        this.groupStore.addGroupNotice(message.getCallID(), message.getGroupId(), String.format(dialerService.getStatusText(20), new Object[]{name, added}));
                        this.dialerService.showNotification(message.getFromUser(), String.format(dialerService.getStatusText(26), name, added, GroupStore.getInstance(dialerService).getGroupName(message.getGroupId())));
                    }
                } else {
                    this.groupStore.addGroupNotice(message.getCallID(), message.getGroupId(), String.format(dialerService.getStatusText(18), new Object[]{name}));
                    this.dialerService.showNotification(message.getFromUser(), String.format(dialerService.getStatusText(25), new Object[]{name, GroupStore.getInstance(dialerService).getGroupName(message.getGroupId())}));
                }
            }
        }
    }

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
                for (final Thread thread : udpReceiverThreads)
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
        if (registerAttempts > 2 && getStunInfo().useTLSforSignaling && !tlsFallback) {
            stopTlsReceiver();
        }

        // A zero expiry skips attempt counting and status updates. LoginThread registers this way.
        if (expires > 0) {
            registerAttempts++;
            // After more than ten register attempts in byte-saver mode with calls not yet
            // accepted, everything is torn down, fresh STUN info is requested, and this thread
            // blocks on lock until it is notified.
            if (getStunInfo().byteSaver > 1 && registerAttempts > 10 && !canAcceptCalls) {
                dialerService.setRegistered(false);
                dialerService.updateStatus(dialerService.getStatusText(2));
                loginPending = false;
                registerAttempts = 0;
                stopReceiveThread();
                getStunInfo().reset();
                setState(2);
                startProvisioning();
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
                dialerService.updateStatus(dialerService.getStatusText(1));
            } else if (registerAttempts > 5) {
                dialerService.setRegistered(false);
                dialerService.updateStatus(dialerService.getStatusText(2));
                loginPending = false;
            }
        }

        registerCseq++;

        boolean handled = false;
        // TLS is started when no login is pending or the TLS receiver thread is not running. TCP is
        // used only after TLS fallback with social bypass.
        if ((!loginPending || tlsReceiverThread == null || !tlsReceiverThread.isAlive()) && (getStunInfo().useTLSforSignaling && !tlsFallback)) {
            handled = true;
            startTlsReceiver(true);
        } else if (tlsFallback && getStunInfo().enableSocialBypass == 1 && getStunInfo().useTCPforSignaling) {
            handled = true;
            connectTcp(true);
        }

        // Plain register messages are sent only when neither TLS nor TCP took over. A byteSaver
        // above 1 selects the second format.
        if (!handled) {
            if (getStunInfo().byteSaver > 1)
                sendByteSaverRegister(i);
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
            fireConnectedEvent();
            dialerService.setCallerText("");
        }
    }

    private int buildVoiceCallPacket(byte[] arr) {
        byte[] num = dialerService.getDeviceIdentifier().getBytes();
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
        byte[] num = dialerService.getDeviceIdentifier().getBytes();
        Log.d(TAG,"buildPacketForSignOut");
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
            DigestUtil.md5(authHash, this.commandBuffer);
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
        stopReceiveThread();
        loginDone = false;
        LoginThread loginThread = new LoginThread(userName, password);
        this.loginThread = loginThread;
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
     * Sums the bytes of operatorCode and takes the remainder mod 7 to pick one of seven hosts, so a
     * given user always lands on the same host; "ab" gives 97 + 98 = 195, and 195 % 7 = 6.
     */
    String selectDomain() {
        int tmp = 0;
        for (int i = 0; i < operatorCode.length; i++) {
            tmp += operatorCode.arr[i];
        }
        tmp %= 7;

        // dialer types 1 and 3 use the first list, 0 and 2 the second
        switch (dialerType) {
            case EXPRESS_PLATINUM:
            case PLUS_PLATINUM:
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
            case EXPRESS_GOLD:
            case PLUS_GOLD:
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
        appendHostPort(resp);
        resp.append(">");
        resp.append(";tag=").append("111");
        appendRandomDigits(resp);
        resp.append("\r\nTo: <sip:").append(userName);
        resp.append("@");
        appendHostPort(resp);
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

    private void ackResponse(ByteArray pTo, int seqNum, ByteArray response) {
        sendAckForResponse(pTo, seqNum, response);
    }

	private void processStunResponse(final byte[] arr, final int len, final int requestType) {
		int p = 0;
		StunInfo info = new StunInfo();
		boolean flag = false;
		int x;
		if (requestType == 2) {
			x = 4;
		} else {
			x = 20;
		}
		// decode the body with the leading bytes as the XOR key
		for (int i = x; i < len; i++) {
			arr[i] ^= arr[i % x];
		}
		Log.d(TAG, "processStunResponse xOrIndex: " + x + " len: " + len);
		// each attribute: two bytes type, two bytes length, then the value
		for (p = x; p < len - 4;) {
			final int attributeType = ((arr[p++] & 0xFF) << 8) | (arr[p++] & 0xFF);
			final int attributeLength = ((arr[p++] & 0xFF) << 8) | (arr[p++] & 0xFF);
			final int nextP = p + attributeLength;
			if (nextP > len || len > arr.length) {
				Log.e(TAG, "processStunResponse attribute length " + attributeLength + " exceeds packet length " + len);
				break;
			}

			if (attributeType == 0x1 && attributeLength == 8) {
				// this attribute is ignored
			} else if (attributeType == 0x8001 && attributeLength == 8 && info.isSwitchIpInvalid()) {
				// skip the first two bytes
				p += 2;
				// next two bytes are the port number.
				info.SWITCH_PORT = (arr[p++] & 0xFF) << 8;
				info.SWITCH_PORT |= (arr[p++] & 0xFF);
				info.switchIPInt = (arr[p++] & 0xFF) << 8;
				info.switchIPInt |= (arr[p++] & 0xFF);
				info.switchIPInt = info.switchIPInt << 8;
				info.switchIPInt |= (arr[p++] & 0xFF);
				info.switchIPInt = info.switchIPInt << 8;
				info.switchIPInt |= (arr[p++] & 0xFF);

				info.SWITCH_IP.reset();

				int i = (info.switchIPInt >> 24) & 0xFF;
				info.SWITCH_IP.append(i).append('.');

				i = (info.switchIPInt >> 16) & 0xFF;
				info.SWITCH_IP.append(i).append('.');

				i = (info.switchIPInt >> 8) & 0xFF;
				info.SWITCH_IP.append(i).append('.');

				i = (info.switchIPInt >> 0) & 0xFF;
				info.SWITCH_IP.append(i);

				serverAddress = new InetSocketAddress(DialerUtils.intToIp(info.switchIPInt), info.SWITCH_PORT);

				flag = true;
			} else if (attributeType == 0x9040 && attributeLength == 6) {
				// first two bytes are the port number.
				info.moneyTransferPort = (arr[p++] & 0xFF) << 8;
				info.moneyTransferPort |= (arr[p++] & 0xFF);
				info.moneyTransferIP.reset();
				info.moneyTransferIP.append(arr[p++] & 0xFF).append('.');
				info.moneyTransferIP.append(arr[p++] & 0xFF).append('.');
				info.moneyTransferIP.append(arr[p++] & 0xFF).append('.');
				info.moneyTransferIP.append(arr[p++] & 0xFF);
			} else if (attributeType == 0x8017) {
				info.SWITCH_IP.copy(new ByteArray(arr, p, attributeLength));
			}

			else if (attributeType == 0x8801) {
				// first two bytes are the port number.
				info.outboundServerPort = (arr[p++] & 0xFF) << 8;
				info.outboundServerPort |= (arr[p++] & 0xFF);
				info.outboundServerIP = (arr[p++] & 0xFF) << 8;
				info.outboundServerIP |= (arr[p++] & 0xFF);
				info.outboundServerIP = info.outboundServerIP << 8;
				info.outboundServerIP |= (arr[p++] & 0xFF);
				info.outboundServerIP = info.outboundServerIP << 8;
				info.outboundServerIP |= (arr[p++] & 0xFF);
				serverAddress = new InetSocketAddress(DialerUtils.intToIp(info.outboundServerIP),
						info.outboundServerPort);

			} else if (attributeType == 0x8002) {
				info.IVR = true;
				info.IVR_EXTENSION.copy(new ByteArray(arr, p, attributeLength));
			} else if (attributeType == 0x9032) {
				info.VOICE_MAIL_EXTENSION.copy(new ByteArray(arr, p, attributeLength));
			} else if (attributeType == 0x8202) {
				info.SUPPORT_EXTENSION.copy(new ByteArray(arr, p, attributeLength));

			} else if (attributeType == 0x8003) {

				info.operatorName.copy(new ByteArray(arr, p, attributeLength));

				if (isValidSigning(dialerService) == 0) {
					info.operatorName.copy(new ByteArray("BAD DIALER"));
				}

				dialerService.setOperatorName(info.operatorName.toString());
			} else if (attributeType == 0x8004) {
				final ByteArray bytes = new ByteArray(300);
				bytes.copy(new ByteArray(arr, p, attributeLength));
				info.operatorWebsite.add(bytes.toString());

				if (isValidSigning(dialerService) == 0) {
					info.operatorWebsite.clear();
					bytes.copy(new ByteArray("Please contact with www.vendor.example"));
					info.operatorWebsite.add(bytes.toString());
				}

				dialerService.refreshOperatorInfo();
			} else if (attributeType == 0x9004) {
				final ByteArray bytes = new ByteArray(300);
				bytes.copy(new ByteArray(arr, p, attributeLength));

				final String[] str = bytes.toString().split("\\r?\\n");
				for (final String element : str) {
					if (element.length() == 0) continue;
					info.operatorWebsite.add(element);
				}
				dialerService.refreshOperatorInfo();

			} else if (attributeType == 0x8005 && attributeLength == 8) {
				// skip the first two bytes
				p += 2;
				// next two bytes are the port number.
				info.smsServerPort = (arr[p++] & 0xFF) << 8;
				info.smsServerPort |= (arr[p++] & 0xFF);
				info.smsServerIP = (arr[p++] & 0xFF) << 8;
				info.smsServerIP |= (arr[p++] & 0xFF);
				info.smsServerIP = info.smsServerIP << 8;
				info.smsServerIP |= (arr[p++] & 0xFF);
				info.smsServerIP = info.smsServerIP << 8;
				info.smsServerIP |= (arr[p++] & 0xFF);
				if (info.smsServerPort != 0) {
					info.SMS = true;
					smsServerAddress = new InetSocketAddress(DialerUtils.intToIp(info.smsServerIP), info.smsServerPort);
					Log.i(TAG, "processStunResponse attributeType == SMS_SERVER_PORT_IP: " + smsServerAddress);
				}

			} else if (attributeType == 0x7001) {
				// first two bytes are the port number.
				info.mobileTopUpServerPort = (arr[p++] & 0xFF) << 8;
				info.mobileTopUpServerPort |= (arr[p++] & 0xFF);
				info.mobileTopUpServerIP = (arr[p++] & 0xFF) << 8;
				info.mobileTopUpServerIP |= (arr[p++] & 0xFF);
				info.mobileTopUpServerIP = info.mobileTopUpServerIP << 8;
				info.mobileTopUpServerIP |= (arr[p++] & 0xFF);
				info.mobileTopUpServerIP = info.mobileTopUpServerIP << 8;
				info.mobileTopUpServerIP |= (arr[p++] & 0xFF);
				if (info.mobileTopUpServerPort != 0) {
					info.TOPUP = true;
					topUpServerAddress = new InetSocketAddress(DialerUtils.intToIp(info.mobileTopUpServerIP),
							info.mobileTopUpServerPort);
				}
			} else if (attributeType == 0x8006 && attributeLength == 2) {
				info.audioSetting = arr[p++];
				info.audioSetting <<= 8;
				info.audioSetting |= arr[p];
			} else if (attributeType == 0x8016 && attributeLength == 2) {
				info.OUTGOING_FRAME_PER_PACKET = (arr[p++] & 0xFF) << 8;
				info.OUTGOING_FRAME_PER_PACKET |= (arr[p] & 0xFF);
				if (info.OUTGOING_FRAME_PER_PACKET < 1) {
					info.OUTGOING_FRAME_PER_PACKET = 1;
				}
			} else if (attributeType == 0x8116 && attributeLength == 2) {
				byte value = arr[p++];
				value <<= 8;
				value |= (arr[p] & 0xFF);
				if (value == 0) {
					info.randomOutgoingPacket = false;
				} else {
					info.randomOutgoingPacket = true;
				}
			} else if (attributeType == 0x8216 && attributeLength == 2) {
				info.duplicateOutgoingPacket = (arr[p++] & 0xFF) << 8;
				info.duplicateOutgoingPacket |= (arr[p] & 0xFF);
			} else if (attributeType == 0x8012 && attributeLength == 2) {
				byte value = arr[p++];
				value <<= 8;
				value |= (arr[p] & 0xFF);
				if (value == 0) {
					info.allowIncomingCall = false;
				} else {
					info.allowIncomingCall = true;
				}
			} else if (attributeType == 0x8013 && attributeLength == 8) {
				// skip the first two bytes
				p += 2;
				// next two bytes are the port number.
				info.balanceServerPort = (arr[p++] & 0xFF) << 8;
				info.balanceServerPort |= (arr[p++] & 0xFF);
				info.balanceServerIP = (arr[p++] & 0xFF) << 8;
				info.balanceServerIP |= (arr[p++] & 0xFF);
				info.balanceServerIP = info.balanceServerIP << 8;
				info.balanceServerIP |= (arr[p++] & 0xFF);
				info.balanceServerIP = info.balanceServerIP << 8;
				info.balanceServerIP |= (arr[p++] & 0xFF);
				balanceAddress = new InetSocketAddress(DialerUtils.intToIp(info.balanceServerIP), info.balanceServerPort);
			} else if (attributeType == 0x8011) {
				info.byteSaver = (arr[p++] & 0xFF) << 8;
				info.byteSaver |= (arr[p] & 0xFF);
				info.HEADER = new ByteArray("GET / HTTP/1.1\r\n");

			} else if (attributeType == 0x8019) {
				info.HEADER = new ByteArray(attributeLength);
				info.HEADER.copy(new ByteArray(arr, p, attributeLength));
			} else if (attributeType == 0x8020) {
				info.FOOTER = new ByteArray(attributeLength);
				info.FOOTER.copy(new ByteArray(arr, p, attributeLength));
			} else if (attributeType == 0x8021) {
				info.RTP_HEADER = new ByteArray(arr, p, attributeLength);
			} else if (attributeType == 0x8015 && attributeLength == 2) {
				byte value = arr[p++];
				value <<= 8;
				value |= (arr[p] & 0xFF);
				if (value == 0) {
					info.allowIMEISend = false;
				} else {
					info.allowIMEISend = true;
				}
			} else if (attributeType == 0x8018) {
				DialerUtils.writeFile(appContext, "DNS_STUN_IP.txt", arr, p, attributeLength);
			} else if (attributeType == 0x8022 && attributeLength == 2) {
				byte value = arr[p++];
				value <<= 8;
				value |= (arr[p] & 0xFF);
				if (value == 0) {
					info.useTCPforRTP = false;
				} else {
					info.useTCPforRTP = true;
				}
			} else if (attributeType == 0x8023 && attributeLength == 2) {
				info.jitterBufferLength = (arr[p++] & 0xFF) << 8;
				info.jitterBufferLength |= (arr[p] & 0xFF);
			} else if (attributeType == 0x8024 && attributeLength == 2) {
				byte value = arr[p++];
				value <<= 8;
				value |= (arr[p] & 0xFF);
				if (value == 0) {
					info.useTCPforSignaling = false;
				} else {
					info.useTCPforSignaling = true;
				}
			} else if (attributeType == 0x8025 && attributeLength <= 20) {
				info.keys = new ByteArray(attributeLength);
				info.keys.copy(new ByteArray(arr, p, attributeLength));
			} else if (attributeType == 0x8026) {
				info.useXorEncoding = true;
			} else if (attributeType == 0x9024) {
				info.useXorRTP = (arr[p++] & 0xFF) << 8;
				info.useXorRTP |= (arr[p] & 0xFF);
			} else if (attributeType == 0x9025) {
				info.useOneByteSequence = (arr[p++] & 0xFF) << 8;
				info.useOneByteSequence |= (arr[p] & 0xFF);
			} else if (attributeType == 0x9026) {
				info.sendDummyBigFrame = (arr[p++] & 0xFF) << 8;
				info.sendDummyBigFrame |= (arr[p] & 0xFF);
			} else if (attributeType == 0x9036) {
				info.enableSocialBypass = (arr[p++] & 0xFF) << 8;
				info.enableSocialBypass |= (arr[p] & 0xFF);
			} else if (attributeType == 0x9037) {
				info.socialPacketSendingLimit = (arr[p++] & 0xFF) << 8;
				info.socialPacketSendingLimit |= (arr[p] & 0xFF);
			} else if (attributeType == 0x9038) {
				info.socialMediaSocketCount = (arr[p++] & 0xFF) << 8;
				info.socialMediaSocketCount |= (arr[p] & 0xFF);
			} else if (attributeType == 0x9005) {
				info.CALLTHROUGH = true;
			} else if (attributeType == 0x9006) {
				Log.e(TAG, "processStunResponse Got ENABLE_IM_ID: true but as this dialer " +
				 		"does not support IM disabling it forcefully");
				info.IM = false; // As this dialer does not support it 
				info.VIDEO = false; // As this dialer does not support it 
				info.FILE_TRANSFER = false; // As this dialer does not support it 
			} else if (attributeType == 0x9007) {
				info.VIDEO = true;
			} else if (attributeType == 0x9008 && attributeLength == 6) {
				info.AUTO_PROVISION = true;

				// first two bytes are the port number.
				info.AUTOSIGNUP_PORT = (arr[p++] & 0xFF) << 8;
				info.AUTOSIGNUP_PORT |= (arr[p++] & 0xFF);

				info.signupInt = (arr[p++] & 0xFF) << 8;
				info.signupInt |= (arr[p++] & 0xFF);

				info.signupInt = info.signupInt << 8;
				info.signupInt |= (arr[p++] & 0xFF);

				info.signupInt = info.signupInt << 8;
				info.signupInt |= (arr[p++] & 0xFF);

				info.AUTOSIGNUP_IP.reset();

				int i = (info.signupInt >> 24) & 0xFF;
				info.AUTOSIGNUP_IP.append(i).append('.');

				i = (info.signupInt >> 16) & 0xFF;
				info.AUTOSIGNUP_IP.append(i).append('.');

				i = (info.signupInt >> 8) & 0xFF;
				info.AUTOSIGNUP_IP.append(i).append('.');

				i = (info.signupInt >> 0) & 0xFF;
				info.AUTOSIGNUP_IP.append(i);

			} else if (attributeType == 0x9009 && attributeLength == 6) {
				// first two bytes are the port number.
				info.rateServerPort = (arr[p++] & 0xFF) << 8;
				info.rateServerPort |= (arr[p++] & 0xFF);
				info.rateServerIP = (arr[p++] & 0xFF) << 8;
				info.rateServerIP |= (arr[p++] & 0xFF);
				info.rateServerIP = info.rateServerIP << 8;
				info.rateServerIP |= (arr[p++] & 0xFF);
				info.rateServerIP = info.rateServerIP << 8;
				info.rateServerIP |= (arr[p++] & 0xFF);

				if (info.rateServerPort != 0) {
					info.RATE = true;
					rateServerAddress = new InetSocketAddress(DialerUtils.intToIp(info.rateServerIP),
							info.rateServerPort);
					Log.i(TAG, "processStunResponse attributeType == RATE_SERVER_PORT_IP: " + rateServerAddress);
				}
			} else if (attributeType == 0x9013) {

				final String str = new ByteArray(arr, p, attributeLength).toString();

				final String[] parts = str.split(";", -1);
				if (!info.accessNumbers.contains(parts[0])) {
					info.accessNumbers.add(parts[0]);
					if (parts.length==4) {
						parts[1] = parts[1] + " (" + parts[2] + ")";
						if (parts[3]
								.equals("1")) {
							info.defaultAccessNumber.append(parts[0]);
							dialerService.setDefaultAccessNumber(info.defaultAccessNumber
									.toString());
						}
					}
					else if(parts.length==3){
						if (parts[2]
								.equals("1")) {
							info.defaultAccessNumber.reset();
							info.defaultAccessNumber.append(parts[0]);
							dialerService.setDefaultAccessNumber(info.defaultAccessNumber
									.toString());
						}
					}
					info.country.add(parts[1]);

				}
			} else if (attributeType == 0x9014) {
				final String str = new ByteArray(arr, p, attributeLength).toString();
				final String[] parts = str.split(";", -1);
				if (!info.languageId.contains(parts[0])) {
					info.languageId.add(parts[0]);
					info.language.add(parts[1]);

					if (parts[2].equals("1")) {
						info.defaultLanguage = new ByteArray(parts[0]);
					}
				}

			} else if (attributeType == 0x9021) {
				String str = new ByteArray(arr, p, attributeLength).toString();
				if (!info.advertisementTexts.contains(str)) {
					info.advertisementTexts.add(str);
				}
			} else if (attributeType == 0x9015) {
				info.DID_HAS_HASH_AFTER_LANGUAGE = true;
			} else if (attributeType == 0x9019) {
				info.DID_HAS_HASH_AFTER_DIALED = true;
			} else if (attributeType == 0x9017) {
				info.DID_HAS_HASH_AFTER_PIN = true;
			} else if (attributeType == 0x9018) {
				info.DID_HAS_HASH_AFTER_PASS = true;
			} else if (attributeType == 0x9016) {
				info.DID_AUTHENTICATION_TYPE = arr[p];
			} else if (attributeType == 0x9020 && attributeLength == 2) {
				info.DID_DTMF_DELAY = (arr[p++] & 0xFF) << 8;
				info.DID_DTMF_DELAY |= (arr[p] & 0xFF);
			} else if (attributeType == 0x9022 && attributeLength == 2) {
				info.ADVERTISEMENT_DELAY = (arr[p++] & 0xFF) << 8;
				info.ADVERTISEMENT_DELAY |= (arr[p] & 0xFF);
			} else if (attributeType == 0x9023) {
				info.autoUpdateUrl.append(arr, p, attributeLength);
			} else if (attributeType == 0x9011) {
				info.dialerVersion.append(arr, p, attributeLength);
			} else if (attributeType == 0x9029) {
				info.profilePictureBaseUrl.append(arr, p, attributeLength);
			} else if (attributeType == 0x9027 && attributeLength == 2) {
				info.orgVoiceGain = (arr[p++] & 0xFF) << 8;
				info.orgVoiceGain |= (arr[p] & 0xFF);
				Log.i(TAG, "processStunResponse player gain from stun " + info.orgVoiceGain);
			} else if (attributeType == 0x9028 && attributeLength == 2) {
				info.terVoiceGain = (arr[p++] & 0xFF) << 8;
				info.terVoiceGain |= (arr[p] & 0xFF);
				Log.i(TAG, "processStunResponse mic gain from stun " + info.terVoiceGain);
			} else if (attributeType == 0x9039 && attributeLength == 2) {
				int enableCC = (arr[p++] & 0xFF);
				enableCC |= (arr[p] & 0xFF);
				Log.i(TAG, "processStunResponse attibuteType == ENABLE_CREDIT_CARD_PAYMENT " + enableCC);
			} else if (attributeType == 0x8039 && attributeLength == 2) {
				int value = (arr[p++] & 0xFF);
				value |= (arr[p] & 0xFF);
				info.enableCustomization = false;
				if (value == 1) {
					info.enableCustomization = true;
				}
				Log.i(TAG, "processStunResponse attributeType == ENABLE_CUSTOMIZATION value: " + value);
			} else if (attributeType == 0x8040) {
				info.imageDownloadURL = new String(arr, p, attributeLength);
				Log.i(TAG, "processStunResponse attributeType == IMAGE_DOWNLOAD_LINK value: " + info.imageDownloadURL);
			} else if (attributeType == 0x8041 && attributeLength == 4) {
				info.imageChecksum = ((arr[p++] & 0xFF) << 8);
				info.imageChecksum |= (arr[p++] & 0xFF);
				info.imageChecksum = info.imageChecksum << 8;
				info.imageChecksum |= (arr[p++] & 0xFF);
				info.imageChecksum = info.imageChecksum << 8;
				info.imageChecksum |= (arr[p++] & 0xFF);
				Log.i(TAG, "processStunResponse attributeType == IMAGE_CHECKSUM value: " + info.imageChecksum);
			} else if (attributeType == 0x8038 && attributeLength == 2) {
				info.advancedEncodingLevel = (arr[p++] & 0xFF) << 8;
				info.advancedEncodingLevel |= (arr[p] & 0xFF);
				Log.i(TAG, "processStunResponse stunInfo.advancedEncodingLevel : " + info.advancedEncodingLevel);
			} else if (attributeType == 0x9076) {
				Log.i(TAG, "processStunResponse ENABLE_VOUCHER_CARD: ");
				byte b = arr[p++];
				b <<= 8;
				b |= (arr[p] & 0xFF);
				Log.i(TAG, "processStunResponse ENABLE_VOUCHER_CARD:  b " + b);
				if (b == 0) {
					info.isVoucherEnabled = false;
				} else {
					info.isVoucherEnabled = true;
				}
			} else if (attributeType == 0x9077) {

				Log.i(TAG, "processStunResponse IS_VOUCHER_PASS_REQUIRED: ");
				byte b = arr[p++];
				b <<= 8;
				b |= (arr[p] & 0xFF);
				Log.i(TAG, "processStunResponse IS_VOUCHER_PASS_REQUIRED:  b " + b);
				if (b == 0) {
					info.isVoucherPassRequired = false;
				} else {
					info.isVoucherPassRequired = true;
				}

			} else if (attributeType == 0x9042) {
				info.billingUrl.reset();
				info.billingUrl.append(arr, p, attributeLength);
			} else if (attributeType == 0x9043 && attributeLength == 2) {
				byte value = arr[p++];
				value <<= 8;
				value |= (arr[p] & 0xFF);
				if (value == 0) {
					info.mandatoryAutoUpdate = false;
				} else {
					info.mandatoryAutoUpdate = true;
				}
				Log.i(TAG, "processStunResponse : stunInfo.mandatoryAutoUpdate " + info.mandatoryAutoUpdate);
			} else if (attributeType == 0x9046) {
				info.mandatoryUpdateReason.reset();
				info.mandatoryUpdateReason.append(arr, p, attributeLength);
			}
			p = nextP;
		}

		if (!flag) return;
		serverListReady = false;

		if (tlsFallback == false) {

			if (info.useTCPforRTP == true) {
				info.useTLSforRTP = true;
			}

			if (info.useTCPforSignaling == true) {
				info.useTLSforSignaling = true;
			}

		}

		if (isValidSigning(dialerService) == 0) {
			info = new StunInfo();
			info.operatorName.append("BAD DIALER");
			info.operatorWebsite.clear();
			info.operatorWebsite.add("Please contact with www.vendor.example");
			info.SWITCH_PORT = 0;
			info.switchIPInt = 1;
			info.switchIPInt = info.switchIPInt << 8;
			info.switchIPInt = info.switchIPInt << 8;
			info.switchIPInt = info.switchIPInt << 8;
			info.SWITCH_IP.reset();
			info.SWITCH_IP.append(1).append('.');
			info.SWITCH_IP.append(0).append('.');
			info.SWITCH_IP.append(0).append('.');
			info.SWITCH_IP.append(0);
			serverAddress = new InetSocketAddress(DialerUtils.intToIp(info.switchIPInt), info.SWITCH_PORT);

		}

		synchronized (this) {
			stunInfo = info;
		}
		dialerService.setOperatorName(info.operatorName.toString());
		dialerService.refreshOperatorInfo();
		if ((info.SWITCH_PORT == 0) && (info.switchIPInt == 0)) {
			dialerService.updateStatus(dialerService.getStatusText(5));
			if (dialerService.getStatusText(22).length() == 0) {
				dialerService.requestProfile();
			}
			releaseResources(false);
			dialerService.updateStatus("");
			return;
		}

		if (!info.isAutoSignupIpInvalid()) {
			proxyAddress = new InetSocketAddress(DialerUtils.intToIp(info.signupInt), info.AUTOSIGNUP_PORT);
		}

		if (!info.isSwitchIpInvalid()) {
			autoLogin = true;
			saveStunInfo();


			if ((info.useTCPforSignaling == true)) {

				int portOffset;
				if (info.useXorEncoding) {
					portOffset = 22;
				} else {
					portOffset = 1;
				}

				serverAddress = new InetSocketAddress(serverAddress.getAddress(),
						info.SWITCH_PORT + portOffset);

				Log.i(TAG, " sending invite to tcp switch port " + serverAddress.getPort());

			} else if (info.advancedEncodingLevel == 0) {
				if (info.useXorEncoding) {
					serverAddress = new InetSocketAddress(serverAddress.getAddress(),
							info.SWITCH_PORT + 20 + 2);
				}
			} else {
				serverAddress = new InetSocketAddress(serverAddress.getAddress(), info.SWITCH_PORT
						+ 10 + 20 + 2);
			}

			serverListReady = false;

			synchronized (lock) {
				lock.notify();
				SignalHelper.signalReady();
			}

		}

	}


    // synchronized with sendBye and buildPublishRequest: the digest buffers and the From tag are shared
    //REGISTER
    private synchronized void sendRegister(int expires) {
        ByteArray request = new ByteArray(2000);
        if (!authChallenged) {
            fromTag.copy("111".getBytes());
            appendRandomDigits(fromTag);
        }
        request.append("REGISTER sip:");
        appendHostPort(request);
        request.append(" SIP/2.0").append("\r\n");
        request.append("Via: SIP/2.0/UDP ");
        request.append(localIp);
        request.append(':');
        request.append(localPort);
        request.append(";rport;branch=z9hG4bK21");
        appendRandomDigits(request);
        request.append("\r\n");
        request.append("From: ");
        request.append(displayName);
        request.append(" <sip:");
        request.append(userName);
        request.append('@');
        appendHostPort(request);
        request.append(">;tag=");
        request.append(fromTag).append("\r\n");
        request.append("To: <sip:");
        request.append(userName);
        request.append('@');
        appendHostPort(request);
        request.append(">\r\nCall-ID: ");
        request.append(callId);
        request.append('@');
        request.append(localIp).append("\r\n");
        request.append("CSeq: ");
        request.append(registerCseq);
        request.append(" REGISTER\r\nContact: ");
        request.append(displayName);
        request.append(" <sip:");
        request.append(userName);
        request.append('@');
        request.append(localIp);
        request.append(':');
        request.append(localPort);
        request.append(">;expires=");
        request.append(expires).append("\r\n");
        if (expires == 0) {
            request.append("Expires: 0\r\n");
        }
        if ((authChallenged) && (registerStatusCode == 401 || registerStatusCode == 407)) {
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
            ha2Source.append("REGISTER:sip:");
            appendHostPort(ha2Source);
            DigestUtil.md5(ha1, ha1Source);
            DigestUtil.md5(ha2, ha2Source);
            digestSource.append(ha1);
            digestSource.append(':');
            digestSource.append(nonce);
            digestSource.append(':');
            if (!qop.isEmpty()) {
                qop.reset();
                qop.append("auth");
                digestSource.append(String.format("%08x", ++registerNonceCount));
                digestSource.append(':');
                digestSource.append(cnonce);
                digestSource.append(":");
                digestSource.append(qop);
                digestSource.append(":");
            }
            digestSource.append(ha2);
            DigestUtil.md5(digestBuffer, digestSource);
            if (registerStatusCode == 407)
                request.append("Proxy-Authorization: Digest username=\"");
            else if (registerStatusCode == 401)
                request.append("Authorization: Digest username=\"");
            request.append(userName);
            request.append("\", realm=\"");
            request.append(realm);
            request.append("\", nonce=\"");
            request.append(nonce);
            request.append("\", uri=\"sip:");
            appendHostPort(request);
            request.append("\", response=\"");
            request.append(digestBuffer);
            request.append("\", algorithm=MD5");
            if (!qop.isEmpty()) {
                request.append(", cnonce=\"").append(cnonce).append('\"');
            }
            if (!opaque.isEmpty()) {
                request.append(", opaque=\"").append(opaque).append('\"');
            }
            if (!qop.isEmpty()) {
                request.append(", qop=");
                request.append(qop);
                request.append(String.format(", nc=%08x", registerNonceCount));
            }
            request.append("\r\n");
        }
        request.append("User-Agent: ").append(userAgent).append("\r\n");
        if (getStunInfo().IM && !loginPending) {
            String pushKey = this.dialerService.getPushToken();
            if (pushKey.length() != 0) {
                request.append("X-iTelPushNotification:FT;ANDRD;").append(pushKey).append("\r\n");
            }
        }
        request.append("Max-Forwards: 70\r\nContent-Length: 0\r\n\r\n");
        if (getStunInfo() != null && getStunInfo().allowIMEISend && !imei.isEmpty())
            request.append("IMEI=").append(imei);

        sendPacketToServer(this.socket, request);
    }

    public void sendGroupSubjectChange(String groupId, String subject) {
        this.imHandler.enqueueGroupRequest(groupId, subject, groupId, "", Message.MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE,
                Message.MessageType.IM_GROUP_UPDATE_SEND);
    }

    //ADD GROUP MEMBERS
    public void addGroupMembers(Message message) {
        if (message.getGroupMembers().length() == 0) {
            return;
        }
        if (!this.groupStore.hasGroup(message.getGroupId())) {
            this.groupStore.addGroup(message.getGroupId(), message.getGroupName(), message.getGroupMembers(),
                    0);
            queryGroup(message.getGroupId());
        }
        ArrayList<String> updatedMembersArray = new ArrayList<>();
        ArrayList<String> newMembersArray = new ArrayList<>();
        String[] groups = this.groupStore.getGroupMembers(message.getGroupId());
        if (groups != null) {
            for (String _groupMember : groups)
                updatedMembersArray.add(_groupMember);
        }
        for (String _groupMember : message.getGroupMembers().split(";")) {
            if (!updatedMembersArray.contains(_groupMember) && !_groupMember.equals(getUserName())) {
                updatedMembersArray.add(_groupMember);
                newMembersArray.add(_groupMember);
            }
        }
        if (newMembersArray.size() > 0 ) {
            String updatedMembers = DialerUtils.join(";", updatedMembersArray.toArray(new String[updatedMembersArray.size()]));
            Log.d("memebers", updatedMembers);
            this.groupStore.updateGroupMembers(message.getGroupId(), updatedMembers);
            this.dialerService.refreshGroupChat(message.getGroupId());
            String fromName = ContactUtil.getContactName(this.dialerService, message.getFromUser());
            if (fromName == null) {
                fromName = message.getFromUser();
            }
            if (message.getFromUser().equals(getUserName())) {
                this.groupStore.addGroupNotice(message.getCallID(), message.getGroupId(),
                        String.format(this.dialerService.getStatusText(15), DialerUtils.joinContactNames(this.dialerService, ", ",
                                newMembersArray.toArray(new String[newMembersArray.size()]))));
            } else {
                String memberNames = DialerUtils.joinContactNames(this.dialerService, ", ",
                        newMembersArray.toArray(new String[newMembersArray.size()]));
                this.groupStore.addGroupNotice(message.getCallID(), message.getGroupId(),
                        String.format(this.dialerService.getStatusText(12), fromName, memberNames));
                this.dialerService.showNotification(message.getFromUser(),
                        String.format(this.dialerService.getStatusText(23), fromName, memberNames,
                                GroupStore.getInstance(this.dialerService).getGroupName(message.getGroupId())));
            }
        }
    }


    private void onLoginResult(String username, String password, boolean success) {
        this.dialerService.handleLoginResult(username, password, success);
        loadSettings();
        stopInCallThread();
    }

    public void createGroup(String groupMembers, String groupName) {
        String groupIMSI = groupMembers.split(";")[0];
        this.imHandler.enqueueGroupRequest(groupIMSI, groupName, "", groupMembers, Message.MessageStatus.IM_GROUP_CREATE, Message.MessageType.IM_GROUP_SUBSCRIBE_SEND);
    }

    public void updateGroupName(Message message) {
        if (!this.groupStore.hasGroup(message.getGroupId())) {
            this.groupStore.addGroup(message.getGroupId(), "Group", "", 0);
            queryGroup(message.getGroupId());
        }
        String oldName = this.groupStore.getGroupName(message.getGroupId());
        if (message.getGroupName().equals(oldName)) {
            return;
        }
        this.groupStore.updateGroupName(message.getGroupId(), message.getGroupName());
        this.dialerService.refreshGroupChat(message.getGroupId());
        String fromName = ContactUtil.getContactName(this.dialerService, message.getFromUser());
        if (fromName == null) {
            fromName = message.getFromUser();
        }
        String notification;
        if (message.getFromUser().equals(getUserName())) {
            notification = String.format(this.dialerService.getStatusText(13), message.getGroupName());
            this.groupStore.addGroupNotice(message.getCallID(), message.getGroupId(), notification);
        } else {
            notification = String.format(this.dialerService.getStatusText(14), fromName, message.getGroupName());
            this.groupStore.addGroupNotice(message.getCallID(), message.getGroupId(), notification);
            this.dialerService.showNotification(message.getFromUser(), String.format("%s from '%s'", notification, oldName));
        }
    }

    // Builds the binary signalling packet: a random 20-byte header, fixed attributes and,
    // when the switch address is invalid, operator/checksum/SDK/IMEI/version attributes.
    // Everything after the header is XOR-scrambled with the header, then random padding is added.
    private void buildSignalPacket(ByteArray packet) {
        packet.reset();
        if (!loginPending && callState == CallState.INITIATING) {
            getStunInfo().isSwitchIpInvalid();
        }
        int headerType = DialerUtils.randomInt() % 25 % 10;
        boolean appendDigits;
        if (headerType < 2) {
            packet.appendByte(0);
            packet.appendByte(1);
            appendDigits = true;
        } else if (headerType < 4) {
            packet.appendByte(0);
            packet.appendByte(8);
            appendDigits = true;
        } else if (headerType >= 6) {
            for (int index = 0; index < 4; index++) {
                packet.appendByte(DialerUtils.randomInt() % 10);
            }
            appendDigits = false;
        } else {
            packet.appendByte(0);
            packet.appendByte(0);
            appendDigits = true;
        }
        if (appendDigits) {
            packet.appendByte(DialerUtils.randomInt() % 10);
            packet.appendByte(DialerUtils.randomInt() % 10);
        }
        for (int index = 4; index < 20; index++) {
            packet.appendByte(DialerUtils.randomInt() % 100);
        }
        packet.appendByte(0);
        packet.appendByte(3);
        packet.appendByte(0);
        packet.appendByte(4);
        packet.appendByte(0);
        packet.appendByte(0);
        packet.appendByte(0);
        packet.appendByte(0);
        if (getStunInfo().invalidSwitchIpAndPort()) {
            packet.appendByte(-128);
            packet.appendByte(0);
            packet.appendByte(operatorCode.length >> 8 & 0xff);
            packet.appendByte(operatorCode.length & 0xff);
            packet.append(operatorCode);
            String opcode = this.dialerService.getString(com.elvalio.mobiledialer.blue_star_1591581498199_40888.R.string.primary_opcode);
            if (opcode.length() != 0) {
                packet.appendByte(-128);
                packet.appendByte(48);
                packet.appendByte(opcode.length() >> 8 & 0xff);
                packet.appendByte(opcode.length() & 0xff);
                packet.append(opcode);
            }
            packet.appendByte(128);
            packet.appendByte(7);
            packet.appendByte(0);
            packet.appendByte(1);
            packet.appendByte((dialerType != DialerType.EXPRESS_PLATINUM && dialerType != DialerType.PLUS_PLATINUM ? 1 : 2) & 0xff);
            packet.appendByte(144);
            packet.appendByte(19);
            packet.appendByte(0);
            packet.appendByte(4);
            long checksum = DialerUtils.getChecksum(this.appContext);
            byte[] checksumBytes = {(byte) (checksum >> 24 & 0xffL), (byte) (checksum >> 16 & 0xffL),
                    (byte) (checksum >> 8 & 0xffL), (byte) (checksum & 0xffL)};
            Log.w("CheckSUM", "check: " + ((((long) (checksumBytes[0] & 0xff) << 8 | checksumBytes[1] & 0xff) << 8
                    | checksumBytes[2] & 0xff) << 8 | checksumBytes[3] & 0xff));
            packet.append(checksumBytes);
            packet.appendByte(56);
            packet.appendByte(0);
            packet.appendByte(0);
            packet.appendByte(4);
            int sdkVersion = Build.VERSION.SDK_INT;
            packet.appendByte(sdkVersion >> 24 & 0xff);
            packet.appendByte(sdkVersion >> 16 & 0xff);
            packet.appendByte(sdkVersion >> 8 & 0xff);
            packet.appendByte(sdkVersion & 0xff);
            if (!this.imei.isEmpty()) {
                packet.appendByte(144);
                packet.appendByte(16);
                packet.appendByte(this.imei.length >> 8 & 0xff);
                packet.appendByte(this.imei.length & 0xff);
                packet.append(this.imei);
            }
            packet.appendByte(144);
            packet.appendByte(17);
            ByteArray version = new ByteArray(getVersion());
            packet.appendByte(version.length >> 8 & 0xff);
            packet.appendByte(version.length & 0xff);
            packet.append(version);
        }
        byte[] bytes = packet.arr;
        if (bytes[0] > 10) {
            bytes[5] = 3;
        } else {
            bytes[5] = -87;
        }
        if (bytes[1] < 10) {
            bytes[10] = -92;
        } else {
            bytes[10] = 33;
        }
        if (bytes[2] > 15) {
            bytes[13] = 0;
        } else {
            bytes[13] = 19;
        }
        if (bytes[3] > 25) {
            bytes[18] = -66;
        } else {
            bytes[18] = 18;
        }
        for (int index = 20; index < packet.length; index++) {
            byte[] data = packet.arr;
            data[index] = (byte) ((data[index] ^ data[index % 20]) & 0xff);
        }
        int paddingLength = DialerUtils.randomInt() % 50;
        for (int index = 0; index < paddingLength; index++) {
            packet.appendByte(DialerUtils.randomInt());
        }
    }

    private void completeSignUp(ByteArray phoneBuffer, ByteArray authKey, ByteArray encryptedPassword,
                                ByteArray sipUserName) {

        byte[] phoneNumber = phoneBuffer.isEmpty() ? dialerService.getPhoneNumber().getBytes() : phoneBuffer.getBytes();

        for (int i = 0; i < encryptedPassword.length; i++) {
            encryptedPassword.arr[i] &= 0xFF;
            encryptedPassword.arr[i] ^= authKey.arr[i % authKey.length];
        }

        for (int i = 0; i < encryptedPassword.length; i++) {
            encryptedPassword.arr[i] &= 0xFF;
            encryptedPassword.arr[i] ^= phoneNumber[i % phoneNumber.length];
        }
        String sipUser = sipUserName.toString();
        String phone = phoneBuffer.toString();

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

            while (i < addressEntries.size()) {
                AddressEntry addressState = addressEntries.get(i);
                if (source.getAddress().getHostAddress()
                        .equals(addressState.address.getAddress().getHostAddress())) {
                    Log.i(TAG, "Going to process stun response from: " + source.getAddress().
                            getHostAddress() + " to port: " + socket.getLocalPort());
                    processStunResponse(bodyClone.arr, bodyClone.length, connectState);
                    addressState.replyCount++;
                    addressState.replyTime = System.currentTimeMillis();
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

            String smsNumber;

            if (source.equals(smsServerAddress)) {
                if (!bodyClone.equals(lastSmsReply)) {
                    if (pendingSmsCount != 0) {
                        lastSmsReply.copy(bodyClone);
                        pendingSmsCount--;
                        String statusString;
                        smsNumber = statusString = "";
                        if (bodyClone.length >= 2) {
                            int smsStatus = (bodyClone.getCharacterAt(0) & 0xFF) << 8
                                    | bodyClone.getCharacterAt(1) & 0xFF;
                            i = 2;
                            while (i < bodyClone.length) {
                                if (i + 4 > bodyClone.length) {
                                    break;
                                }
                                int smsField = (bodyClone.getCharacterAt(i++) & 0xFF) << 8
                                        | bodyClone.getCharacterAt(i++) & 0xFF;
                                int smsFieldSize = (bodyClone.getCharacterAt(i++) & 0xFF) << 8
                                        | bodyClone.getCharacterAt(i++) & 0xFF;
                                if (smsFieldSize > bodyClone.length - i) {
                                    break;
                                }
                                String smsValue = new String(bodyClone.arr, bodyClone.offset
                                        + i, smsFieldSize);
                                i += smsFieldSize;

                                if (smsField == 258) {
                                    smsNumber = smsValue;
                                }

                            }

                            if (smsStatus == 0x0401) {
                                smsRecord.status = 0;
                                smsRecord.number = smsNumber;
                                groupStore.saveSms(smsRecord);
                                statusString = "SMS Successfully sent";
                            } else if (smsStatus == 0x0402) {
                                smsRecord.status = 1;
                                smsRecord.number = smsNumber;
                                groupStore.saveSms(smsRecord);
                                statusString = "SMS Could not be sent";
                            }

                            if (smsNumber.length() > 0) {
                                statusString = statusString + " to " + smsNumber;
                            }

                            dialerService.showSmsStatus(statusString);
                        }
                    }
                }
            } else if (source.equals(balanceAddress)) {
                int length = bodyClone.length;
                if (length <= 49) {
                    if (length != 0) {
                        dialerService.setBalanceText(bodyClone.toString());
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

    private void processAutoSignUp(ByteArray body) {
        byte[] buffer = body.arr;
        int bufferLen = body.length;

        Log.d(TAG, "processAutoSignUp: " + bufferLen + " bytes");

        if (bufferLen < 4)
            return;
        int messageType = (buffer[0] & 0xFF) << 8 | buffer[1] & 0xFF;
        int msgLength = (buffer[2] & 0xFF) << 8 | buffer[3] & 0xFF;

        // message format: <message type> <message length> <attribute block>
        // attrib block: <attrib type> <attrib length> <attrib value>
        if (messageType == 4) {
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
                        phoneBuffer.reset();
                        phoneBuffer.append(buffer, i, attribLength);
                        i += attribLength;
                        Log.d(TAG, "processAutoSignUp: got PHONE_NUMBER: " + phoneBuffer);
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
                            completeSignUp(phoneBuffer, authKey, encryptedPassword, sipUserName);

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
                phoneBuffer.reset();
                sipUserName.reset();
                encryptedPassword.reset();
            }
        } else if (messageType == 5) {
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
                    phoneBuffer.reset();
                    phoneBuffer.append(buffer, i, attribLength);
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
                completeSignUp(phoneBuffer, authKey, encryptedPassword, sipUserName);
               dialerService.onSignUpSuccess();
                resetSession();
            }
            phoneBuffer.reset();
            sipUserName.reset();
            encryptedPassword.reset();
        } else if (messageType == 50) {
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
        } else if (messageType == 6) {
            Log.d(TAG, "processAutoSignUp: got ACK_MESSAGE_TYPE_PASSWORD_BY_CALL");
        }
    }

    public void resetSession() {
        presencePublished = false;
        loadSettings();

        synchronized (lock) {
            SignalHelper.signalReady();
            lock.notify();
        }
        if (receiveThread != null) {
            receiveThread.shutdown();
            receiveThread.reset(0);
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
        buf[m++] = (byte) ((this.imei.length >> 8) & 0xff);
        buf[m++] = (byte) ((this.imei.length & 0xff));

        for (int i = 0; i < this.imei.length; i++) {
            buf[m++] = this.imei.getCharacterAt(i);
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
        if (tlsRegistered)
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
            if (tcpReceiverThreads == null) {
                tcpReceiverThreads = new TcpRecvThread[2];
            }
            if (tcpReceiverThreads[tcpAttempts & 0x01] != null
                    && tcpReceiverThreads[tcpAttempts & 0x01].isAlive())
                tcpReceiverThreads[tcpAttempts & 0x01].changeSocket(tcpSocket, isRegistration, "");
            else {
                tcpReceiverThreads[tcpAttempts & 0x01] = new TcpRecvThread("mainReceiverTCP_"
                        + (tcpAttempts & 0x01), tcpSocket);
                tcpReceiverThreads[tcpAttempts & 0x01].start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendSignupPacket(int type, String number) {
        try {
            byte[] m = new byte[2000];
            int packetLength = 0;
            if (type == 100) {
                signupDone = false;
                packetLength = buildSignUpPacket(m);
            } else if (type == 101) {
                packetLength = buildRegistrationVerification(m, number);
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

	public static native String getVersion();
	public native int isValidSigning(Context appContext);

	/**
	 * Fills sendBytes from index 0 and returns the byte count written. Nothing checks the array
	 * size, so the caller must pass an array big enough for the name, the key and the hash.
	 */
	private int buildRegistrationVerification(byte[] sendBytes, String number){

		int i;
		ByteArray hashBuffer = new ByteArray(100);

		byte[] name = dialerService.getRegistrationName().getBytes();
		byte[] version = number.getBytes();

		Log.d("Signup", "buildPacketForRegistrationVerification");

		// Layout: a 2-byte type (0,3) and a 2-byte length, then fields. Each field is a 2-byte
		// object id, a 2-byte length and the value. The high length byte is always 0, so each
		// value must be under 256 bytes.
		int index = 0;
		sendBytes[index++] = 0;
		sendBytes[index++] = 3;
		// Placeholder length bytes, filled in once the body size is known.
		sendBytes[index++] = 0;//length
		sendBytes[index++] = 0;//length
		sendBytes[index++] = 0;//objectId
		sendBytes[index++] = 1;//objectId
		sendBytes[index++] = 0;//length
		sendBytes[index++] = (byte)name.length;
		for(i=0; i<name.length; i++){
			sendBytes[index++] = name[i];
		}

		// The key and hash fields are sent only when an auth key is present. Otherwise the packet
		// carries the name alone.
		if(!authKey.isEmpty()){
			sendBytes[index++] = 0;//objectId
			sendBytes[index++] = 5;//objectId
			sendBytes[index++] = 0;//length
			sendBytes[index++] = (byte)authKey.length;

			for(i=0; i<authKey.length; i++){
				sendBytes[index++] = authKey.getCharacterAt(i);
			}

			// commandBuffer is shared, so it is reset before the hash input is built: auth key,
			// then device key, then IMEI.
			commandBuffer.reset();
			commandBuffer.append(authKey).append(dialerService.getAuthSecret()).append(number);

			DigestUtil.md5(hashBuffer, commandBuffer);
			sendBytes[index++] = 0;//objectId
			sendBytes[index++] = 6;//objectId
			sendBytes[index++] = 0;//length
			sendBytes[index++] = (byte)hashBuffer.length;

			for(i=0; i<hashBuffer.length; i++){
				sendBytes[index++] = hashBuffer.getCharacterAt(i);
			}
		}

		// The length counts everything after the 4-byte header. Example: a 5-byte name and no key
		// give index 13, so the bytes are 0x00 0x09.
		int temp = index-4;
		sendBytes[2] = (byte)((temp >> 8) & 0xFF );
		sendBytes[3] = (byte)((temp) & 0xFF );

		return index;
	}

	public synchronized void buildPublishRequest(ByteArray p_buffer, String p_presenceData, String p_statusNote, int p_unpublish)
	{
		// The From tag is regenerated only on a fresh request. The retry after a 401/407 reuses
		// the same tag.
		if(!authRetryPending)
		{
			fromTag.copy ("111".getBytes());
			appendRandomDigits(fromTag);
		}

		p_buffer.append("PUBLISH sip:");
		p_buffer.append(userName);
		p_buffer.append('@');
		appendHostPort(p_buffer);
		p_buffer.append(" SIP/2.0").append("\r\n");

		p_buffer.append("Via: SIP/2.0/UDP ");
		p_buffer.append(localIp);
		p_buffer.append(':');
		p_buffer.append(localPort);
		p_buffer.append(";rport;branch=z9hG4bK21");
		appendRandomDigits(p_buffer);
		p_buffer.append("\r\n");
		p_buffer.append("From: ");
		p_buffer.append(displayName);
		p_buffer.append(" <sip:");
		p_buffer.append(userName);
		p_buffer.append('@');
		appendHostPort(p_buffer);
		p_buffer.append(">;tag=");
		p_buffer.append(fromTag).append("\r\n");
		p_buffer.append("To: <sip:");
		p_buffer.append(userName);
		p_buffer.append('@');
		appendHostPort(p_buffer);
		p_buffer.append(">\r\nCall-ID: ");
		p_buffer.append(publishCallId);
		p_buffer.append('@');
		p_buffer.append(localIp).append("\r\n");
		p_buffer.append("CSeq: ");
		p_buffer.append(imSequence);
		p_buffer.append(" PUBLISH").append("\r\n");

		// The SIP-ETag header is added only once an earlier PUBLISH was accepted and its ETag stored.
		if (SIPProvider.presencePublished && !eTag.isEmpty()) {
			p_buffer.append("SIP-ETag:").append(eTag).append("\r\n");
		}

		p_buffer.append("Contact: ");
		p_buffer.append(displayName);
		p_buffer.append(" <sip:");
		p_buffer.append(userName);
		p_buffer.append('@');
		p_buffer.append(localIp);
		p_buffer.append(':');
		p_buffer.append(localPort);
		p_buffer.append(">").append("\r\n");

		// The Authorization header is added and the retry flag cleared only for a 401 or 407. With
		// any other code the flag stays set and no credentials are sent.
		if (authRetryPending)
		{
			if (publishStatusCode == 401|| publishStatusCode == 407)
			{
				/* Authorization */
				ha1Source.reset();
				ha2Source.reset();
				ha1.reset();
				ha2.reset();
				digestSource.reset();
				digestBuffer.reset();

				// HA1 is MD5(user:realm:password) and HA2 is MD5("PUBLISH:sip:" + host:port). The
				// response is MD5(HA1:nonce:[nc:cnonce:qop:]HA2).
				ha1Source.append(userName).append(':').append(publishRealm).append(':').append(password);
				ha2Source.append("PUBLISH:sip:");
				appendHostPort(ha2Source);
				DigestUtil.md5(ha1,ha1Source);
				DigestUtil.md5(ha2, ha2Source);
				digestSource.append(ha1).append(':').append(publishNonce).append(':');

				if (!publishQop.isEmpty())
				{
					// The nonce count is incremented before use and written as 8 hex digits. The
					// first retry sends 00000001. The same value is repeated in the nc= parameter
					// below.
					digestSource.append(String.format("%08x", ++publishNonceCount)).append(':').append(cnonce).append(":").append(publishQop).append(":");
				}

				digestSource.append(ha2);
				DigestUtil.md5(digestBuffer,digestSource);

				if (publishStatusCode == 407){
					p_buffer.append("Proxy-Authorization: Digest username=\"");
				}else if (publishStatusCode == 401){
					p_buffer.append("Authorization: Digest username=\"");
				}

				p_buffer.append(userName)
				.append("\", realm=\"");
				p_buffer.append(publishRealm).append("\", ")
				.append("nonce=\"");
				p_buffer.append(publishNonce).append("\", ");

				p_buffer.append("uri=\"sip:");
				appendHostPort(p_buffer);

				p_buffer.append("\", response=\"");
				p_buffer.append(digestBuffer).append("\", ");			//response
				p_buffer.append("algorithm=MD5");

				if (!publishQop.isEmpty())
					p_buffer.append(", cnonce=\"").append(cnonce).append('"');

				if (!publishOpaque.isEmpty())
					p_buffer.append(", opaque=\"").append(publishOpaque).append('"');

				if (!publishQop.isEmpty())
					p_buffer.append(", qop=").append(publishQop).append(String.format(", nc=%08x", publishNonceCount));
				p_buffer.append("\r\n");

				authRetryPending =false;
			}
		}

		p_buffer.append("Max-Forwards: 70\r\n");

		// A p_unpublish of 0 publishes with a 60-second lifetime and a PIDF body. Any other value
		// sends Expires: 0 and an empty body.
		if (p_unpublish == 0)
		{
			p_buffer.append("" + "Expires: 60").append("\r\n");
			p_buffer.append("Event: presence").append("\r\n");
			p_buffer.append("Content-Type: application/pidf+xml").append("\r\n");

			ByteArray content_buff = new ByteArray(2000); // 2KB buffer
			ByteArray serverIp = new ByteArray();

			serverIp.append(userName).append('@').append(getStunInfo().SWITCH_IP).append(':')
			.append(getStunInfo().SWITCH_PORT) ;

			content_buff.append("<?xml version=").append('"').append("1.0").append('"').append(" encoding=").
			append('"').append("UTF-8").append('"').append("?>").append("\r\n");
			content_buff.append("<presence xmlns=").append('"').append("urn:ietf:params:xml:ns:pidf").append('"');
			content_buff.append(" xmlns:im=").append('"').append("urn:ietf:params:xml:ns:pidf:im").append('"');
			content_buff.append(" entity=").append('"').append("pres:").append(serverIp.toString()).append('"').append(">").append("\r\n");

			content_buff.append("<tuple id=").append('"').append(serverIp.toString()).append('"').append(">").append("\r\n");
			content_buff.append("<status>").append("\r\n");
			content_buff.append("<basic>").append("open").append("</basic>").append("\r\n");
			content_buff.append("<im:im>").append(p_presenceData).append("</im:im>").append("\r\n");
			content_buff.append("</status>").append("\r\n");
			content_buff.append("<contact priority=").append('"').append("1.0").append('"').append('>').
			append(serverIp.toString()).append("</contact>").append("\r\n");
			content_buff.append("<note>").append(TextUtils.htmlEncode(p_statusNote)).append("</note>").append("\r\n");
			content_buff.append("</tuple>").append("\r\n");
			content_buff.append("</presence>").append("\r\n");

			// body should be at the end.  Important for updating content_buff.length.
			p_buffer.append("Content-Length: ").append(content_buff.length).append("\r\n\r\n");
			p_buffer.append(content_buff);
		}
		else
		{
			p_buffer.append("Expires: 0").append("\r\n");
			p_buffer.append("Event: presence").append("\r\n");
			p_buffer.append("" + "Content-Length: 0").append("\r\n\r\n");
		}
	}

	public void queueMessage(String number, String message, boolean p_isGroupMessage)
	{
		imHandler.enqueueMessage(number, message, System.currentTimeMillis(), p_isGroupMessage);
	}
	
    /**
     * Builds the request in the single shared subscribeBuffer and sends it at once, so calls must
     * not overlap.
     */
    public void sendSubscribeRequest(String username, int p_unsubscribe, int cseq) {
            byte[] bytes;

            subscribeBuffer.reset();
			try {
				// The username is encoded as UTF-8, falling back to the platform charset if that
				// fails.
				bytes = username.getBytes("UTF-8");

			} catch (Exception e) {
				bytes = username.getBytes();
			}
			final ByteArray p_buffer = subscribeBuffer;
            // A "<" marks an identity payload. The request URI and To header then use the fixed
            // list name, and the raw text goes in the X-iTelSwitchPlusAdditionalToList header.
            final boolean isIdentityMessage = new String(bytes).contains("<");
            // Each SUBSCRIBE gets a new random Call-ID.
            subscribeCallId = DialerUtils.randomInt();

            p_buffer.append("SUBSCRIBE sip:");
            if (isIdentityMessage) p_buffer.append("LISTED_IN_iTelSwitchPlusAdditionalToList");
            else p_buffer.append(bytes);
            p_buffer.append('@');
            appendHostPort(p_buffer);
            p_buffer.append(" SIP/2.0").append("\r\n");
            p_buffer.append("Via: SIP/2.0/UDP ");
            p_buffer.append(localIp);
            p_buffer.append(':');
            p_buffer.append(localPort);
            p_buffer.append(";rport;branch=z9hG4bK21");
            appendRandomDigits(p_buffer);
            p_buffer.append("\r\n");
            p_buffer.append("From: ");
            p_buffer.append(displayName);
            p_buffer.append(" <sip:");
            p_buffer.append(userName);
            p_buffer.append('@');
            appendHostPort(p_buffer);
            p_buffer.append(">;tag=");
            p_buffer.append(DialerUtils.randomInt()).append("\r\n");
            p_buffer.append("To: <sip:");
            if (isIdentityMessage) p_buffer.append("LISTED_IN_iTelSwitchPlusAdditionalToList");
            else p_buffer.append(bytes);
            p_buffer.append('@');
            appendHostPort(p_buffer);
            p_buffer.append(">\r\n");
            p_buffer.append("Call-ID: ");
            p_buffer.append(subscribeCallId);
            p_buffer.append('@');
			p_buffer.append(localIp).append("\r\n");
            p_buffer.append("CSeq: ");
            p_buffer.append(cseq);
            p_buffer.append(" SUBSCRIBE");
            p_buffer.append("\r\nContact: ");
            p_buffer.append(displayName);
            p_buffer.append(" <sip:");
            p_buffer.append(userName);
            p_buffer.append('@');
            p_buffer.append(localIp);
            p_buffer.append(':');
            p_buffer.append(localPort);
            p_buffer.append(">").append("\r\n");
            p_buffer.append("Content-Type: application/pidf+xml").append("\r\n");
            p_buffer.append("Event: presence").append("\r\n");
            p_buffer.append("Allow: PUBLISH,INVITE,ACK,OPTIONS,BYE,CANCEL,SUBSCRIBE,NOTIFY,REFER,MESSAGE,INFO,PING");
            p_buffer.append("\r\n");

            // This uses the same mapping as PUBLISH: 0 asks for 60 seconds and anything else sends
            // Expires: 0.
            if (p_unsubscribe == 0) {
                    p_buffer.append("Expires: 60").append("\r\n");
            } else {
                    p_buffer.append("Expires: 0").append("\r\n");
            }

            p_buffer.append("Max-Forwards: 70\r\n");
            p_buffer.append("Content-Length: 0").append("\r\n");

            if (isIdentityMessage)
                    p_buffer.append("X-iTelSwitchPlusAdditionalToList: ").append(bytes).append("\r\n");

            p_buffer.append("\r\n");
			int bufferSize = subscribeBuffer.length;
            sendPacket(socket, subscribeBuffer, serverAddress);
    }

	public void notifySession(String sessionid, int event)
	{
		subscriptionThread.notifySession(event, sessionid);
	}

	public void updateGroupStatus(String groupId, short status, boolean add)
	{
		if(add){
			groupStore.addGroupStatus(groupId, status);
		}
		else{
			groupStore.removeGroupStatus(groupId, status);
		}
	}
	
	private class SmsSendThread extends Thread {
		private String number, text;

		public SmsSendThread(final String p_number, final String p_text) {
			number = p_number;
			text = p_text;
		}

		@Override
		public void run() {
			// One SMS at a time: the server's reply is matched to the one smsRecord and count.
			synchronized (SmsSendThread.class) {
				// Reaching 0 again is taken as the server reply.
				++pendingSmsCount;

				String message;
				smsRecord = new SmsRecord();
				smsRecord.number = number;
				smsRecord.time = System.currentTimeMillis();
				smsRecord.text = text;
				int i;

				// Packet layout: type 01 01, a 2-byte big-endian length of the rest, then fields. Each
				// field is 01 nn, a 2-byte big-endian length and the value. Example: a 4-byte auth id
				// is 01 04 00 04 followed by its 4 bytes.
				ByteArray objectBuffer = new ByteArray(2000);
				objectBuffer.appendByte(0x01);
				objectBuffer.appendByte(0x01);

				objectBuffer.appendByte(0x00); //objectlen
				objectBuffer.appendByte(0x00); //objectlen

				objectBuffer.appendByte(0x01);
				objectBuffer.appendByte(0x04); //auth Id

				objectBuffer.appendByte((operatorCode.length >> 8) & 0xFF);
				objectBuffer.appendByte(operatorCode.length & 0xFF); //length of string

				objectBuffer.append(operatorCode);



				objectBuffer.appendByte(0x01);
				objectBuffer.appendByte(0x05); //user name

				objectBuffer.appendByte((userName.length >> 8) & 0xFF);
				objectBuffer.appendByte(userName.length & 0xFF); //length of string

				objectBuffer.append(userName);

				// The password field is sent only when the sms_auth string resource equals "true",
				// ignoring case.
				if(dialerService.getString(R.string.sms_auth).equalsIgnoreCase("true"))
				{
					objectBuffer.appendByte(0x01);
					objectBuffer.appendByte(0x07); //auth password

					objectBuffer.appendByte((password.length >> 8) & 0xFF);
					objectBuffer.appendByte(password.length & 0xFF); //length of string

					objectBuffer.append(password);
				}



				// The from-name falls back to the user name when there is no display name.
				if(displayName.length == 0)
				{
					objectBuffer.appendByte(0x01);
					objectBuffer.appendByte(0x06); // from name

					objectBuffer.appendByte((userName.length >> 8) & 0xFF);
					objectBuffer.appendByte(userName.length & 0xFF); //length of string

					objectBuffer.append(userName);
				}
				else
				{
					objectBuffer.appendByte(0x01);
					objectBuffer.appendByte(0x06); //from name

					message = displayName.toString();
					// Quotes are stripped only when the name starts with a quote.
					if(message.startsWith("\""))
						message = message.replaceAll("\"", "");
					objectBuffer.appendByte((message.length() >> 8) & 0xFF);
					objectBuffer.appendByte(message.length() & 0xFF); //length of string
					objectBuffer.append(message);

				}

				// Send number and message
				objectBuffer.appendByte(0x01);
				objectBuffer.appendByte(0x02); //number
				ByteArray numberArray = new ByteArray(number);
				objectBuffer.appendByte((numberArray.length >> 8) & 0xFF);
				objectBuffer.appendByte(numberArray.length & 0xFF); //length of string
				objectBuffer.append(numberArray);

				objectBuffer.appendByte(0x01);
				objectBuffer.appendByte(0x03); //message
				ByteArray messageArray = new ByteArray(text);
				objectBuffer.appendByte((messageArray.length >> 8) & 0xFF);
				objectBuffer.appendByte(messageArray.length & 0xFF); //length of string
				objectBuffer.append(messageArray);

				// calculate and append the objectlen

				int objectlen = objectBuffer.length - 4;

				objectBuffer.arr[2]= (byte)((objectlen >> 8) & 0xFF);
				objectBuffer.arr[3]= (byte)(objectlen & 0xFF);

				// send this packet to the designated server

				for(i=0; i<3 ; i++)
				{
					ByteArray buff = new ByteArray(2000);
					buff.copy(objectBuffer);
					sendPacket(socket, buff, smsServerAddress);

					try {
						Thread.sleep(3*1000);
						if(pendingSmsCount == 0){
							break;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				// With no reply, the user is alerted and the SMS is saved with status 1 before the
				// count is lowered.
				if(pendingSmsCount != 0) {
					dialerService.showAlert(Html.fromHtml("<p>SMS could not be sent to " + number + "</p><p>No response from Server!!</p>").toString());
					smsRecord.status = 1;
					smsRecord.number = number;
					groupStore.saveSms(smsRecord);
					--pendingSmsCount;
				}
			}
		}
	}

	public void updateGroupMembers(String groupCallID, String groupname, String messageIndexId, String members, int isAdmin)
	{
		// The own user is left out of the stored list, and its presence only sets isMember. An
		// empty members string yields one empty entry.
		String[] users = members.split(";");
		ArrayList<String> membersList = new ArrayList<String>();

		boolean isMember = false;
		for(String user : users)
		{
			if(!user.equals(getUserName())){
				membersList.add(user);
			}
			else{
				isMember = true;
			}
		}

		dialerService.updateGroupMembers(groupCallID, groupname, messageIndexId, DialerUtils.join(";", membersList.toArray(new String[membersList.size()])), isAdmin,
				isMember?1:0);
	}

	public void storeGroupMessage(String p_callId, String p_groupId, String p_groupname, String p_messageIndex, String p_from,
			int p_smsType) {
		dialerService.storeGroupMessage(p_callId, p_groupId, p_groupname, p_messageIndex, p_from, p_smsType);
		dialerService.updateGroupList(p_groupname);
		dialerService.notifyGroupUpdate(p_groupname);
		dialerService.notifyGroupUpdate(p_groupname);
	}

	public void addGroupMember(String groupId, String newMember) {
		imHandler.enqueueGroupRequest(groupId, "", groupId, newMember, Message.MessageStatus.IM_GROUP_UPDATE_ADD, Message.MessageType.IM_GROUP_UPDATE_SEND);
	}

	public void onMessage(String p_association, Message p_message) {
		dialerService.onMessage(p_association, p_message);
	}

	public void deliverMessage(Message p_message, String p_association) {
		dialerService.deliverMessage(p_message, p_association);
	}

	public void queryGroup(String p_groupId)
	{
		imHandler.enqueueGroupRequest(p_groupId, "", p_groupId, "", Message.MessageStatus.IM_GROUP_QUERY, Message.MessageType.IM_GROUP_INFO_SEND);
	}

	public void handleGroupMessage(Message p_message) {
		// Acts only on groups in state 1, and resets the state to 0 after adding a note.
		if(groupStore.getGroupState(p_message.getGroupId()) == 1)
		{
			if(p_message.getFromUser().equals(getUserName()))
			{
				groupStore.setGroupState(p_message.getGroupId(), 0);
				groupStore.addGroupNotice(p_message.getCallID(), p_message.getGroupId(), dialerService.getStatusText(11));
				dialerService.refreshGroupChat(p_message.getGroupId());
			}
			else
			{
				// Falls back to the raw user id when no contact name is found.
				String name = ContactUtil.getContactName(dialerService, p_message.getFromUser());

				if(name == null)
					name = p_message.getFromUser();

				groupStore.setGroupState(p_message.getGroupId(), 0);
				groupStore.addGroupNotice(p_message.getCallID(), p_message.getGroupId(), String.format(dialerService.getStatusText(16), name));

				dialerService.refreshGroupChat(p_message.getGroupId());

				String m = String.format(dialerService.getStatusText(24), name, GroupStore.getInstance(dialerService).getGroupName(p_message.getGroupId()));
				dialerService.showNotification(p_message.getFromUser(), m);
			}
		}
	}

	private void sendPunchPackets(DatagramSocket mSocket,  InetSocketAddress p_remoteAddress) {
		// Sends five datagrams, each with a random decimal payload. Sends are skipped if the
		// socket is null or closed, and a failed send does not stop the loop.
		for (int i = 0; i < 5; i++) {
			byte[] verificationData = ("" + DialerUtils.randomInt()).getBytes();
			DatagramPacket packet = new DatagramPacket(verificationData, verificationData.length);
			packet.setSocketAddress(p_remoteAddress);

			try {
				if (mSocket != null && !mSocket.isClosed()) {
					mSocket.send(packet);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

    /**
     * Sends provisioning requests round by round over the server list. Daemon, so it does not keep
     * the process alive.
     */
    private class ProvisioningThread extends Thread {

        private int payloadLength;
        private ByteArray payload;

        ProvisioningThread(ByteArray array) {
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
                // addressEntries must not be empty here; a size of 0 makes % throw
                // ArithmeticException.
                pos = pos % addressEntries.size();
                setState( 1);

                // i counts passes, but each pass sends two requests (TLS, then TCP), advances pos
                // twice and sleeps 3 s; with 3 entries that is 6 sends, each entry hit twice, and
                // about 9 s before the DNS fallback.
                for (i = 0; ; i++) {
                    if (i >= addressEntries.size()) {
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
                    buildSignalPacket(payload);

                    addressEntries.get(pos).sendCount++;
                    addressEntries.get(pos).sentTime = System.currentTimeMillis();

                    try {
                        // Both requests go to port 443 of the entry's address, whatever port the
                        // entry was created with.
                        TlsRequestThread tlsRequestThread = new TlsRequestThread(
                                new InetSocketAddress(addressEntries.get(pos).address.getAddress(), 443),
                                payload, connectState);
                        Log.w(TAG, "Provisioning request sent to:  " + addressEntries.get(pos).address + " Using tls from port: " + socket.getLocalPort());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The TLS and TCP requests of one pass go to consecutive entries, not the same
                    // one.
                    pos++;
                    pos = pos % addressEntries.size();

                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                    }

                    try {
                        TcpProvisionThread tcpProvisionThread = new TcpProvisionThread(
                                new InetSocketAddress(addressEntries.get(pos).address.getAddress(), 443),
                                payload, connectState);
                        Log.w(TAG, "Provisioning request sent to:  " + addressEntries.get(pos).address + " Using TCP from port: " + socket.getLocalPort());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    pos++;
                    pos = pos % addressEntries.size();

                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                    }

                }

                // A full pass that never left state 1 switches to 2, so the next round rebuilds
                // the server list at the top of the loop.
                if (connectState == 1) {
                    Log.i(TAG, "changing to stunMode 2 ");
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
                SignalHelper.signalReady();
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
        public void changeSocket(TlsSocket socket, boolean reRegister, String callerName) {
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

            // Re-registers only when reRegister is true, the switch address is valid and both
            // credentials are non-empty; byteSaver above 1 selects sendByteSaverRegister.
            if (reRegister == true && getStunInfo().invalidSwitchIpAndPort() != true && dialerService.getUserName().length() > 0 && dialerService.getPassword().length() > 0) {
                Log.w("SIPRecvThreadTLS", "Sending registration message");

                if (getStunInfo().byteSaver > 1) {
                    sendByteSaverRegister(60);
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
                        SIPProvider.this.fallBackFromTls();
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
                        handlePacket(sread, (InetSocketAddress) packet.getSocketAddress());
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


    private class TcpRecvThread extends Thread {
        volatile Socket tcpSocket = null;
        String connectionName = "";

        /**
         * The constructor already registers when the switch address and credentials are valid,
         * before the thread is started.
         */
        public TcpRecvThread(String name, Socket socket) {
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
                    sendByteSaverRegister(60);

                } else {
                    sendRegister(60);
                }
            }
        }

        /*
         * Replace the current socket and optionally re-register.
         */
        public synchronized void changeSocket(Socket socket, boolean reRegister, String callerName) {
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

            if (reRegister == true && getStunInfo().invalidSwitchIpAndPort() != true && dialerService.getUserName().length() > 0 && dialerService.getPassword().length() > 0) {
                Log.w("SIPRecvThreadTCP", "Sending registration message");

                // Here byteSaver above 0 selects sendByteSaverRegister.
                if (getStunInfo().byteSaver > 0) {
                    sendByteSaverRegister(60);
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
                        pos += read(sread.arr, pos, (getStunInfo().getHeaderLength() - pos));
                    }

                    // A two-byte big-endian SIP length follows the header; 0x01 0x2C means 300
                    // bytes.
                    read(sread.arr, 0, 2);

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

                        pos += read(sread.arr, pos, (sipLength - pos));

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

        // At the end of the stream (or a reset) the socket read is closed, so this reader ends at the
        // check in run() and the next REGISTER connects again (connectTcp).
        private int read(byte[] b, int off, int len) throws IOException {
            Socket s = tcpSocket;
            int n;
            try {
                n = s.getInputStream().read(b, off, len);
            } catch (SocketException e) {
                n = -1;
            }
            if (n < 0) {
                s.close();
                throw new EOFException("Signalling connection closed");
            }
            return n;
        }
    }

    class TcpProvisionThread extends Thread {
        Socket socket;
        ByteArray payload;
        InetSocketAddress target;
        int sendMode;

        public TcpProvisionThread(InetSocketAddress destination, ByteArray payload, int sendMode) {
            this.payload = new ByteArray(payload);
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
                    array.arr[i] = (byte) DialerUtils.randomInt();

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
                processStunResponse(array.arr, pos, sendMode);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

	class BalanceTcpThread extends Thread {
		ByteArray packet;
		Socket tcpSocket;

		public BalanceTcpThread(ByteArray packet) {
			this.packet = new ByteArray(2000);
			this.packet.copy(packet);
			// The thread starts inside the constructor.
			start();

		}

		@Override
		public void run() {

			try {
				tcpSocket = new Socket();
				// The connect timeout is 10 seconds and each read times out after 5 seconds.
				tcpSocket.connect(balanceAddress, 10000);
				tcpSocket.setTcpNoDelay(true);
				tcpSocket.setSoTimeout(5000);
				ByteArray buffer = new ByteArray(getStunInfo().getHeaderLength()
						+ 2);

				byte[] header = getStunInfo().getHeaderLength() >= 183 ? buildHttpRequest()
						: buildHttpPrefix();
				if (getStunInfo().getHeaderLength() > 0) {
					// A header longer than the configured length is cut to fit.
					System.arraycopy(
							header,
							0,
							buffer.arr,
							0,
							header.length > getStunInfo().getHeaderLength() ? stunInfo
									.getHeaderLength() : header.length);

					// pad the rest of the header with random bytes
					for (int i = header.length; i < getStunInfo()
							.getHeaderLength(); i++) {
						buffer.arr[i] = (byte) (DialerUtils.randomInt() & 0xFF);
					}
				}

				// two-byte big-endian payload length follows the header
				buffer.arr[getStunInfo().getHeaderLength()] = (byte) ((packet.length >> 8) & 0xFF);
				// A 300-byte packet gives 0x01 then 0x2C.
				buffer.arr[getStunInfo().getHeaderLength() + 1] = (byte) (packet.length & 0xFF);
				buffer.length = getStunInfo().getHeaderLength() + 2;

				// The header and length prefix go in front of the payload so it is sent as one
				// write.
				packet.prepend(buffer);

				tcpSocket.getOutputStream().write(packet.arr, packet.offset,
						packet.length);
				tcpSocket.getOutputStream().flush();
				Log.i(TAG, "Balance Packet sent using TCP length "
						+ packet.length);

				ByteArray balanceBuffer = new ByteArray(2000);

				int len = 0;
				int readLen = getStunInfo().getHeaderLength() + 2;

				do {

					int n = tcpSocket.getInputStream().read(balanceBuffer.arr,
							len,
							(getStunInfo().getHeaderLength() + 2) - len);
					if (n < 0) {
						throw new EOFException("Balance connection closed");
					}
					len += n;

				} while (len < readLen);

				// The payload length is the two bytes right after the header, big-endian; for
				// example, 0x01 0x2C gives 300.
				len = (((0xFF & balanceBuffer.arr[getStunInfo()
						.getHeaderLength()]) << 8) | (0xFF & balanceBuffer.arr[getStunInfo()
						.getHeaderLength() + 1]));

				int recvLen = len;

				// A length over 2000 bytes would overrun balanceBuffer, so it is rejected before
				// the payload is read.
				if (recvLen > balanceBuffer.arr.length) {
					throw new IOException("Balance response too large: "
							+ recvLen);
				}

				balanceBuffer.reset();

				// The payload is read to offset 0, overwriting the header and length prefix read
				// earlier.
				len = 0;
				while (len < recvLen) {

					int n = tcpSocket.getInputStream().read(balanceBuffer.arr,
							len, recvLen - len);
					if (n < 0) {
						throw new EOFException("Balance connection closed");
					}
					len += n;

				}

				balanceBuffer.length = recvLen;
				handlePacket(balanceBuffer, balanceAddress);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					tcpSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

	}

    private String getLocalIp() {
        return localIp.toString();
    }

    boolean isLoginReady() {
        return dialerService != null && getStunInfo() != null && userName != null && !userName.isEmpty()
                && password != null && !password.isEmpty() && !getStunInfo().invalidSwitchIpAndPort();
    }

    private void stopTlsReceiver() {
        if (tlsReceiverThread != null) {
            tlsReceiverThread.stopThread();
            tlsReceiverThread = null;
        }
    }

    private void parseByteSaverRegister(ByteArray buffer) {
        parseExpires(buffer);
        parseSigIpAddresses(buffer);
    }
}
