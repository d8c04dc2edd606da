/*
 * Builds the compact INVITE the client sends to the switch: set the fields through the setters,
 * then call build() once per message. Each line is KEY=value ending in a newline, in a fixed
 * order, followed by one line that carries the enabled RTP options. Unset fields keep Java
 * defaults, so an unset string appends nothing and its line holds only the key, e.g. CID= and a
 * newline.
 */
package com.elvalio.itelmobiledialer.signalling.builder;

import com.elvalio.itelmobiledialer.util.ByteArray;

// The switch's short (byte saver) INVITE: one key=value per line, like REG2U=/ACKFR=/CANCELFR=,
// then the RTP options in the tokens the full INVITE carries.
public class InviteMessageBuilder {
    private String localIp, callee, password, callId, tag, callerId, imei;
    private int payloadType, audioSetting, packetTime, dummyBigFrame, rtpHeaderLength;
    private boolean useTcpForRtp, randomOutgoingPacket, duplicateOutgoingPacket, useXorRtp,
            useOneByteSequence, socialBypass;

    public void setLocalIp(String v) { localIp = v; }
    public void setCallee(String v) { callee = v; }
    public void setPassword(String v) { password = v; }
    public void setCallId(String v) { callId = v; }
    public void setTag(String v) { tag = v; }
    public void setCallerId(String v) { callerId = v; }
    public void setImei(String v) { imei = v; }
    public void setPayloadType(int v) { payloadType = v; }
    public void setAudioSetting(int v) { audioSetting = v; }
    public void setPacketTime(int v) { packetTime = v; }
    public void setDummyBigFrame(int v) { dummyBigFrame = v; }
    public void setRtpHeaderLength(int v) { rtpHeaderLength = v; }
    public void setUseTcpForRtp(boolean v) { useTcpForRtp = v; }
    public void setRandomOutgoingPacket(boolean v) { randomOutgoingPacket = v; }
    public void setDuplicateOutgoingPacket(boolean v) { duplicateOutgoingPacket = v; }
    public void setUseXorRtp(boolean v) { useXorRtp = v; }
    public void setUseOneByteSequence(boolean v) { useOneByteSequence = v; }
    public void setSocialBypass(boolean v) { socialBypass = v; }

    public ByteArray build() {
        // 2000 is only the starting capacity; ByteArray grows when the values are longer.
        ByteArray msg = new ByteArray(2000);
        msg.append("INVITE2U=").append(callee).append("\n");
        msg.append("CID=").append(callId).append("\n");
        msg.append("TAG=").append(tag).append("\n");
        msg.append("IP=").append(localIp).append("\n");
        msg.append("P=").append(password).append("\n");
        // The caller id and IMEI lines are left out entirely when null or empty, rather than sent
        // with an empty value.
        if (callerId != null && callerId.length() != 0) {
            msg.append("CLI=").append(callerId).append("\n");
        }
        if (imei != null && imei.length() != 0) {
            msg.append("IM=").append(imei).append("\n");
        }
        msg.append("PT=").append(payloadType).append("\n");
        msg.append("AS=").append(audioSetting).append("\n");
        msg.append("PTIME=").append(packetTime).append("\n");
        // Option tokens are written back to back on a single line; with useXorRtp and
        // rtpHeaderLength 12 the line is RTP_XOR:1RTP_HDR_LEN:12, and with no option set it is
        // empty.
        if (useTcpForRtp) msg.append("RTP_Prot:1");
        if (randomOutgoingPacket) msg.append("RTP_Rand:1");
        if (duplicateOutgoingPacket) msg.append("RTP_Dup:1");
        if (useXorRtp) msg.append("RTP_XOR:1");
        if (useOneByteSequence) msg.append("RTP_ONE_BYTE_SEQ:1");
        // Any nonzero dummyBigFrame, negative ones included, adds its token, whereas the header
        // length must be positive.
        if (dummyBigFrame != 0) msg.append("RTP_DMY_BIG_FRM:").append(dummyBigFrame);
        if (rtpHeaderLength > 0) msg.append("RTP_HDR_LEN:").append(rtpHeaderLength);
        if (socialBypass) msg.append("RTP_SOCIAL:1");
        msg.append("\n");
        return msg;
    }
}
