/*
 * Exercises the provider's clients for the balance, SMS, rate and sign-up servers that Servers
 * runs beside the switch. Servers is opened before each test and closed after it, and the static
 * RATE flag is reset there so later tests see it off. Most tests log in through AppOnSwitch, fire
 * one request on the provider, and wait for the effect in the service's texts, the app's sms table
 * via GroupStore, or the servers' own records. Private provider parts are reached through
 * ProviderHarness.call.
 */
package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.Settings;
import app.dialer.core.data.GroupStore;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import localswitch.Servers;
import localswitch.Switch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// The balance, SMS, rate and sign-up servers of the switch stand-in, as the app asks them.
@RunWith(RobolectricTestRunner.class)
public class ServersTest extends AppOnSwitch {
    /**
     * Built on sw, so it shares the switch's users; signsUp reads the passwords it made from
     * sw.users.
     */
    Servers servers;

    @Before
    public void startServers() throws Exception {
        servers = new Servers(sw);
    }

    @After
    public void stopServers() {
        servers.close();
        // StunInfo is shared static state, so a RATE left on would change the next test's calls.
        SIPProvider.getStunInfo().RATE = false;
    }

    // after REGISTER: the balance from its 200 (iTelSwitchPlus), then the balance server's answer; the other
    // billing headers; an answer longer than 49 bytes is ignored
    @Test
    public void balance() throws Exception {
        DialerService s = login("1001");
        // The balance from the REGISTER's 200 shows first, then the balance server's Credit text
        // replaces it.
        waitFor("balance server's answer", () -> s.getBalanceText().equals("Credit: 12.50 USD"));
        SIPProvider p = s.getProvider();
        String[][] headers = {{"PortaBilling: available-funds:5.00 Currency=EUR", "Balance: 5.00 EUR"},
                {"Server: VoizBridge Agent Balance:7.25 Currency=GBP", "Balance: 7.25 GBP"},
                {"Balance:3.10\r\nCurrency:CHF", "Balance: 3.10 CHF"},
                {"iTelSwitchPlus: Total-Limit=12.50 Currency=USD", "Balance: 12.50 USD"}};
        for (String[] h : headers) {
            // Each header is fed to the private parseBalance inside a 200 for REGISTER. Every
            // format ends up as "Balance: amount currency"; the third case splits amount and
            // currency over two header lines.
            ProviderHarness.call(p, "parseBalance", new ByteArray("SIP/2.0 200 OK\r\nCSeq: 2 REGISTER\r\n" + h[0] + "\r\n\r\n"));
            assertEquals(h[1], s.getBalanceText());
        }
        // Delivered as if from balanceAddress, but longer than 49 bytes, so it is dropped and the
        // last parsed balance stays.
        p.handlePacket(new ByteArray("Credit: 123456789012345678901234567890123456.00 USD"), p.balanceAddress);
        assertEquals("Balance: 12.50 USD", s.getBalanceText());
    }

    // TLV packet to the SMS server -> 0x0401 sent / 0x0402 failed with the number -> stored, status shown;
    // no answer after 3 tries -> alert, saved as failed
    @Test
    public void sendsSms() throws Exception {
        SIPProvider p = login("1001").getProvider();
        p.sendTextMessage("8801712345678", "Hello by SMS");
        waitFor("sent", () -> service.getAlertText().equals("SMS Successfully sent to 8801712345678"));
        assertEquals("1001 8801712345678 Hello by SMS", String.join(" ", servers.outbox.get(0)));
        // sms gives "status text"; the app stores 0 for sent and 1 for failed.
        assertEquals("0 Hello by SMS", sms("8801712345678"));
        smsSent();
        p.sendTextMessage("not a number", "Hi");
        waitFor("failed", () -> service.getAlertText().equals("SMS Could not be sent to not a number"));
        assertEquals("1 Hi", sms("not a number"));
        smsSent();
        // Sent back to back without waiting, so each row must keep its own text rather than the
        // latest.
        p.sendTextMessage("8801711111111", "First"); // two at once: each saved with its own text
        p.sendTextMessage("8801722222222", "Second");
        smsSent();
        assertEquals("0 First", sms("8801711111111"));
        assertEquals("0 Second", sms("8801722222222"));

        // With the servers closed the SMS gets no answer, so all three tries run out; this polls
        // by hand for up to 15 s.
        servers.close();
        p.sendTextMessage("8801700000000", "Anyone?");
        long end = System.currentTimeMillis() + 15000;
        while (!service.getAlertText().contains("No response from Server") && System.currentTimeMillis() < end) Thread.sleep(50);
        // The actual alert is the assertion message, shown if it fails.
        assertTrue(service.getAlertText(), service.getAlertText().startsWith("SMS could not be sent to 8801700000000"));
        smsSent(); // it saves the SMS after the alert
        assertEquals("1 Anyone?", sms("8801700000000"));
    }

