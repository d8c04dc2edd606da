/*
 * Holds the operator profile the dialer runs on: switch and service addresses and ports, transport
 * and RTP options, feature flags, DID dialling rules and display texts, all as public fields that
 * other code fills and reads directly. The constructor runs reset(), so a new or reset profile has
 * empty buffers, zero numbers, false flags and empty lists. The whole object is written and read
 * with object streams, so every field type must stay Serializable.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// The operator profile: filled from the provisioning answer, saved and loaded with object streams.
public class StunInfo implements Serializable {
    /**
     * Keeping this at 1 lets a saved profile load after compatible field changes; changing it
     * makes previously saved files throw InvalidClassException on load.
     */
    private static final long serialVersionUID = 1L;

    public ByteArray SWITCH_IP, IVR_EXTENSION, operatorName, HEADER, RTP_HEADER, FOOTER, keys;
    public ByteArray profilePictureBaseUrl, moneyTransferIP, VOICE_MAIL_EXTENSION, SUPPORT_EXTENSION;
    public ByteArray AUTOSIGNUP_IP, defaultAccessNumber, defaultLanguage, autoUpdateUrl, dialerVersion;
    public ByteArray billingUrl, mandatoryUpdateReason;

    /**
     * switchIPInt and SWITCH_IP hold the switch address as an int and as text; the validity checks
     * below each test only one of these two forms.
     */
    public int SWITCH_PORT, switchIPInt, outboundServerIP, outboundServerPort;
    public int balanceServerIP, balanceServerPort, signupInt, AUTOSIGNUP_PORT;
    public int smsServerIP, smsServerPort, rateServerIP, rateServerPort;
    public int mobileTopUpServerIP, mobileTopUpServerPort, moneyTransferPort;
    public int advancedEncodingLevel, enableSocialBypass, byteSaver;
    public int duplicateOutgoingPacket, useXorRTP, useOneByteSequence, sendDummyBigFrame;
    public int audioSetting, OUTGOING_FRAME_PER_PACKET, jitterBufferLength;
    public int socialPacketSendingLimit, socialMediaSocketCount;
    public int DID_AUTHENTICATION_TYPE, DID_DTMF_DELAY, ADVERTISEMENT_DELAY;
    public int orgVoiceGain, terVoiceGain, imageChecksum;

    public boolean VOIP, IM, VIDEO, FILE_TRANSFER;
    public boolean useTCPforSignaling, useTLSforSignaling, useTCPforRTP, useTLSforRTP, useXorEncoding;
    public boolean allowIMEISend, randomOutgoingPacket, allowIncomingCall;
    public boolean RATE, SMS, TOPUP, IVR, CALLTHROUGH, AUTO_PROVISION;
    public boolean DID_HAS_HASH_AFTER_LANGUAGE, DID_HAS_HASH_AFTER_DIALED, DID_HAS_HASH_AFTER_PIN,
            DID_HAS_HASH_AFTER_PASS;
    public boolean enableCustomization, isVoucherEnabled, isVoucherPassRequired, mandatoryAutoUpdate;

    public String imageDownloadURL;
    public List<String> operatorWebsite, accessNumbers, country, languageId, language;
    public List<String> advertisementTexts, signupNumbers;

    public StunInfo() {
        reset();
    }

    public void reset() {
        // ByteArray(n) only sets an initial capacity; these buffers grow past it, so the sizes
        // here are not length limits.
        SWITCH_IP = new ByteArray(16);
        IVR_EXTENSION = new ByteArray(20);
        operatorName = new ByteArray(50);
        // HEADER, RTP_HEADER and FOOTER start empty, so their length getters give 0 until
        // provisioning sets them.
        HEADER = new ByteArray(0);
        RTP_HEADER = new ByteArray(0);
        FOOTER = new ByteArray(0);
        // keys is left null rather than empty, so callers must handle null.
        keys = null;
        profilePictureBaseUrl = new ByteArray(100);
        moneyTransferIP = new ByteArray(16);
        VOICE_MAIL_EXTENSION = new ByteArray(20);
        SUPPORT_EXTENSION = new ByteArray(20);
        AUTOSIGNUP_IP = new ByteArray(16);
        defaultAccessNumber = new ByteArray(20);
        defaultLanguage = new ByteArray(10);
        autoUpdateUrl = new ByteArray(100);
        dialerVersion = new ByteArray(20);
        billingUrl = new ByteArray(100);
        mandatoryUpdateReason = new ByteArray(100);

        SWITCH_PORT = switchIPInt = outboundServerIP = outboundServerPort = 0;
        balanceServerIP = balanceServerPort = signupInt = AUTOSIGNUP_PORT = 0;
        smsServerIP = smsServerPort = rateServerIP = rateServerPort = 0;
        mobileTopUpServerIP = mobileTopUpServerPort = moneyTransferPort = 0;
        advancedEncodingLevel = enableSocialBypass = byteSaver = 0;
        duplicateOutgoingPacket = useXorRTP = useOneByteSequence = sendDummyBigFrame = 0;
        audioSetting = jitterBufferLength = socialPacketSendingLimit = socialMediaSocketCount = 0;
        OUTGOING_FRAME_PER_PACKET = 0;
        DID_AUTHENTICATION_TYPE = DID_DTMF_DELAY = ADVERTISEMENT_DELAY = 0;
        orgVoiceGain = terVoiceGain = imageChecksum = 0;

        VOIP = IM = VIDEO = FILE_TRANSFER = allowIncomingCall = false;
        useTCPforSignaling = useTLSforSignaling = useTCPforRTP = useTLSforRTP = useXorEncoding = false;
        allowIMEISend = randomOutgoingPacket = false;
        RATE = SMS = TOPUP = IVR = CALLTHROUGH = AUTO_PROVISION = false;
        DID_HAS_HASH_AFTER_LANGUAGE = DID_HAS_HASH_AFTER_DIALED = DID_HAS_HASH_AFTER_PIN = false;
        DID_HAS_HASH_AFTER_PASS = false;
        enableCustomization = isVoucherEnabled = isVoucherPassRequired = mandatoryAutoUpdate = false;

        imageDownloadURL = "";
        operatorWebsite = new ArrayList<>();
        accessNumbers = new ArrayList<>();
        country = new ArrayList<>();
        languageId = new ArrayList<>();
        language = new ArrayList<>();
        advertisementTexts = new ArrayList<>();
        signupNumbers = new ArrayList<>();
    }

    /**
     * Null counts as length 0, because these fields are public and can be set to null.
     */
    public int getHeaderLength() {
        return HEADER == null ? 0 : HEADER.length;
    }

    public int getFooterLength() {
        return FOOTER == null ? 0 : FOOTER.length;
    }

    public int getRtpHeaderLength() {
        return RTP_HEADER == null ? 0 : RTP_HEADER.length;
    }

    /**
     * Tests only the int form of the switch address; 0 means it was never set.
     */
    public boolean isSwitchIpInvalid() {
        return switchIPInt == 0;
    }

    public boolean isSwitchIpIntAndPortInvalid() {
        return switchIPInt == 0 || SWITCH_PORT == 0;
    }

    /**
     * Unlike the two checks above, this one looks at the text address, so it can disagree with
     * them when only one form was filled.
     */
    public boolean invalidSwitchIpAndPort() {
        return SWITCH_IP == null || SWITCH_IP.isEmpty() || SWITCH_PORT == 0;
    }

    /**
     * signupInt is the numeric auto-signup address; a value of 0 in either it or the port makes
     * the check fail.
     */
    public boolean isAutoSignupIpInvalid() {
        return signupInt == 0 || AUTOSIGNUP_PORT == 0;
    }
}
