package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import core.data.app.store.GroupStore;
import core.data.app.store.SmsRecord;
import com.elvalio.itelmobiledialer.newMessaging.ImMessageHandler;
import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ContactUtil;
import com.elvalio.itelmobiledialer.util.DialerUtils;
import com.elvalio.itelmobiledialer.util.DigestUtil;
import com.elvalio.mobiledialer.blue_star_1591581498199_40888.R;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;

public class SIPProvider implements Runnable {
	public int				contactPort;
	private int imSequence;
	private int callIdSequence, lastResponseCode;
    private int callStartTime;
    private static ByteArray authUser;
	private ImMessageHandler messageSender;
	private ByteArray callNumber, routeSet;
	private ByteArray eTag, publishQop, publishRealm, nonce2,opaque2, subscribeBuffer;
	private ByteArray bufferT, dataBuffer;
	private ByteArray bufferR;
	private boolean authRetryPending;
	private int callIdSeed;
	private DialerService dialerService;
	private ByteArray localIp;
	private int localPort;
	private ByteArray userName, password, displayName, authKey;
	private SignallingThread registrationThread;
	private  boolean running2;
	public static   boolean debugMode;
	private int nonceCount3;
	GroupStore groupStore;
	private int attemptCount;
	private SmsRecord encoder;
	private volatile int pendingSmsCount;
	public static volatile boolean loginPending = false;
	boolean loginDone;
	public static ByteArray sharedBuffer = new ByteArray();
	ByteArray authBuffer, authUriBuffer, ha1Buffer, ha2Buffer, digestBuffer, digestInputBuffer;
	String cnonce;
	ByteArray messageBuffer;
	ByteArray commandBuffer;
	WorkerThread[] workerThreads;

	public static native String getVersion();
	public native int isValidSigning(Context appContext);
	
	public volatile InetSocketAddress serverAddress, serverAddress2, balanceAddress, proxyAddress;
	
	private volatile DatagramSocket socket;

	/**
	 * Fills sendBytes from index 0 and returns the byte count written. Nothing checks the array
	 * size, so the caller must pass an array big enough for the name, the key and the hash.
	 */
	private int buildRegistrationVerification(byte[] sendBytes, String imei){

		int i;
		ByteArray hashBuffer = new ByteArray(100);

		byte[] name = dialerService.getRegistrationName().getBytes();
		byte[] version = imei.getBytes();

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
			commandBuffer.append(authKey).append(dialerService.getDeviceKey()).append(imei);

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
		int temp = (int)index-4;
		sendBytes[2] = (byte)((temp >> 8) & 0xFF );
		sendBytes[3] = (byte)((temp) & 0xFF );

		return index;
	}

