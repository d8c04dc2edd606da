package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.util.Log;
import com.elvalio.itelmobiledialer.newMessaging.ImMessageHandler;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.DialerUtils;
import com.elvalio.itelmobiledialer.util.SignalHelper;
import core.base.app.util.Numbers;
import core.dialer.net.call.CallInfo;
import core.dialer.net.tls.TlsSocket;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Set;
import java.util.regex.Pattern;

public class SIPProvider implements Runnable {

	public static DialerType dialerType = DialerType.EXPRESS_PLATINUM;
	public static boolean tlsFallback = false;
	private SignallingThread registrationThread;

	private static StunInfo stunInfo;

	private ImMessageHandler messageSender;
	private InCallRetransmissionThread retransmissionThread;

	private boolean inviteSent;

	private String callId;
	private int callStartTime;
	private int cseq;
	private int callIdSequence;
	private int imSequence;
	private int byeStatusCode;
	private CallInfo callInfo;
	public int dtmfPayloadType;

	public static CallState callState;
	private volatile int connectState;

	public static volatile boolean canAcceptCalls;
	public static volatile boolean loginPending = false;

	public int portOffset;

	private int registerCount;
	private int authCount;

	private ByteArray userName;
	private ByteArray password;
	private ByteArray imei;
	private static ByteArray authUser;

	private int localPort;
	private ReceiveThread receiveThread;
	private volatile InetSocketAddress[] dnsServers;

	public volatile InetSocketAddress serverAddress;

	public volatile InetSocketAddress balanceAddress;

	public volatile InetSocketAddress topUpServerAddress;

	public volatile InetSocketAddress rateServerAddress;

	public volatile InetSocketAddress serverAddress2;

	public volatile InetSocketAddress mediaAddress;

	public volatile InetSocketAddress proxyAddress;

	public int audioPort;
	public int contactPort;
	public int errorCount;

	public static ByteArray sharedBuffer = new ByteArray();

	private boolean active;

	private int attemptCount;
	volatile int keepAliveMode;
	long lastKeepAliveTime;
	private int keepAliveCount;
	private volatile DatagramSocket socket;
	private int lastResponseCode;
	private ByteArray localIp;
	private int callIdSeed;
	public static boolean debugMode;

	class LoginThread extends Thread {

		String username, password;

		public LoginThread(String username, String password) {
			this.username = username;
			this.password = password;
		}

