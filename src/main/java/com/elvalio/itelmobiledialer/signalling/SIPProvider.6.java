package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;
import client.dialer.app.call.CallInfo;
import client.dialer.app.config.AppConfig;
import client.dialer.app.net.TlsClient;
import com.elvalio.itelmobiledialer.newMessaging.ImMessageHandler;
import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SIPProvider implements Runnable {

	public static CallState callState;
	public static volatile boolean canAcceptCalls;
	public static volatile DatagramSocket videoSocket;
	public static volatile InetSocketAddress videoAddress;
	public static boolean debugMode;
	public static int receivedRtpLength;
	public static int sentRtpLength;
	private static volatile int videoCodec = 264;
	public static ByteArray rateInfo = new ByteArray();
	public static ByteArray talkTimeInfo = new ByteArray();
	public static ByteArray packageInfo = new ByteArray();
	public static ByteArray sharedBuffer = new ByteArray();
	private int cseq;
	private int callIdSeed;
	public int contactPort;
	private CallInfo callInfo;
	private volatile int connectState;
	private int inviteStatusCode;
	private int byeStatusCode;
	private int lastResponseCode;
	private SignallingThread registrationThread;
	private ImMessageHandler messageSender;
	private InCallRetransmissionThread retransmissionThread;
	private ByteArray userName;
	private ByteArray password;
	public volatile boolean incomingPending;
	public volatile boolean playLocalRingback;
	public volatile InetSocketAddress balanceAddress;
	public volatile InetSocketAddress rateServerAddress;
	public volatile InetSocketAddress proxyAddress;
	public volatile InetSocketAddress mediaAddress;
	private boolean authChallenged;
	private boolean connected;
	private volatile InetSocketAddress[] dnsServers;
	private boolean authRetryPending;
	private int keepAliveCount;
	int expires;
	private int authCount;
	private ReceiveThread receiveThread;
	private boolean running;
	private volatile ArrayList<RemoteEndpoint> addressStates;
	private ByteArray contactUri;
	private ByteArray routeSet;
	private ByteArray callNumber;
	private ByteArray callId2;
	private ByteArray branchBuffer;
	private ByteArray toTag;
	private ByteArray savedInvite;
	private boolean inviteSent;
	private boolean byeSent;
	private ByteArray authRealm;
	private ByteArray authNonce;
	private ByteArray authQop;
	private ByteArray authOpaque;
	private ByteArray inviteRealm;
	private ByteArray inviteNonce;
	private ByteArray inviteQop;
	private ByteArray inviteOpaque;
	private ByteArray realm;
	private ByteArray nonce;
	private ByteArray qop;
	private ByteArray opaque;
	private ByteArray publishRealm;
	private ByteArray publishNonce;
	private ByteArray publishQop;
	private ByteArray publishOpaque;
	private ByteArray mediaIp;
	private int audioPort2;
	private ByteArray branchId;
	private ByteArray eTag;
	public int transportMode;
	ByteArray workBuffer;
	ByteArray headerBuffer;
	ByteArray commandBuffer;
	private DialerService dialerService;

	class LoginThread extends Thread {

		String username;
		String password;

		public LoginThread(String username, String password) {
			this.username = username;
			this.password = password;
		}

		@Override
		public void run() {
			int count = 0;
			while (true) {
				if (loginDone || count >= 10) {
					break;
				}
				count++;
				try {

					Log.i("DialerService", "Sipprovider in Login runnable");
					loginPending = false;
					SIPProvider.this.userName = new ByteArray(username);
					SIPProvider.this.password = new ByteArray(password);
					register(0);
					Thread.sleep(3000L);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (!loginDone) {
				onLoginResult(SIPProvider.this.userName.toString(),
						SIPProvider.this.password.toString(), false);
			}
		}
	}

	class TlsRequestThread extends Thread {

		TlsClient tlsClient;
		ByteArray payload;
		InetSocketAddress target;
		int messageType;

		public TlsRequestThread(InetSocketAddress target, ByteArray payload,
				int messageType) {
			this.payload = payload;
			this.target = target;
			this.messageType = messageType;
			this.start();
		}

		@Override
		public void run() {
			try {
				tlsClient = new TlsClient();
				tlsClient.connect(target, 10000);
				tlsClient.send(payload.arr, payload.offset,
						payload.length);
				ByteArray receiveBuffer = new ByteArray(2000);
				int length = tlsClient.receive(receiveBuffer.arr);
				handleReceivedPacket(receiveBuffer.arr,
						length, messageType,
						"TLS: " + tlsClient.describe());

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	class BalanceTlsThread extends Thread {

		TlsClient tlsClient;
		ByteArray balanceBuffer;

		public BalanceTlsThread(ByteArray balanceBuffer) {
			this.balanceBuffer = new ByteArray(2000);
			this.balanceBuffer.copy(balanceBuffer);
			this.start();
		}

		@Override
		public void run() {
			try {
				tlsClient = new TlsClient();
				tlsClient.connect(balanceAddress, 10000);
				tlsClient.send(balanceBuffer.arr,
						balanceBuffer.offset, balanceBuffer.length);
				Log.i("SIPProvider", "Balance Packet sent using TLS length "
						+ balanceBuffer.length);
				ByteArray buffer2 = new ByteArray(2000);
				buffer2.length = tlsClient.receive(buffer2.arr);
				processBalanceResponse(buffer2, balanceAddress);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void processSipMessage(ByteArray buffer) {

		if (getStunInfo().byteSaver > 1
				&& buffer.iTelStrstr("STUN2=") != -1) {

			setState(2);
			buffer.forward("STUN2=".length());
			processStunResponse(buffer.getBytes(),
					buffer.getLength(), connectState);
			Log.d("SIPProvider", "RTP_HEADER from bs");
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
				parseRegisterOk(buffer);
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
				restartLogin();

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
		int callid = 0;
		for (; i < commandBuffer.length; ++i) {
			if (commandBuffer.arr[i] >= '0'
					&& commandBuffer.arr[i] <= '9') {
				callid = callid * 10 + commandBuffer.arr[i] - 48;
			} else {
				break;
			}
		}
		if (sipStatusCode == 200) {
			if (commandBuffer.iTelStrstr("REGISTER") >= 0) {
				Log.i("SIPProvider", "testing demo got 200 for register ");
				parseRegisterOk(buffer);
				onRegistered();
				updateRegisterExpiry(buffer);

			}

			else if (commandBuffer.iTelStrstr("INVITE") >= 0) {

				Log.i("SIPProvider", "got 200 ok for invite");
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
				relayPacket(callNumber, callid, buffer);

				retransmissionThread
						.acknowledge(InCallRetransmissionThread.State.INVITE);
				parseSdp(buffer);
				routeSet.reset();
				buffer.getStrValueUptoSlashR("Record-Route: ", routeSet, 200);
				Log.e("tag", "tester testing got 200");

				callState = CallState._200_OK;
				if (AppConfig.videoEnabled
						&& transportMode == 1) {
					dialerService.setVideoCodec(videoCodec);

				}
				rateInfo.reset();
				talkTimeInfo.reset();
				packageInfo.reset();
				sharedBuffer.reset();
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
							sharedBuffer, 256)) {
						for (i = 0; i < sharedBuffer.length; ++i) {
							if (sharedBuffer.getCharacterAt(i) == ' ') {
								sharedBuffer.length = i;
								break;
							}
						}
					}
				}

				this.fireConnectedEvent2();
				dialerService.onCallEstablished("");
				if (transportMode == 1) {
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
					relayPacket(callNumber, callid, buffer);
				}
				this.fireDisconnectedEvent2();
				routeSet.reset();
				contactUri.reset();
			}

			else if (commandBuffer.iTelStrstr("PUBLISH") >= 0) {
				debugMode = true;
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
					registrationThread.start();
					this.connected = true;
					messageSender.start();
				}
			}

			else if (commandBuffer.iTelStrstr("SUBSCRIBE") >= 0) {
				if (buffer.iTelStrstr("Event: Group Chat") != -1) {
					messageSender.handle(buffer, callid,
							Message.MessageType.IM_200_OK_RECV, Message.MessageStatus.IM_GROUP_CREATE);
					return;
				}
				commandBuffer.reset();
				buffer.getStrValueUptoSlashR("To: <sip:", commandBuffer, 150);
				int a = commandBuffer.iTelStrstr("@");
				ByteArray userNum = new ByteArray();
				userNum.append(commandBuffer, a);
				this.registrationThread.onSubscribeResponse(callid);
				String remoteNumber = userNum.toString();
				registrationThread.onSubscribeResponse(callid);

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
					messageSender.handle(buffer, callid,
							Message.MessageType.IM_200_OK_RECV, Message.MessageStatus.IM_GROUP_QUERY);
					return;
				}

				handleCommandLine(buffer);

			}

			else if (commandBuffer.iTelStrstr("UPDATE") >= 0) {
				messageSender.handle(buffer, callid,
						Message.MessageType.IM_200_OK_RECV, null);
			}

			else if (commandBuffer.iTelStrstr("MESSAGE") > 0) {
				messageSender.handle(buffer, callid,
						Message.MessageType.IM_200_OK_RECV, null);
			}
		}

		else if (sipStatusCode == 100) {

			if (commandBuffer.iTelStrstr("MESSAGE") >= 0) {
				messageSender.handle(buffer, callid,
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
			sendAck();
			parseSdp(buffer);
			callState = CallState._200_OK;
			rateInfo.reset();
			talkTimeInfo.reset();
			packageInfo.reset();
			sharedBuffer.reset();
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
						sharedBuffer, 256)) {
					for (i = 0; i < sharedBuffer.length; ++i) {
						if (sharedBuffer.getCharacterAt(i) == ' ') {
							sharedBuffer.length = i;
							break;
						}
					}
				}
			}
			this.fireConnectedEvent2();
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
					dialerService.getCallStatusText(8));
			playLocalRingback = (mediaIp.length > 0 && audioPort2 != 0 ? false
					: true);
			rateInfo.reset();
			talkTimeInfo.reset();
			packageInfo.reset();
			sharedBuffer.reset();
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
						sharedBuffer, 256)) {
					for (i = 0; i < sharedBuffer.length; ++i) {
						if (sharedBuffer.getCharacterAt(i) == ' ') {
							sharedBuffer.length = i;
							break;
						}
					}
				}
			}
			Log.w("SIPProvider", "GOT INVITE " + 183 + " & Play local rbt: "
					+ playLocalRingback);
			this.fireConnectedEvent2();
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
						callInfo = new CallInfo();
					}

					callInfo.type = 1;
					callInfo.number = callNumber.toString();
					callInfo.time = System.currentTimeMillis();

					toTag.reset();
					toTag.append("999");
					appendRandomDigits(toTag);
					appendRandomDigits(toTag);

					branchBuffer.reset();
					branchBuffer.append("222");
					appendRandomDigits(branchBuffer);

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

					if (mediaIp.length > 0 && audioPort2 > 0)
						canAcceptCalls = false;
					cseq = callid;
					savedInvite = new ByteArray(buffer.length);
					savedInvite.copy(buffer);
					sendSessionProgress(buffer);

					rateInfo.reset();
					talkTimeInfo.reset();
					packageInfo.reset();
					sharedBuffer.reset();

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
								sharedBuffer, 256)) {
							for (i = 0; i < sharedBuffer.length; ++i) {
								if (sharedBuffer.getCharacterAt(i) == ' ') {
									sharedBuffer.length = i;
									break;
								}
							}
						}
					}

					this.fireConnectedEvent2();
					dialerService.onIncomingCall();
					dialerService.showNotification("incoming", callNumber.toString());
					this.incomingPending = true;
					dialerService.updateCallStatus(callNumber.toString(),
							dialerService.getCallStatusText(6));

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
					ByteArray buffer1 = new ByteArray();
					ByteArray basic = new ByteArray();
					ByteArray msrp = new ByteArray(500);

					// Reception du nom de l'expediteur de la notification
					msrp.reset();
					buffer.getStrValueUptoSlashR("From: ", msrp, 500);
					msrp.forward(msrp.iTelStrstr("<sip:"));
					msrp.forward(5);
					senderNumber.append(msrp, msrp.iTelStrstr("@"));
					String remoteNumber = senderNumber.toString();

					Log.i("SIPProvider", "got notify: number " + remoteNumber);
					Log.i("SIPProvider", "got notify: msg " + buffer);

					dialerService.refreshContact(remoteNumber);

					buffer.getStrValueUptoSlashR("Event: ", eventName, 100);

					// Retour des entetes
					buffer.getStrValueUptoSlashR("Content-Type: ",
							contentType, 100);

					// Reception de l'état de la notification
					msrp.reset();
					buffer.getStrValueUptoSlashR(
							"Subscription-State: ", msrp, 150);
					buffer1.append(msrp, msrp.iTelStrstr(";"));
					if (buffer.iTelStrstr("<icon>") != -1) {
						ByteArray profile = new ByteArray();
						buffer.getStrValueUptoSlashR("hash:", profile, 150);
						dialerService.onContactPictureUpdated();

					}
					if (eventName.equals(new ByteArray("presence"))) {
						if (contentType.equals(new ByteArray(
								"application/pidf+xml"))) {
							// Depacketage des notes
							msrp.reset();
							buffer.getStrValueUptoSlashR("<note>", msrp, 500);
							int k = msrp.iTelStrstr("</note>");
							if (k != -1) {
								note.append(msrp, k);
							} else {
								note.append("");
							}
							msrp.reset();
							buffer.getStrValueUptoSlashR("<im:im>", msrp, 150);
							k = msrp.iTelStrstr("</im:im>");
							if (k != -1) {
								im.append(msrp, k);
							} else {
								im.append("");
							}
							// Depacketage du basic
							msrp.reset();
							buffer.getStrValueUptoSlashR("<basic>", msrp, 150);
							k = msrp.iTelStrstr("</basic>");
							if (k != -1) {
								basic.append(msrp, k);
							} else {
								basic.append("");
							}
							msrp.reset();
							buffer.getStrValueUptoSlashR(
									"<cotnact priority=\"1\">>", msrp, 150);
							k = msrp.iTelStrstr("</contact>");
							if (k != -1) {
								contact.append(msrp, k);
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
							dialerService.updatePresence(senderNumber.toString(), presenceRes, note.toString());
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

			messageSender.handle(buffer, callid,
					Message.MessageType.IM_GROUP_UPDATE_RECV, status);
		}

		else if (buffer.startsWith("MESSAGE")) {

			messageSender.handle(buffer, callid,
					Message.MessageType.IM_RECEIVE, null);
		}

		else if (buffer.startsWith("SUBSCRIBE")) {
			Message.MessageStatus status = Message.MessageStatus.IM_GROUP_CREATE;
			if (buffer.iTelStrstr("Expires:0") != -1) {
				status = Message.MessageStatus.IM_GROUP_LEAVE;
			}
			messageSender.handle(buffer, callid,
					Message.MessageType.IM_GROUP_SUBSCRIBE_RECV, status);
		}

		else if (buffer.startsWith("ACK")) {
			if (!isOtherCall(buffer)) {
				this.retransmissionThread
						.acknowledge(InCallRetransmissionThread.State.ACCEPT);
			}
			messageSender.handle(buffer, callid,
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
						dialerService.getCallStatusText(8));
				playLocalRingback = (mediaIp.length > 0 && audioPort2 != 0 ? false
						: true);
				Log.w("SIPProvider", "GOT INVITE " + sipStatusCode + " & Play local rbt: "
						+ playLocalRingback);
				rateInfo.reset();
				talkTimeInfo.reset();
				packageInfo.reset();
				sharedBuffer.reset();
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
							sharedBuffer, 256)) {
						for (i = 0; i < sharedBuffer.length; ++i) {
							if (sharedBuffer.getCharacterAt(i) == ' ') {
								sharedBuffer.length = i;
								break;
							}
						}
					}
				}
				this.fireConnectedEvent2();
				if (transportMode == 1) {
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
				sendErrorAck(callNumber, callid, buffer);
				ByteArray callId = new ByteArray();
				buffer.getStrValueUptoSlashR("Call-ID: ", callId, 150);
				Log.e("SIPProvider", "Call Error: "+buffer.toString());
				this.fireDisconnectedEvent2();
				dialerService.onCallFailed(buffer.toString());
				callState = CallState.READY;
			}

			else if (commandBuffer.iTelStrstr("MESSAGE") >= 0) {
				messageSender.handle(buffer, callid,
						Message.MessageType.IM_404_NOT_FOUND, null);
			} else if (commandBuffer.iTelStrstr("UPDATE") >= 0) {
				messageSender.handle(buffer, callid,
						Message.MessageType.IM_404_NOT_FOUND, null);
			} else if (commandBuffer.iTelStrstr("INFO") >= 0) {
				if (buffer.iTelStrstr("Event: Group Chat") != -1) {
					messageSender.handle(buffer, callid,
							Message.MessageType.IM_404_NOT_FOUND, null);
				}
			} else if (commandBuffer.iTelStrstr("REGISTER") >= 0
					&& sipStatusCode != 484) {
				restartLogin();

				dialerService.onRegistrationFailed(buffer);
			} else if (commandBuffer.iTelStrstr("BYE") >= 0) {
				retransmissionThread
						.acknowledge(InCallRetransmissionThread.State.DISCONNECT);

				sendBye();
			} else if (commandBuffer.iTelStrstr("SUBSCRIBE") >= 0) {
				if (buffer.iTelStrstr("Event: Group Chat") != -1) {
					messageSender.handle(buffer, callid,
							Message.MessageType.IM_404_NOT_FOUND, null);

				} else {
					this.registrationThread.onSubscribeResponse(callid);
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
				sendAck();
			} else {
				relayPacket(callNumber, callid, buffer);
			}
			this.fireDisconnectedEvent2();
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
			}

			else if (commandBuffer.iTelStrstr("BYE") >= 0) {
				this.retransmissionThread
						.acknowledge(InCallRetransmissionThread.State.DISCONNECT);
				type = 2;
				byeSent = true;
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
			authRealm.reset();
			authRealm.append(temp2, k);

			authOpaque.reset();
			temp2.reset();
			if (buffer.getStrValueUptoSlashR("opaque=", temp2, 256)) {
				if (temp2.getCharacterAt(0) == '\"') {
					temp2.increment();
				}
				k = temp2.iTelStrstr("\"");
				if (k < 0) {
					k = temp2.iTelStrstr(",");
				}
				authOpaque.reset();
				authOpaque.append(temp2, k);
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
			authNonce.reset();
			authNonce.append(temp2, k);

			authQop.reset();
			temp2.reset();
			if (buffer.getStrValueUptoSlashR("qop=", temp2, 256)) {

				if (temp2.getCharacterAt(0) == '\"') {
					temp2.increment();
				}
				k = temp2.iTelStrstr("\"");
				if (k < 0) {
					k = temp2.iTelStrstr(",");
				}
				authQop.reset();
				authQop.append(temp2, k);
			}

			if (type == 0) { // challenge for REGISTER
				keepAliveCount = sipStatusCode;
				this.realm.copy(authRealm);
				this.nonce.copy(authNonce);
				this.qop.copy(authQop);
				this.opaque.copy(authOpaque);
				register(expires);
			} else if (type == 3) { // challenge for PUBLISH

				this.authRetryPending = true;
				this.lastResponseCode = sipStatusCode;
				this.publishRealm.copy(authRealm);
				this.publishNonce.copy(authNonce);
				this.publishQop.copy(authQop);
				this.publishOpaque.copy(authOpaque);
				sendPublish();
			} else if (type == 1) { // challenge for INVITE
				inviteRealm.copy(authRealm);
				inviteNonce.copy(authNonce);
				inviteQop.copy(authQop);
				inviteOpaque.copy(authOpaque);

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
				sendInviteWithAuth(callid, branchId);
			} else if (type == 2) { // challenge for BYE
				byeStatusCode = sipStatusCode;
				inviteRealm.copy(authRealm);
				inviteNonce.copy(authNonce);
				inviteQop.copy(authQop);
				inviteOpaque.copy(authOpaque);
				sendBye();
			}

		}

		else if (sipStatusCode == 423) {

			if (commandBuffer.iTelStrstr("REGISTER") >= 0) {
				updateRegisterExpiry(buffer);
				receiveThread.refresh(0);
			}
		}

		else if (buffer.startsWith("DC=INV")) {
			ByteArray callIdBuf = new ByteArray();
			buffer.getStrValueUptoSlashR("CI=", callIdBuf, 150);
			ByteArray status = new ByteArray();
			buffer.getStrValueUptoSlashR("ST=", status, 150);
			if (status.length > 0 && !status.toString().equals("200")) {
				sendAck();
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
			this.fireDisconnectedEvent2();
			callState = CallState.READY;
		}

		else if (buffer.startsWith("DC=REG")) {
			restartLogin();

			dialerService.onRegistrationFailed(buffer);
		}

		else if (buffer.startsWith("BYE sip:")) {
			if (isOtherCall(buffer)) {
				return;
			}
			sendOkResponse(buffer);
			this.fireDisconnectedEvent2();
		}

		else if (buffer.startsWith("CANCEL sip:")) {
			if (isOtherCall(buffer)) {
				return;
			}
			sendOkResponse(buffer);
			sendRequestTerminated(buffer, callid);
			this.fireDisconnectedEvent2();
		}

	}
}
