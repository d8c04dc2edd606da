package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.util.Log;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.DialerUtils;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SIPProvider implements Runnable {
	public static boolean tlsFallback = false;
	public static volatile boolean loginPending = false;
	public static volatile boolean running = true;
	private static ByteArray authUser;
	private static volatile int videoCodec = 264;
	public static ByteArray sharedBuffer = new ByteArray();
	private ByteArray userName, password, displayName, localIp;
	private int localPort;
	public int audioPort;
	public int contactPort;

	private int attemptCount;

	private Context appContext;
	private DialerService dialerService;
	private Thread socialThread;

	private volatile DatagramSocket socket;
	public volatile DatagramSocket rtpSocket;
	private volatile Socket tcpSocket;
	private volatile c.d.a.c.a tlsSocket;

	private ReceiveThread receiveThread;
	private InCallRetransmissionThread retransmissionThread;

	public volatile InetSocketAddress serverAddress, proxyAddress, mediaAddress;
	private volatile InetSocketAddress[] dnsServers;
	private volatile ArrayList<AddressEntry> addressStates;
	private int callIdSeed;
	public int portOffset;
	private int authCount;
	public static List<InetSocketAddress> pendingAddresses;
	public static CallState callState;
	private ByteArray authOpaque, toTag, callId2, branch, dataBuffer, headerBuffer, extraBuffer, imei;
	ByteArray auxBuffer;
	ByteArray lineBuffer;
	private ByteArray branchBuffer;
	private int cseq;
	private ByteArray routeSet;
	private ByteArray contactUri;
	private ByteArray callNumber;
	private ByteArray dialogHeaders;
	private volatile int connectState;
	public int transportMode;
	private int imSequence, byeStatusCode;
	public static int sentRtpLength, receivedRtpLength;
	private String imStatus, imMessage;
	private String userAgent;

	private boolean running2;
	long lastKeepAliveTime;
	volatile int keepAliveMode;

	public static List<InetSocketAddress> bypassAddresses;

	ByteArray commandBuffer;
	ByteArray statusBuffer;

	class LoginThread extends Thread {
		String username;
		String password;

		public LoginThread(String username, String password) {
			this.username = username;
			this.password = password;
		}

		@Override
		public void run() {
			int loginAttemptCount = 0;
			while (!loginDone || loginAttemptCount < 10) {
				loginAttemptCount++;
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

	private class AddressEntry {
		InetSocketAddress address;
		long firstSeen;
		long lastSeen;
		int errorCount;
		int sendCount;

		public AddressEntry(String ip, int port) {
			address = new InetSocketAddress(ip, port);
			sendCount = 0;
			errorCount = 0;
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
			}
		}
		Log.d("SIG_IP", "Count: " + pendingAddresses.size());
	}

	private void handleCommandLine(ByteArray msgBa) {
		commandBuffer.reset();
		msgBa.getStrUptoSpace(statusBuffer, commandBuffer, 19);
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
			Log.i("SIPProvider", "ok msg rcv_rtp_len: " + receivedRtpLength + " send_rtp_len: " + sentRtpLength);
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
		dialerService.setStatusMessage(dialerService.getStatusMessage(27));
		dialerService.setSubStatus("");
		loadSettings();
		loginPending = false;
		portOffset = 0;
		stopWorker();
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
				append(authUser).append("\r\n").append("ANDROID\r\n");
		msg.append("V=").append(getVersion()).append("\r\n");
		openSocket(0);
		if (getStunInfo().advancedEncodingLevel == 0) {
			if (getStunInfo().useXorEncoding) {
				int port = c.b.a.a.a.a(20, getStunInfo().SWITCH_PORT + 2);
				serverAddress = new InetSocketAddress(serverAddress.getAddress(), port);
			}
		} else {
			int port = c.b.a.a.a.a(10, getStunInfo().SWITCH_PORT + 22);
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
		socialThread = new Thread(this, "SipProvider");
		socialThread.start();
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
		ip = new ByteArray(DialerUtils.getLocalIpAddress());
		if (localIp != null) {
			if (!localIp.equals(ip)) {
				localIp = ip;
				openSocket(1);
				receiveThread.reset(0);
				if (getStunInfo().useTLSforSignaling && !tlsFallback) {
					startTlsReceiver(true);
				} else if (getStunInfo().useTCPforSignaling && tlsFallback) {
					startTcpReceiver(true);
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

		Log.i("SIPProvider", "alex video callType == CALLTYPE_VIDEO = " + (transportMode == 1) + " " + videoCodec);
		if (c.d.a.d.a.c) {
			if (transportMode == 1) {
				if (callState == CallState.INCOMING) {
					sdp.append("m=video ").append(contactPort);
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
					sdp.append("m=video ").append(contactPort);
					if (c.d.a.d.a.a) {
						sdp.append(" RTP/AVP 99 ");
						if (c.d.a.d.a.b)
							sdp.append("98");
						sdp.append("\r\n");
						sdp.append("a=rtpmap:99 h264/90000").append("\r\n");
					}
					if (c.d.a.d.a.b) {
						if (!c.d.a.d.a.a)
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
			dialerService.clearCall();
			dialerService.setCallStatus("");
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
				msg.append(">;tag=").append(branchBuffer).append("\r\n");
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
				msg.append("CSeq: ").append(authCount).append(" CANCEL\r\nMax-Forwards: 70").append("\r\n");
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
			Log.i("SIPProvider", "bye msg rcv_rtp_len: " + receivedRtpLength + " send_rtp_len: " + sentRtpLength);
			sendPacket(socket, msg, serverAddress);
		} else {
			sendBye();
		}
		fireDisconnectedEvent2();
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
				for (int i = 0; i < addressStates.size() && running; i++) {
					InetAddress address = addressStates.get(i).address.getAddress();
					int port = c.b.a.a.a.a(10, addressStates.get(i).address.getPort() + 1);
					InetSocketAddress addr = new InetSocketAddress(address, port);
					addressStates.get(i).address = addr;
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
}
