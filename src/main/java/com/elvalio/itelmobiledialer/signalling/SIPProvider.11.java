package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import com.elvalio.itelmobiledialer.newMessaging.ImMessageHandler;
import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ContactUtil;
import com.elvalio.itelmobiledialer.util.DialerUtils;
import com.elvalio.itelmobiledialer.util.DigestUtil;
import core.data.access.base.GroupStore;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;

public class SIPProvider implements Runnable {

    private static ByteArray authUser;
    public static CallState callState;
    public static DialerType dialerType = DialerType.EXPRESS_PLATINUM;
    public static volatile boolean loginPending = false;
    public static ByteArray sharedBuffer = new ByteArray();
    public static boolean loginInstantly;
    public int contactPort;
    private ImMessageHandler messageSender;
    private ByteArray userName;
    private ByteArray password;
    private ByteArray displayName;
    public volatile InetSocketAddress destination2;
    private boolean authChallenged;
    private int cseq2;
    private int keepAliveCount;
    private int callIdSeed;
    private ByteArray localIp;
    private int localPort;
    private volatile DatagramSocket socket;
    private boolean running2;
    private ByteArray routeSet;
    private ByteArray dataBuffer;
    private ByteArray toTag;
    private ByteArray bufferR;
    private ByteArray bufferT;
    private ByteArray realm;
    private ByteArray nonce;
    private ByteArray qop;
    private ByteArray opaque;
    private String callId;
    private String userAgent;
    ByteArray ha1Source;
    ByteArray bufferA1;
    ByteArray ha1;
    ByteArray ha2;
    ByteArray digestBuffer;
    ByteArray bufferE1;
    String cnonce;
    private int nonceCount2;
    ReceiverThread[] loginThreads;
    private DialerService dialerService;
    private Context appContext;
    private ByteArray imei;
    GroupStore groupStore;

    class LoginThread extends Thread {
        String username, password;
        public LoginThread(String username, String password) {
            this.username = username;
            this.password = password;
        }
        @Override
        public void run() {
            int count = 0;
            while (!loginDone && count < 10) {
                count++;
                try {
                    Log.i("DialerService", "Sipprovider in Login runnable");
                    loginPending = false;
                    SIPProvider.this.userName = new ByteArray(username);
                    SIPProvider.this.password = new ByteArray(this.password);
                    register(0);
                    Thread.sleep(3000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!loginDone)
                onLoginResult(SIPProvider.this.userName.toString(), SIPProvider.this.password.toString(), false);
        }
    }

    public enum DialerType {
        EXPRESS_GOLD, EXPRESS_PLATINUM, PLUS_GOLD, PLUS_PLATINUM, TEST
    }


    //REGISTER
    private void sendRegister(int expires) {
        ByteArray request = new ByteArray(2000);
        if (!authChallenged) {
            dataBuffer.copy("111".getBytes());
            appendRandomDigits(dataBuffer);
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
        request.append(dataBuffer).append("\r\n");
        request.append("To: <sip:");
        request.append(userName);
        request.append('@');
        appendHostPort(request);
        request.append(">\r\nCall-ID: ");
        request.append(callId);
        request.append('@');
        request.append(localIp).append("\r\n");
        request.append("CSeq: ");
        request.append(cseq2);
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
        if ((authChallenged) && (keepAliveCount == 401 || keepAliveCount == 407)) {
            ha1Source.reset();
            bufferA1.reset();
            ha1.reset();
            ha2.reset();
            bufferE1.reset();
            digestBuffer.reset();
            ha1Source.append(userName);
            ha1Source.append(':');
            ha1Source.append(realm);
            ha1Source.append(':');
            ha1Source.append(password);
            bufferA1.append("REGISTER:sip:");
            appendHostPort(bufferA1);
            DigestUtil.computeMd5(ha1, ha1Source);
            DigestUtil.computeMd5(ha2, bufferA1);
            bufferE1.append(ha1);
            bufferE1.append(':');
            bufferE1.append(nonce);
            bufferE1.append(':');
            if (!qop.isEmpty()) {
                qop.reset();
                qop.append("auth");
                bufferE1.append(String.format("%08x", ++nonceCount2));
                bufferE1.append(':');
                bufferE1.append(cnonce);
                bufferE1.append(":");
                bufferE1.append(qop);
                bufferE1.append(":");
            }
            bufferE1.append(ha2);
            DigestUtil.computeMd5(digestBuffer, bufferE1);
            if (keepAliveCount == 407)
                request.append("Proxy-Authorization: Digest username=\"");
            else if (keepAliveCount == 401)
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
                request.append(String.format(", nc=%08x", nonceCount2));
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

        sendPacket(this.socket, request);
    }

    public void sendGroupSubjectChange(String groupId, String subject) {
        this.messageSender.sendMessage(groupId, subject, groupId, "", Message.MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE,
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
            this.dialerService.onGroupMembersUpdated(message.getGroupId());
            String fromName = ContactUtil.getContactName(this.dialerService, message.getFromUser());
            if (fromName == null) {
                fromName = message.getFromUser();
            }
            if (message.getFromUser().equals(getUserName())) {
                this.groupStore.addGroupNotification(message.getCallID(), message.getGroupId(),
                        String.format(this.dialerService.getFormatString(15), DialerUtils.joinContactNames(this.dialerService, ", ",
                                newMembersArray.toArray(new String[newMembersArray.size()]))));
            } else {
                String memberNames = DialerUtils.joinContactNames(this.dialerService, ", ",
                        newMembersArray.toArray(new String[newMembersArray.size()]));
                this.groupStore.addGroupNotification(message.getCallID(), message.getGroupId(),
                        String.format(this.dialerService.getFormatString(12), fromName, memberNames));
                this.dialerService.showNotification(message.getFromUser(),
                        String.format(this.dialerService.getFormatString(23), fromName, memberNames,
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
        String groupIMSI = "";
        String[] split = groupMembers.split(";");
        groupIMSI = split[0];
        this.messageSender.sendMessage(groupIMSI, groupName, "", groupMembers, Message.MessageStatus.IM_GROUP_CREATE, Message.MessageType.IM_GROUP_SUBSCRIBE_SEND);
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
        this.dialerService.onGroupNameUpdated(message.getGroupId());
        String fromName = ContactUtil.getContactName(this.dialerService, message.getFromUser());
        if (fromName == null) {
            fromName = message.getFromUser();
        }
        String notification;
        if (message.getFromUser().equals(getUserName())) {
            notification = String.format(this.dialerService.getFormatString(13), message.getGroupName());
            this.groupStore.addGroupNotification(message.getCallID(), message.getGroupId(), notification);
        } else {
            notification = String.format(this.dialerService.getFormatString(14), fromName, message.getGroupName());
            this.groupStore.addGroupNotification(message.getCallID(), message.getGroupId(), notification);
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
        int headerType = (byte) (DialerUtils.randomInt() % 25) % 10;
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
            packet.appendByte(authUser.length >> 8 & 0xff);
            packet.appendByte(authUser.length & 0xff);
            packet.append(authUser);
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
}