    // with RATE on: INFO (DialedNumber) -> the rate server's 200 -> the service's rate; a call's 18x/200 carry
    // Rate/TalkTime/packageID/MinInSec -> rateInfo, talkTimeInfo, packageInfo and the call's pulse
    @Test
    public void rates() throws Exception {
        SIPProvider p = login("1001").getProvider();
        // Set after login, so the DialedNumber INFO goes to the rate server.
        SIPProvider.getStunInfo().RATE = true;
        p.sendDialedNumberInfo("8801712345678");
        waitFor("rate", () -> service.getRate().equals("0.0300"));
        p.sendInvite(new ByteArray(Switch.ECHO));
        waitFor("answered", () -> count(sw.sent, "INVITE", 200) == 1 && SIPProvider.rateInfo.length > 0);
        // Joined so the three values taken from the call's 18x/200 headers are compared in one
        // assertion.
        assertEquals("0.1000 125 1", SIPProvider.rateInfo + " " + SIPProvider.talkTimeInfo + " " + SIPProvider.packageInfo);
        // pulse is read from the provider's private callInfo by the helper below; it comes from
        // MinInSec in the answer.
        waitFor("pulse", () -> call(p, "pulse") == 30);
        p.hangUp();
    }

    // 100 -> SIGN_UP_STATUS (4) -> credentials saved, signed up (and they log in); 101 -> 5 with the password
    // again; 102 -> 6; 103 -> 50, signed out; an error description -> showSignUpError; a device id of a
    // UUID's length; a phone number shorter than the password
    @Test
    public void signsUp() throws Exception {
        service = Robolectric.buildService(DialerService.class).get();
        // An ANDROID_ID of a UUID's length, sent as the device id.
        Settings.Secure.putString(service.getContentResolver(), Settings.Secure.ANDROID_ID, "123e4567-e89b-12d3-a456-426614174000");
        SharedPreferences prefs = service.getSharedPreferences(DialerService.PREFS, Context.MODE_PRIVATE);
        // Written before onCreate, beside the secret that matches Servers.SECRET.
        prefs.edit().putString("auth_secret", Servers.SECRET).putString("registration_name", "8801811111111")
                .putString("verification_number", "8801811111111").commit();
        // A two-digit phone number makes the first request end with the server's error text.
        service.saveCredentials("", "12", "");
        service.onCreate();
        // Waits until the profile has set proxyAddress before any sign-up request.
        waitFor("profile", () -> service.getProvider().proxyAddress != null);
        SIPProvider p = service.getProvider();
        p.sendSignupPacket(100, "");
        waitFor("error shown", () -> service.getAlertText().equals("Invalid phone number"));

        service.saveCredentials("", "8801811111111", "");
        p.sendSignupPacket(100, "");
        waitFor("signed up", () -> service.isSignedUp());
        // The server made the password; the app must have saved exactly that one.
        String password = sw.users.get("8801811111111")[0];
        assertEquals(password, service.getPassword());
        assertEquals("8801811111111", service.getUserName());
        // Logging in with the saved pair proves it works on the switch.
        p.startLogin(service.getUserName(), service.getPassword());
        waitFor("registered", () -> service.isRegistered());

        service.saveCredentials("8801811111111", "8801811111111", "");
        p.sendSignupPacket(101, "8801811111111");
        // 101 sends the password again; the wait checks the saved one is unchanged.
        waitFor("password again", () -> service.getPassword().equals(password));
        p.sendSignupPacket(102, null);
        // The acknowledgement of 102 shows only as a log line under the SIPProvider tag.
        waitFor("call ack", () -> ShadowLog.getLogsForTag("SIPProvider").stream()
                .anyMatch(l -> l.msg.contains("ACK_MESSAGE_TYPE_PASSWORD_BY_CALL")));
        p.sendSignupPacket(103, "8801811111111");
        // 103 signs out, which empties the server's device list.
        waitFor("signed out", () -> servers.devices.isEmpty());

        // A phone number shorter than the password; signing up again saves it as the user name.
        service.saveCredentials("", "7654321", "");
        p.sendSignupPacket(100, "");
        waitFor("signed up again", () -> service.getUserName().equals("7654321"));
        assertEquals(sw.users.get("7654321")[0], service.getPassword());
    }

    // the sending thread ends 3 s after each try; a second SMS waits for it
    static void smsSent() {
        // Looks for the thread by its class's simple name among all live threads.
        waitFor("SmsSendThread to end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getSimpleName().equals("SmsSendThread")));
    }

    String sms(String number) {
        try (Cursor c = GroupStore.getInstance(service).getReadableDatabase()
                .rawQuery("SELECT status, text FROM sms WHERE number = ?", new String[]{number})) {
            // Only the first matching row is read; null when the number has no row.
            return c.moveToFirst() ? c.getInt(0) + " " + c.getString(1) : null;
        }
    }

    /**
     * Reads an int field of the provider's private callInfo; 0 while callInfo is null. getField
     * reaches only public fields.
     */
    static int call(SIPProvider p, String field) {
        try {
            Object info = ProviderHarness.call(p, "callInfo");
            return info == null ? 0 : info.getClass().getField(field).getInt(info);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
