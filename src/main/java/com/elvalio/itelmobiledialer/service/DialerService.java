/*
 * Runs as an Android started service that owns the SIPProvider and receives its callbacks.
 * onCreate publishes the static instance, loads the status texts and starts the provider;
 * onDestroy releases the provider on a background thread and clears instance. Provider threads
 * report registration, calls, presence, messages and groups through the public methods. These
 * write volatile fields that the GUI reads through getters, then call show to refresh the visible
 * screen or post a notification. Settings come from the private "settings" preferences file, and
 * group data goes to GroupStore.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.DialerUtils;
import com.elvalio.itelmobiledialer.util.NotificationHelper;
import com.elvalio.mobiledialer.blue_star_1591581498199_40888.R;

import app.dialer.core.data.GroupStore;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DialerService extends Service {
    private static final String TAG = "DialerService";
    public static final String PREFS = "settings";

    public static boolean busy;
    public static Set<String> subscribedNumbers = ConcurrentHashMap.newKeySet();
    public static String lastContact = "";
    /**
     * Set in onCreate and cleared in onDestroy. It is volatile so other threads see the change,
     * and it is null whenever the service is not running, so callers must check it.
     */
    public static volatile DialerService instance;

    private SIPProvider provider;
    private String[] texts;
    /**
     * Volatile because provider threads write these while the GUI reads them. There is no lock
     * across fields, so a reader can see callNumber and callerText from different updates.
     */
    private volatile String status = "", balanceText = "", callNumber = "", callerText = "";
    private volatile String operatorName = "", defaultAccessNumber = "", rate = "", alertText = "";
    private volatile boolean registered, inCall, signedUp;
    private volatile int videoCodec;
    private volatile Message lastMessage;
    private final Map<String, Integer> presence = new ConcurrentHashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Loaded before the provider starts, so getStatusText works from its first callbacks.
        // instance is also set before the provider exists, so code that reaches instance during
        // provider setup finds this service.
        texts = getResources().getStringArray(R.array.status_texts);
        ITelMobileDialerGUI.firstRun = prefs().getBoolean("first_run", true);
        provider = new SIPProvider(this);
        provider.restart();
        provider.startWorker();
    }

    @Override
    public void onDestroy() {
        final SIPProvider p = provider;
        // The provider is captured in a final local for the thread. Release runs off the main
        // thread so onDestroy does not wait for it, and instance is cleared right after, so
        // callbacks during release find it null.
        new Thread(() -> p.releaseResources(false)).start();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public SIPProvider getProvider() { return provider; }

    // Shown in the GUI when it is open, else in a notification.
    private void show(String text) {
        // The text only matters for the notification. A visible GUI always refreshes from the
        // getters, on its UI thread because callers are provider threads. With no GUI, an empty
        // text does nothing, which is why silent updates pass "".
        ITelMobileDialerGUI gui = ITelMobileDialerGUI.visible;
        if (gui != null) {
            gui.runOnUiThread(gui::refresh);
        } else if (!text.isEmpty()) {
            showNotification(getString(R.string.app_name), text);
        }
    }

    // Settings: all strings except switch_port (int) and first_run (boolean).
    private SharedPreferences prefs() { return getSharedPreferences(PREFS, MODE_PRIVATE); }
    /**
     * A missing key yields "", so these getters never return null for an absent setting.
     */
    private String get(String key) { return prefs().getString(key, ""); }

    public String getUserName() { return get("user_name"); }
    public String getPassword() { return get("password"); }
    public String getDisplayName() { return get("display_name"); }
    public String getOperatorCode() { return get("operator_code"); }
    public String getSwitchIp() { return get("switch_ip"); }
    public int getSwitchPort() { return prefs().getInt("switch_port", 0); }
    public String getIvrExtension() { return get("ivr_extension"); }
    public String getPushToken() { return get("push_token"); }
    public String getOperatorInfo() { return prefs().getString("operator_info", getOperatorCode()); }
    // Context has its own int getDeviceId() since API 34, hence the longer name.
    public String getDeviceIdentifier() { return prefs().getString("device_id", DialerUtils.getDeviceId(this)); }
    /**
     * The fallback argument is evaluated on every call, even when the key is stored, so
     * DialerUtils.getDeviceId runs each time.
     */
    public String getImei() { return prefs().getString("imei", DialerUtils.getDeviceId(this)); }
    public String getPhoneNumber() { return get("phone_number"); }
    public String getVerificationNumber() { return get("verification_number"); }
    public String getRegistrationName() { return get("registration_name"); }
    public String getAuthSecret() { return get("auth_secret"); }

    public void saveCredentials(String user, String phone, String password) {
        prefs().edit().putString("user_name", user).putString("phone_number", phone)
                .putString("password", password).apply();
    }

    public String getStatusText(int index) { return texts[index]; }

    public String getStatus() { return status; }
    public String getBalanceText() { return balanceText; }
    public String getCallNumber() { return callNumber; }
    public String getCallerText() { return callerText; }
    public String getOperatorName() { return operatorName; }
    public String getDefaultAccessNumber() { return defaultAccessNumber; }
    public String getRate() { return rate; }
    public String getAlertText() { return alertText; }
    public boolean isRegistered() { return registered; }
    public boolean isInCall() { return inCall; }
    public boolean isSignedUp() { return signedUp; }
    public int getVideoCodec() { return videoCodec; }
    public Message getLastMessage() { return lastMessage; }
    public int getPresence(String number) { Integer s = presence.get(number); return s == null ? 0 : s; }

    public void updateStatus(String text) { status = text; show(text); }
    public void setBalanceText(String text) { balanceText = text; show(text); }
    /**
     * Notifies with the number and text joined and trimmed. For example, callNumber "1001" and
     * text "Ringing" give "1001 Ringing", and an empty callNumber gives "Ringing". An empty text
     * only refreshes the GUI.
     */
    public void setCallerText(String text) { callerText = text; show(text.isEmpty() ? text : (callNumber + " " + text).trim()); }
    public void setCallNumber(String number) { callNumber = number; show(""); }
    /**
     * The number is set before setCallerText so the combined text uses the new one.
     */
    public void showActiveCall(String number, String text) { callNumber = number; setCallerText(text); }
    public void updateCallStatus(String number, String text) { callNumber = number; setCallerText(text); }

    public void showIncomingCallScreen(String number) {
        callNumber = number;
        if (ITelMobileDialerGUI.visible == null) {
            // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK. When
            // the GUI is already visible, the method only refreshes it.
            startActivity(new Intent(this, ITelMobileDialerGUI.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            show("");
        }
    }

    public void clearCallScreen() { callNumber = ""; callerText = ""; show(""); }
    /**
     * The static busy mirrors inCall. onCallEnded only clears these flags and leaves the call
     * screen to clearCallScreen.
     */
    public void setInCall(boolean on) { inCall = on; busy = on; }
    public void onCallEnded() { setInCall(false); }
    public void onCallEstablished(String info) { Log.i(TAG, "call established " + info); }
    public void onIncomingCall() { Log.i(TAG, "incoming call"); }
    // Keeps the response's status line, e.g. "486 Busy Here".
    public void onCallFailed(String sipMessage) {
        // Splitting with limit 2 stops at the first line break, whether CRLF or a bare LF, so the
        // rest of the message is never scanned.
        setCallerText(sipMessage.split("\r?\n", 2)[0].replaceFirst("^SIP/2.0 ", ""));
    }
    public void setVideoCodec(int codec) { videoCodec = codec; }

    public void setRegistered(boolean on) { registered = on; show(""); }
    public void onRegistrationFailed(ByteArray msg) {
        // Clears registered without calling show, so an open GUI is not refreshed here. Only the
        // response's first line is logged.
        registered = false;
        Log.w(TAG, "registration failed: " + msg.toString().split("\r?\n", 2)[0]);
    }
    public void handleServerStatus(String rate) { this.rate = rate; }
    // Every REGISTER 200 ends here, after resetSession has cleared the PUBLISH state: publishing the status
    // the provider holds again keeps IM and the presence subscriptions going.
    public void handleLoginResult(String user, String pass, boolean ok) {
        setRegistered(ok);
        if (ok) provider.sendImStatus();
    }

    public void onProviderInit() { registered = false; }
    public void onProviderReady() {
        String user = getUserName(), pass = getPassword();
        // Logs in only when both values are stored. saveCredentials just writes preferences and
        // does not call startLogin.
        if (!user.isEmpty() && !pass.isEmpty()) {
            provider.startLogin(user, pass);
        }
    }
    public void onProfileLoaded() {
        // Clears the static flag now and persists it, so the next onCreate also reads false.
        ITelMobileDialerGUI.firstRun = false;
        prefs().edit().putBoolean("first_run", false).apply();
    }
    /**
     * Uses status text index 5, so R.array.status_texts must hold at least six entries.
     */
    public void requestProfile() { showAlert(getStatusText(5)); }
    public void setOperatorName(String name) { operatorName = name; }
    public void refreshOperatorInfo() { show(""); }
    public void setDefaultAccessNumber(String number) { defaultAccessNumber = number; }

    public void refreshContact(String number) { lastContact = number; }
    /**
     * The note is dropped and the latest state replaces any earlier one. getPresence reports 0 for
     * numbers never updated.
     */
    public void updatePresence(String number, int state, String note) { presence.put(number, state); }
    public void onProfilePictureUpdated() { Log.i(TAG, "profile picture updated"); }
    public void onContactPictureUpdated() { Log.i(TAG, "contact picture updated"); }

    public void showNotification(String title, String text) { NotificationHelper.getInstance(this).show(title, text); }
    public void showAlert(String text) { alertText = text; showNotification(getString(R.string.app_name), text); }
    public void showSmsStatus(String text) { showAlert(text); }

    // The screen has no group views, so the refresh callbacks only log.
    public void refreshGroupChat(String groupId) { Log.d(TAG, "group chat " + groupId); }
    public void updateGroupList(String groupName) { Log.d(TAG, "group list " + groupName); }
    public void notifyGroupUpdate(String groupName) { Log.d(TAG, "group update " + groupName); }

    public void updateGroupMembers(String groupId, String groupName, String msgIndex, String members, int isAdmin, int isMember) {
        // A known group gets its members and state replaced but keeps its stored name. An unknown
        // group is added with the given name.
        GroupStore store = GroupStore.getInstance(this);
        if (store.hasGroup(groupId)) {
            store.updateGroupMembers(groupId, members);
            store.setGroupState(groupId, isMember);
        } else {
            store.addGroup(groupId, groupName, members, isMember);
        }
    }

    public void storeGroupMessage(String callId, String groupId, String groupName, String msgIndex, String from, int smsType) {
        GroupStore store = GroupStore.getInstance(this);
        // An unknown group is created with the sender as its member list and state 1 before the
        // notice is recorded.
        if (!store.hasGroup(groupId)) {
            store.addGroup(groupId, groupName, from, 1);
        }
        store.addGroupNotice(callId, groupId, from);
    }

    public void onMessage(String association, Message message) {
        // Both methods keep the message for getLastMessage, but only onMessage notifies, using the
        // sender as title and the content as text.
        lastMessage = message;
        showNotification(message.getFromUser(), message.getMsgContent());
    }
    public void deliverMessage(Message message, String association) { lastMessage = message; }

    public void onSignUpSuccess() { signedUp = true; }
    public void onSignUpFailed() { signedUp = false; }
    public void showSignUpError(String error) { signedUp = false; showAlert(error); }
    public void onPasswordNonceReceived() { Log.i(TAG, "password nonce received"); }
}