		public void run() {
			int attemptCount = 0;
			while (!SIPProvider.this.loginDone || attemptCount < 10) {
				++attemptCount;
				try {
					Log.i("DialerService", "Sipprovider in Login runnable");
					loginPending = false;
					userName = new ByteArray(username);
					SIPProvider.this.password = new ByteArray(password);
					register(0);
					Thread.sleep(3000);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			if (!loginDone) {
				onLoginResult(userName.toString(), SIPProvider.this.password.toString(), false);
			}
		}
	}

	private class AddressEntry {
		long firstSeen;
		long lastSeen;
		InetSocketAddress address;
		int sendCount;
		int errorCount;

		public AddressEntry(String ip, int port) {
			address = new InetSocketAddress(ip, port);
			sendCount = 0;
			errorCount = 0;
		}
	}

	private DialerService dialerService;

	ReceiverThread[] loginThreads;
	Set<Integer> usedPorts;
	boolean loginDone;
	private Context appContext;

	private volatile ArrayList<AddressEntry> addressStates;
	private boolean running2;
	private boolean authChallenged;
	private int inviteStatusCode;
	private boolean encodingEnabled;

	private ByteArray authRealm;
	private ByteArray authNonce;
	private ByteArray authQop;
	private ByteArray authOpaque;

	ByteArray requestBuffer;
	ByteArray responseBuffer;
	ByteArray messageBuffer;

	private int cseq2;

	private int dnsServerCount;
	private int dnsIndex;

	private volatile boolean serverListReady;
	int expires;

	private final Object lock;

	private boolean authRetryPending;

	class TlsRequestThread extends Thread {
		ByteArray payload;
		InetSocketAddress target;
		TlsSocket tlsClient;
		int messageType;

		public TlsRequestThread(InetSocketAddress target, ByteArray payload, int messageType) {
			this.payload = payload;
			this.target = target;
			this.messageType = messageType;
			start();
		}

		public void run() {
			try {
				tlsClient = new TlsSocket();

				tlsClient.connect(target, 10 * 1000);

				tlsClient.write(payload.arr, payload.offset, payload.length);

				ByteArray buffer = new ByteArray(2000);
				int length = tlsClient.read(buffer.arr);
				handleBuffer(buffer.arr, length, messageType, "TLS: " + tlsClient.describe());
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	};

	private void initState() {
		encodingEnabled = false;
		active = false;
		authChallenged = false;
		authRetryPending = false;
		debugMode = false;
		dialerService.onProviderInit();
		stunInfo = getStunInfo();
		cseq2 = 0;
		expires = 60;
		loginPending = false;
		portOffset = 0;
		callIdSeed = Numbers.randomInRange(14279, 5157);
		running2 = false;
		tlsFallback = false;

		loginThreads = new ReceiverThread[2];

		attemptCount = DialerUtils.randomInt();
		localIp = new ByteArray(DialerUtils.getLocalIp());

		// pick distinct random ports
		localPort = Numbers.randomInRange(1000, 4000);
		while ((audioPort = Numbers.randomInRange(1000, 4000)) == localPort)
			;
		while ((contactPort = Numbers.randomInRange(10000, 20000)) == localPort || contactPort == audioPort)
			;
		while ((errorCount = Numbers.randomInRange(1000, 4000)) == localPort || errorCount == audioPort
				|| errorCount == contactPort)
			;
		callId = Long.toString(System.nanoTime()).substring(6) + DialerUtils.randomInt();

		registerCount = 0;
		authCount = 0;
		cseq = 11111;
		callState = CallState.INITIATING;
		canAcceptCalls = false;
		authRetryPending = false;
		active = false;
		encodingEnabled = false;

		keepAliveCount = 0;
		inviteStatusCode = 0;
		receiveThread = new ReceiveThread(this);
		authUser = new ByteArray(dialerService.getOperatorCode());

		serverAddress = new InetSocketAddress(0);
		serverAddress2 = new InetSocketAddress(0);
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
		imei = new ByteArray(DialerUtils.getImei(appContext));

		connectState = 1;

		loadProfile();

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
			Log.i("SIPProvider", " sending invite to tcp switch port " + serverAddress.getPort());
		}

		getStunInfo().IVR_EXTENSION.copy(dialerService.getIvrExtension());
		callInfo = null;
		dtmfPayloadType = 101;

		imSequence = 0;
		callIdSequence = DialerUtils.randomInt();

		DialerUtils.randomInt();
		callStartTime = DialerUtils.randomInt();

		registrationThread = new SignallingThread(this);
		messageSender = new ImMessageHandler(appContext, this);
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
				dialerService.setStatus(dialerService.getMessage(5));

				if (dialerService.getMessage(22).length() == 0) {
					dialerService.requestProfile();
				}

				releaseResources(false);

				dialerService.setStatus("");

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
				Log.i("SIPProvider", " sending invite to tcp switch port " + serverAddress.getPort());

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
			serverAddress2 = new InetSocketAddress(DialerUtils.intToIp(newInfo.smsServerIP), newInfo.smsServerPort);
			rateServerAddress = new InetSocketAddress(DialerUtils.intToIp(newInfo.rateServerIP),
					newInfo.rateServerPort);
			topUpServerAddress = new InetSocketAddress(DialerUtils.intToIp(newInfo.mobileTopUpServerIP),
					newInfo.mobileTopUpServerPort);
			if (newInfo.outboundServerPort > 0) {
				serverAddress = new InetSocketAddress(DialerUtils.intToIp(newInfo.outboundServerIP),
						newInfo.outboundServerPort);
			}

			serverListReady = false;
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
				dialerService.setStatus(dialerService.getMessage(5));

				if (dialerService.getMessage(22).length() == 0) {
					dialerService.requestProfile();
				}

				releaseResources(false);

				dialerService.setStatus("");

				return;
			}

			// signature check failed: replace the current profile with an unusable one
			if (isValidSigning(dialerService) == 0) {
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
				Log.i("SIPProvider", " sending invite to tcp switch port " + serverAddress.getPort());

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
			serverAddress2 = new InetSocketAddress(DialerUtils.intToIp(newInfo.smsServerIP), newInfo.smsServerPort);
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

		addressStates.clear();
		switch (dialerType.ordinal()) {
		case 0:
			addressStates.add(new AddressEntry("203.0.113.1", 72));
			addressStates.add(new AddressEntry("203.0.113.2", 8080));
			addressStates.add(new AddressEntry("203.0.113.3", 62313));
			addressStates.add(new AddressEntry("203.0.113.4", 75));
			break;

		case 1:
			addressStates.add(new AddressEntry("203.0.113.5", 13548));
			addressStates.add(new AddressEntry("203.0.113.6", 1056));
			addressStates.add(new AddressEntry("203.0.113.7", 58));
			addressStates.add(new AddressEntry("203.0.113.8", 35));
			addressStates.add(new AddressEntry("203.0.113.9", 5248));
			break;
		case 2:
			addressStates.add(new AddressEntry("203.0.113.10", 53));
			addressStates.add(new AddressEntry("203.0.113.11", 50121));
			addressStates.add(new AddressEntry("203.0.113.12", 25));
			addressStates.add(new AddressEntry("203.0.113.13", 45));
			addressStates.add(new AddressEntry("203.0.113.14", 110));
			addressStates.add(new AddressEntry("203.0.113.15", 100));
			break;
		case 3:
			addressStates.add(new AddressEntry("203.0.113.10", 53));
			addressStates.add(new AddressEntry("203.0.113.11", 50121));
			addressStates.add(new AddressEntry("203.0.113.12", 25));
			addressStates.add(new AddressEntry("203.0.113.13", 45));
			addressStates.add(new AddressEntry("203.0.113.14", 110));
			addressStates.add(new AddressEntry("203.0.113.15", 100));
			break;
		case 4:
			addressStates.add(new AddressEntry("203.0.113.16", 85));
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
					addressStates.add(new AddressEntry(DialerUtils.intToIp(ip), Math.abs(port)));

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
					addressStates.add(new AddressEntry(ip, port));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		int index = DialerUtils.randomInt();
		index = index % addressStates.size();
	}

	private void restartLogin() {
		dialerService.setRegistered(false);
		dialerService.setStatus(dialerService.getMessage(7));
		dialerService.setInfoText("");
		callState = CallState.INITIATING;
		stopWorker();
		loginDone = true;
		onLoginResult(userName.toString(), password.toString(), false);
	}

	private void saveStunInfo() {
		try {
			ObjectOutputStream outputStream = new ObjectOutputStream(appContext.openFileOutput(
					"STUN_INFO_" + dialerService.getOperatorCode(), 0));
			outputStream.writeObject(stunInfo);
			outputStream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void sendAck() {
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
		packet.appendByte(authUser.length >> 8 & 0xFF);
		packet.appendByte(authUser.length & 0xFF);
		packet.append(authUser);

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

}
