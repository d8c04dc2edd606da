package com.elvalio.itelmobiledialer.signalling;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;
import app.dialer.core.data.CallRecord;
import app.dialer.core.data.GroupStore;
import app.dialer.core.data.SmsRecord;
import app.dialer.core.net.TlsSocket;
import com.elvalio.itelmobiledialer.media.AudioPlayer;
import com.elvalio.itelmobiledialer.media.MediaStream;
import com.elvalio.itelmobiledialer.newMessaging.ImMessageHandler;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteEncoder;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.DialerUtils;
import com.elvalio.itelmobiledialer.util.NotificationHelper;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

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
            int no = 0;

            // retry registration every 3 seconds until logged in or 10 attempts are used up
            while (!loginDone && no < 10) {
                no++;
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
        long firstSeen;
        long lastSeen;
        InetSocketAddress address;
        int sendCount;
        int errorCount;

        public AddressEntry (String ip, int port)
        {
            address = new InetSocketAddress (ip, port);
            sendCount = 0;
            errorCount = 0;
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
    private static ByteArray authUser;
    public static CallState callState;
    public static volatile boolean canAcceptCalls;
	public static volatile DatagramSocket videoSocket;
    public static volatile Socket videoTcpSocket;
    public static volatile TlsSocket videoTlsSocket;
	public static volatile InetSocketAddress videoAddress;
    public static boolean debugMode;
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
    private static volatile int defaultPort = 264;
    public static ByteArray rateInfo = new ByteArray();
    public static ByteArray talkTimeInfo = new ByteArray();
    public static ByteArray packageInfo = new ByteArray();
    public static ByteArray sharedBuffer = new ByteArray();
    public static List<InetSocketAddress> activeAddresses;
    public static List<InetSocketAddress> bypassAddresses;
    public static List<InetSocketAddress> pendingAddresses;
    public static boolean bypassActive;
    public static boolean bypassChecked;
    public static boolean bypassPending;

	private int cseq;
	private volatile TlsSocket tlsSocket;
    private int cseq2;
	public volatile DatagramSocket rtpSocket;
	public volatile Socket signallingSocket;
	public int audioPort;
    public volatile TlsSocket signallingTlsSocket;
    public int callingPort;
    public MediaStream mediaStream;
	public int contactPort;
    public AudioPlayer audioPlayer;
    private Thread socialThread;
    private String imStatus;
    private CallRecord callInfo;
	private String imMessage;
	private boolean inviteSent;
    private volatile int connectState;
	private int attemptCount;
    public int dtmfPayloadType;
	private int authCount;
    private int registerCount;
    private boolean loginThreadRunning;
	private int dnsServerCount;
	private int inviteStatusCode;
	private int dnsIndex;
    private int byeStatusCode;
	private SignallingThread registrationThread;
    private ImMessageHandler imHandler;
    volatile int keepAliveMode;
    long lastKeepAliveTime;
    private InCallRetransmissionThread retransmissionThread;
	private ByteArray userName;
	private ByteArray password;
	private ByteArray contactUri;
    public volatile InetSocketAddress serverAddress;
    public volatile boolean incomingPending;
    public volatile InetSocketAddress serverAddress2;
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
    private boolean active;
    private int errorCount;
	private int lastResponseCode;
    public int portOffset;
	int expires;
    private int callIdSeed;
    private ReceiveThread receiveThread;
    private int imSequence;
    private int callStartTime;
    private volatile boolean socketSwitching;
	private ByteArray dataBuffer;
    boolean encodingEnabled;
	private int localPort;
	private volatile DatagramSocket socket;
    private int callIdSequential;
	private volatile Socket tcpSocket;
    private SmsRecord smsRecord;
    private boolean running2;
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
	private ByteArray realm2;
	private ByteArray nonce2;
	private ByteArray qop2;
	private ByteArray opaque2;
	private ByteArray inviteRealm;
	private ByteArray inviteNonce;
	private ByteArray inviteQop;
	private ByteArray inviteOpaque;
	private ByteArray messageRealm;
	private ByteArray messageNonce;
	private ByteArray messageQop;
	private ByteArray messageOpaque;

	private ByteArray mediaIp;
    private int videoPortValue;
    private int audioPort2;
    private boolean isIvrCall;
	private String callId;
    private ByteArray tagBuffer;
	private final Object lock;
    private ByteArray branchBuffer;
    private String userAgent;
    public int transportMode;
    private int nonceCount;

    ByteArray ha1Source;

    ByteArray bufferA1;

    ByteArray ha1;

    ByteArray ha2;

    ByteArray digestBuffer;

    ByteArray bufferE1;

    String cnonce;

    private int nonceCount2;
    private int nonceCount3;
    ByteArray bufferI1;
	private boolean autoLogin;
    ByteArray commandBuffer;
    ByteArray balanceAmount;
    ByteArray currencyAmount;
    ByteArray balanceBuffer;
    int socketGeneration;
    int portIndex;
    ListenerThread[] listenerThreads;
    LoginAttemptThread[] loginThreads;
    KeepAliveThread keepAliveThread;
    private long lastSentTime;
    private long firstSentTime;
    private boolean hasSent;
    private ByteArray commandBuffer2;
    private volatile int pendingSmsCount;
    private ByteArray authKey;
    private ByteArray sessionBuffer;
    private ByteArray peerBuffer;
    private ByteArray contactBuffer;
    private boolean stopRequested;
    private ByteArray subscribeBuffer;
    ByteArray statusBuffer;
    Set<Integer> usedPorts;
    boolean loginDone;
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


    public SIPProvider(DialerService service)
    {
        running2 = false;
        addressEntries = new ArrayList<>();
        routeSet = new ByteArray(200);
        callNumber2 = new ByteArray(200);
        callNumber = new ByteArray(100);
        callId2 = new ByteArray(100);
        new ByteArray(100);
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
        realm2 = new ByteArray(50);
        nonce2 = new ByteArray(100);
        qop2 = new ByteArray(15);
        opaque2 = new ByteArray(50);
        inviteRealm = new ByteArray(50);
        inviteNonce = new ByteArray(100);
        inviteQop = new ByteArray(15);
        inviteOpaque = new ByteArray(50);
        messageRealm = new ByteArray(50);
        messageNonce = new ByteArray(100);
        messageQop = new ByteArray(15);
        messageOpaque = new ByteArray(50);
        mediaIp = new ByteArray(16);
        new ByteArray(16);
        videoPortValue = 0;
        audioPort2 = 0;
        isIvrCall = false;

        callId = "" + DialerUtils.randomInt();

        tagBuffer = new ByteArray(100);
        lock = new Object();
        branchBuffer = new ByteArray(10);
        userAgent = "iTelMobileDialer-" + getVersion();
        // Transport mode 1 turns on the video sockets and video paths during call setup. 0 keeps
        // the call audio only.
        transportMode = 0;
        new ByteArray();
        nonceCount = 0;
        ha1Source = new ByteArray(130);
        bufferA1 = new ByteArray(130);
        ha1 = new ByteArray(35);
        ha2 = new ByteArray(35);
        digestBuffer = new ByteArray(35);
        bufferE1 = new ByteArray(250);
        cnonce = "c27e8997";
        nonceCount2 = 0;
        nonceCount3 = 0;
        bufferI1 = new ByteArray(150);
        autoLogin = false;
        commandBuffer = new ByteArray(500);
        balanceAmount = new ByteArray(32);
        currencyAmount = new ByteArray(32);
        balanceBuffer = new ByteArray(256);
        // Both counters start at 1, not 0.
        socketGeneration = 1;
        portIndex = 1;
        listenerThreads = null;
        loginThreads = null;
        keepAliveThread = null;
        lastSentTime = 0;
        firstSentTime = 0;
        hasSent = false;
        commandBuffer2 = new ByteArray();
        pendingSmsCount = 0;
        authKey = new ByteArray(100);
        sessionBuffer = new ByteArray(100);
        peerBuffer = new ByteArray(100);
        contactBuffer = new ByteArray(100);

        stopRequested = false;

        new ByteArray(2000);
        subscribeBuffer = new ByteArray(2000);
        statusBuffer = new ByteArray("Rate=");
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
     * Synchronized together with fireDisconnectedEvent2, so connect and disconnect handling never
     * overlap. Socket connects inside can hold the lock for up to 10 seconds each.
     */
    private synchronized void fireConnectedEvent2() {

        // Nothing is set up once the call has returned to READY.
        if (callState == CallState.READY) {
            return;
        }
        Log.i("SIPProvider", "fireConnectedEvent()");

        mediaStream.reset();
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

            if (transportMode == 1) {
                audioPlayer.enableVideo();
            }

        }

        if (callInfo == null) {
            callInfo = new CallRecord();
            callInfo.number = callNumber.toString();
            callInfo.startTime = System.currentTimeMillis();
        }
        // For a call not yet answered, the start time is moved forward on every connected event.
        if (!callInfo.answered) {
            callInfo.startTime = System.currentTimeMillis();
        }
        // The pulse falls back to 60 when the shared buffer is empty or does not parse as an
        // integer.
        if (!sharedBuffer.isEmpty()) {
            try {
                callInfo.pulse = Integer.parseInt(sharedBuffer.toString());
            } catch (Exception e3) {
                callInfo.pulse = 60;
            }
        } else {
            callInfo.pulse = 60;
        }
        // Media sockets are set up only once per call. canAcceptCalls stays true until
        // fireDisconnectedEvent2 clears it, so later connected events skip this block.
        if (mediaIp.length > 0 && audioPort2 != 0 && !canAcceptCalls) {
            canAcceptCalls = true;
            mediaAddress = new InetSocketAddress(mediaIp.toString(), audioPort2);


            if(transportMode == 1) {
                videoAddress = new InetSocketAddress(mediaIp.toString(), videoPortValue);
                Log.d("SIPProvider", "Video Address : " + videoAddress.toString());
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

                    if (transportMode == 1) {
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

                    if (transportMode == 1) {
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

                    // Video binds on contactPort, not audioPort, and moves up one port per failed
                    // bind in the same way.
                    while (transportMode == 1 && videoSocket == null) {
                        try {
                            videoSocket = new DatagramSocket(contactPort);
                          } catch (SocketException e3) {
                            contactPort++;

                        }
                    }


                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }

            mediaStream.start();

            audioPlayer.start();

            Log.d("SIPProvider", "fireConnectedEvent exiting tcp socket creation thread.. :)");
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
        InetSocketAddress address = new InetSocketAddress(mediaIp.toString(), audioPort2);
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
    private synchronized void fireDisconnectedEvent2() {

        Log.i("SIPProvider", "fireDisconnectedEvent()");

        // Clearing this lets the next call run media socket setup again.
        canAcceptCalls = false;
        activeAddresses.clear();

        // The previous state is kept because callState is set to READY right away. Only the old
        // value tells a missed incoming call apart from an ended call.
        CallState callState2 = callState;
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


        if (callState2 == CallState.INCOMING) {
            NotificationHelper.getInstance(dialerService).showMissedCall(callInfo.number.toString());
            if (callInfo != null)
            {
                // A call that was still ringing when it ended is stored as type 2 with the end
                // time as its start time.
                callInfo.type = 2;
                callInfo.startTime = System.currentTimeMillis();
                groupStore.addCall(callInfo);
            }
        }
        else if (callState2 != CallState.READY && callState2 != CallState.INITIATING)
        {
            dialerService.updateStatus(dialerService.getStatusText(3));
            // IVR calls are never written to the call log.
            if (!isIvrCall && callInfo != null)
            {
                // Only an answered call gets a duration. A start at 10,000 ms ended at 70,000 ms
                // gives 60,000 ms, and calls that never reached 200 OK get 0.
                callInfo.duration = (callState2 == CallState._200_OK) ? System.currentTimeMillis() - callInfo.startTime : 0;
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
            running2 = true;
        }

        // After more than 10 port offsets, or during call setup, the state is forced back to
        // READY.
        if (callState == CallState.INITIATING || portOffset > 10)
        {
            callState = CallState.READY;
            if (!loginPending)
            {
                dialerService.setCallerText("");
            }
        }
        dialerService.updateStatus(dialerService.getStatusText(3));


        dialerService.setRegistered(true);
        loginPending = true;
        // A successful registration resets the port offset so the next failure count starts from
        // zero.
        portOffset = 0;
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
        onLoginResult(userName.toString(), password.toString(), true);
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
}
