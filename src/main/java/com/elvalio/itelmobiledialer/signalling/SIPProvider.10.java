package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.util.Log;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.DialerUtils;
import com.elvalio.itelmobiledialer.util.SignalHelper;
import com.tls.client.secure.TlsSocket;
import java.net.InetSocketAddress;

public class SIPProvider implements Runnable {

	private static final String TAG = "SIPProvider";

	private static StunInfo stunInfo;
	public static boolean tlsFallback = false;

	public volatile InetSocketAddress serverAddress;
	public volatile InetSocketAddress serverAddress2;
	public volatile InetSocketAddress balanceAddress;
	public volatile InetSocketAddress proxyAddress;
	public volatile InetSocketAddress topUpServerAddress;
	public volatile InetSocketAddress rateServerAddress;
	public volatile InetSocketAddress mediaAddress;

	private int callIdSeed;
	private volatile boolean serverListReady;
	private int attemptCount;
	private boolean running2;
	private ByteArray authRealm;
	private final Object lock;
	ByteArray primaryBuffer;
	ByteArray secondaryBuffer;
	private boolean autoLogin;
	private DialerService dialerService;
	private Context appContext;

	class LoginThread extends Thread {
		String userName, password;

		public LoginThread(String inUserName, String inPassword) {
			userName = inUserName;
			password = inPassword;
		}

		public void run() {
			int loginCount = 0;
			while (loginDone == false && loginCount < 10) {
				loginCount++;
				try {
					Log.i("DialerService", "Sipprovider in Login runnable");
					loginPending = false;
					SIPProvider.this.userName = new ByteArray(userName);
					SIPProvider.this.password = new ByteArray(password);
					register(0);
					Thread.sleep(3000);
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
			if (!loginDone) {
				onLoginResult(SIPProvider.this.userName.toString(), SIPProvider.this.password.toString(),
						false);
			}
		}
	}

	class TlsRequestThread extends Thread {
		TlsSocket tlsClient;
		ByteArray payload;
		InetSocketAddress target;
		int messageType;

		public TlsRequestThread(final InetSocketAddress target, final ByteArray payload, final int messageType) {
			this.payload = payload;
			this.target = target;
			this.messageType = messageType;
			start();
		}

		@Override
		public void run() {
			try {
				tlsClient = new TlsSocket();
				tlsClient.connect(target, 10000);
				tlsClient.write(payload.arr, payload.offset, payload.length);
				final ByteArray response = new ByteArray(2000);
				final int len = tlsClient.read(response.arr);
				processTlsResponse(response.arr, len, messageType, "TLS: " + tlsClient.getSessionInfo());
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void processStunResponse(final byte[] arr, final int len, final int occassion) {
		int p = 0;
		StunInfo info = new StunInfo();
		boolean flag = false;
		int x;
		if (occassion == 2) {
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

				serverAddress = new InetSocketAddress(DialerUtils.intToAddress(info.switchIPInt), info.SWITCH_PORT);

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
				serverAddress = new InetSocketAddress(DialerUtils.intToAddress(info.outboundServerIP),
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
					serverAddress2 = new InetSocketAddress(DialerUtils.intToAddress(info.smsServerIP), info.smsServerPort);
					Log.i(TAG, "processStunResponse attributeType == SMS_SERVER_PORT_IP: " + serverAddress2);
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
					topUpServerAddress = new InetSocketAddress(DialerUtils.intToAddress(info.mobileTopUpServerIP),
							info.mobileTopUpServerPort);
				}
			} else if (attributeType == 0x8006 && attributeLength == 2) {
				info.audioSetting = (byte) (arr[p++] & 0xFF);
				info.audioSetting <<= 8;
				info.audioSetting |= (byte) (arr[p] & 0xFF);
			} else if (attributeType == 0x8016 && attributeLength == 2) {
				info.OUTGOING_FRAME_PER_PACKET = (arr[p++] & 0xFF) << 8;
				info.OUTGOING_FRAME_PER_PACKET |= (arr[p] & 0xFF);
				if (info.OUTGOING_FRAME_PER_PACKET < 1) {
					info.OUTGOING_FRAME_PER_PACKET = 1;
				}
			} else if (attributeType == 0x8116 && attributeLength == 2) {
				byte value = (byte) (arr[p++] & 0xFF);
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
				byte value = (byte) (arr[p++] & 0xFF);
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
				balanceAddress = new InetSocketAddress(DialerUtils.intToAddress(info.balanceServerIP), info.balanceServerPort);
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
				byte value = (byte) (arr[p++] & 0xFF);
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
				byte value = (byte) (arr[p++] & 0xFF);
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
				byte value = (byte) (arr[p++] & 0xFF);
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
					rateServerAddress = new InetSocketAddress(DialerUtils.intToAddress(info.rateServerIP),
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
				byte b = (byte) (arr[p++] & 0xFF);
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
				byte b = (byte) (arr[p++] & 0xFF);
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
				byte value = (byte) (arr[p++] & 0xFF);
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
			serverAddress = new InetSocketAddress(DialerUtils.intToAddress(info.switchIPInt), info.SWITCH_PORT);

		}

		synchronized (this) {
			stunInfo = info;
		}
		dialerService.setOperatorName(info.operatorName.toString());
		dialerService.refreshOperatorInfo();
		if ((info.SWITCH_PORT == 0) && (info.switchIPInt == 0)) {
			dialerService.showStatusText(dialerService.getSetting(5));
			if (dialerService.getSetting(22).length() == 0) {
				dialerService.handleMissingSetting();
			}
			releaseResources(false);
			dialerService.showStatusText("");
			return;
		}

		if (!info.isAutoSignupIpInvalid()) {
			proxyAddress = new InetSocketAddress(DialerUtils.intToAddress(info.signupInt), info.AUTOSIGNUP_PORT);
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
				SignalHelper.signal();
			}

		}

	}

}