	public void buildPublishRequest(ByteArray p_buffer, String p_presenceData, String p_statusNote, int p_expires)
	{
		// The From tag is regenerated only on a fresh request. The retry after a 401/407 reuses
		// the same tag.
		if(!authRetryPending)
		{
			dataBuffer.copy ("111".getBytes());
			appendRandomDigits(dataBuffer);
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
		p_buffer.append(dataBuffer).append("\r\n");
		p_buffer.append("To: <sip:");
		p_buffer.append(userName);
		p_buffer.append('@');
		appendHostPort(p_buffer);
		p_buffer.append(">\r\nCall-ID: ");
		p_buffer.append(callIdSequence);
		p_buffer.append('@');
		p_buffer.append(localIp).append("\r\n");
		p_buffer.append("CSeq: ");
		p_buffer.append(imSequence);
		p_buffer.append(" PUBLISH").append("\r\n");

		// The SIP-ETag header is added only in debug mode, and only once an ETag has been stored.
		if (SIPProvider.debugMode && !eTag.isEmpty()) {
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
			if (lastResponseCode == 401|| lastResponseCode == 407)
			{
				/* Authorization */
				authBuffer.reset();
				authUriBuffer.reset();
				ha1Buffer.reset();
				ha2Buffer.reset();
				digestInputBuffer.reset();
				digestBuffer.reset();

				// HA1 is MD5(user:realm:password) and HA2 is MD5("PUBLISH:sip:" + host:port). The
				// response is MD5(HA1:nonce:[nc:cnonce:qop:]HA2).
				authBuffer.append(userName).append(':').append(publishRealm).append(':').append(password);
				authUriBuffer.append("PUBLISH:sip:");
				appendHostPort(authUriBuffer);
				DigestUtil.md5(ha1Buffer,authBuffer);
				DigestUtil.md5(ha2Buffer, authUriBuffer);
				digestInputBuffer.append(ha1Buffer).append(':').append(nonce2).append(':');

				if (!publishQop.isEmpty())
				{
					// The nonce count is incremented before use and written as 8 hex digits. The
					// first retry sends 00000001. The same value is repeated in the nc= parameter
					// below.
					digestInputBuffer.append(String.format("%08x", ++nonceCount3)).append(':').append(cnonce).append(":").append(publishQop).append(":");
				}

				digestInputBuffer.append(ha2Buffer);
				DigestUtil.md5(digestBuffer,digestInputBuffer);

				if (lastResponseCode == 407){
					p_buffer.append("Proxy-Authorization: Digest username=\"");
				}else if (lastResponseCode == 401){
					p_buffer.append("Authorization: Digest username=\"");
				}

				p_buffer.append(userName)
				.append("\", realm=\"");
				p_buffer.append(publishRealm).append("\", ")
				.append("nonce=\"");
				p_buffer.append(nonce2).append("\", ");

				p_buffer.append("uri=\"sip:");
				appendHostPort(p_buffer);

				p_buffer.append("\", response=\"");
				p_buffer.append(digestBuffer).append("\", ");			//response
				p_buffer.append("algorithm=MD5");

				if (!publishQop.isEmpty())
					p_buffer.append(", cnonce=\"").append(cnonce).append('"');

				if (!opaque2.isEmpty())
					p_buffer.append(", opaque=\"").append(opaque2).append('"');

				if (!publishQop.isEmpty())
					p_buffer.append(", qop=").append(publishQop).append(String.format(", nc=%08x", nonceCount3));
				p_buffer.append("\r\n");

				authRetryPending =false;
			}
		}

		p_buffer.append("Max-Forwards: 70\r\n");

		// A p_expires of 0 publishes with a 60-second lifetime and a PIDF body. Any other value
		// sends Expires: 0 and an empty body.
		if (p_expires == 0)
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
			content_buff.append("<note>").append(p_statusNote).append("</note>").append("\r\n");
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
		messageSender.enqueueMessage(number, message, System.currentTimeMillis(), p_isGroupMessage);
	}
	
    /**
     * Builds the request in the single shared subscribeBuffer and sends it at once, so calls must
     * not overlap.
     */
    public void sendSubscribeRequest(String username, int p_expires, int cseq) {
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
            callStartTime = DialerUtils.nextRandomNumber();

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
            p_buffer.append(DialerUtils.nextRandomNumber()).append("\r\n");
            p_buffer.append("To: <sip:");
            if (isIdentityMessage) p_buffer.append("LISTED_IN_iTelSwitchPlusAdditionalToList");
            else p_buffer.append(bytes);
            p_buffer.append('@');
            appendHostPort(p_buffer);
            p_buffer.append(">\r\n");
            p_buffer.append("Call-ID: ");
            p_buffer.append(callStartTime);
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
            if (p_expires == 0) {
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
	
	class LoginThread extends Thread {

		String username;
		String password;

		public LoginThread(String name, String pass) {
			username = name;
			password = pass;
		}

		@Override
		public void run() {
			// Makes at most 10 register attempts, 3 s apart, and stops early once loginDone is
			// set. An attempt that throws still counts.
			int counter = 0;
			while (true){
				if (loginDone || counter >= 10) {
					break;
				}
				counter++;
				try {
					Log.i("DialerService","Sipprovider in Login runnable");
					loginPending = false;
					userName = new ByteArray(username);
					SIPProvider.this.password = new ByteArray(password);
					register(0);
					Thread.sleep(3 * 1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// After 10 failed attempts the login is reported as failed, settings are reloaded and
			// the call thread is stopped.
			if(!loginDone) {
				dialerService.updateLogin(userName.toString(), SIPProvider.this.password.toString(), false);
				loadSettings();
				stopInCallThread();
			}
		}
	}

	public void notifySession(String sessionid, int event)
	{
		registrationThread.notifySession(event, sessionid);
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

	private class AddressEntry {
		InetSocketAddress address;
		int sendCount, errorCount;
		long lastSeen, firstSeen;
		
		/**
		 * The counters start at zero. The lastSeen and firstSeen times stay at 0 until set.
		 */
		public AddressEntry(String host, int port) {
			address = new InetSocketAddress(host, port);
			sendCount = 0;
			errorCount = 0;
		}
	}
	
	private class SmsSendThread extends Thread {
		private String number, secret;

		public SmsSendThread(final String p_number, final String p_secret) {
			// The count is raised on the creating thread, so it is already positive before run()
			// starts. Reaching 0 is taken as the server reply.
			++pendingSmsCount;
			number = p_number;
			secret = p_secret;
		}

		@Override
		public void run() {

			String message;
			encoder = new SmsRecord();
			encoder.number = number;
			encoder.time = System.currentTimeMillis();
			encoder.text = secret;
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

			objectBuffer.appendByte((authUser.length >> 8) & 0xFF);
			objectBuffer.appendByte(authUser.length & 0xFF); //length of string

			objectBuffer.append(authUser);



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
			ByteArray messageArray = new ByteArray(secret);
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
				sendPacket(socket, buff, serverAddress2);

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
				String x = Html.fromHtml("<p>SMS could not be sent to " + number + "</p><p>No response from Server!!</p>").toString();
				dialerService.showAlert(x);
				encoder.status = 1;
				encoder.number = number;
				groupStore.saveSms(encoder);
				--pendingSmsCount;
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

	public void addGroupMember(String messageIndex, String NewUser) {
		messageSender.enqueueGroupRequest(messageIndex, "", messageIndex, NewUser, Message.MessageStatus.IM_GROUP_UPDATE_ADD, Message.MessageType.IM_GROUP_UPDATE_SEND);
	}

	public void onMessage(String p_association, Message p_message) {
		dialerService.onMessage(p_association, p_message);
	}

	public void deliverMessage(Message p_message, String p_association) {
		dialerService.deliverMessage(p_message, p_association);
	}

	public void queryGroup(String p_groupId)
	{
		messageSender.enqueueGroupRequest(p_groupId, "", p_groupId, "", Message.MessageStatus.IM_GROUP_QUERY, Message.MessageType.IM_GROUP_INFO_SEND);
	}

	public void handleGroupMessage(Message p_message) {
		// Acts only on groups in state 1, and resets the state to 0 after adding a note.
		if(groupStore.getGroupState(p_message.getGroupId()) == 1)
		{
			if(p_message.getFromUser().equals(getUserName()))
			{
				groupStore.setGroupState(p_message.getGroupId(), 0);
				groupStore.addGroupNote(p_message.getCallID(), p_message.getGroupId(), dialerService.getNotificationText(11));
				dialerService.refreshGroupChat(p_message.getGroupId());
			}
			else
			{
				// Falls back to the raw user id when no contact name is found.
				String name = ContactUtil.getContactName(dialerService, p_message.getFromUser());

				if(name == null)
					name = p_message.getFromUser();

				groupStore.setGroupState(p_message.getGroupId(), 0);
				groupStore.addGroupNote(p_message.getCallID(), p_message.getGroupId(), String.format(dialerService.getNotificationText(16), name));

				dialerService.refreshGroupChat(p_message.getGroupId());

				String m = String.format(dialerService.getNotificationText(24), name, GroupStore.getInstance(dialerService).getGroupName(p_message.getGroupId()));
				dialerService.showNotification(p_message.getFromUser(), m);
			}
		}
	}

	private void sendPunchPackets(DatagramSocket mSocket,  InetSocketAddress p_remoteAddress) {
		// Sends five datagrams, each with a random decimal payload. Sends are skipped if the
		// socket is null or closed, and a failed send does not stop the loop.
		for (int i = 0; i < 5; i++) {
			byte[] verificationData = ("" + DialerUtils.nextRandomNumber()).getBytes();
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

}
