/*
 * Drives the real launcher activity and dialer service against the local switch to check login end
 * to end. openScreen builds the activity, builds the service from the Intent the activity queued,
 * and waits until the provider's SIP thread runs. typeAndLogin fills the two fields and clicks
 * Login. shown drains the main looper before reading a view, so updates posted from the provider
 * are visible. Each test sets limits on the shared sw fixture, then polls what the switch received
 * and sent through waitFor.
 */
package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.mobiledialer.blue_star_1591581498199_40888.R;
import localswitch.Phone;
import localswitch.Sip;
import localswitch.Switch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppOnSwitch {
    /**
     * Set by openScreen; typeAndLogin and shown read views from it, so openScreen must run first.
     */
    ITelMobileDialerGUI screen;

    // the launcher screen and the service it starts, nothing saved yet; the provider up before the user types
    DialerService openScreen() {
        screen = Robolectric.buildActivity(ITelMobileDialerGUI.class).setup().get();
        // Robolectric only records startService calls, so the Intent the activity asked for is
        // taken back here and the service is built from it with the same contents.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service = Robolectric.buildService(DialerService.class, started).create().get();
        waitFor("provider ready", () -> service.getProvider().isSipThreadAlive());
        return service;
    }

    void typeAndLogin(String user, String password) {
        ((EditText) screen.findViewById(R.id.user_name)).setText(user);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.login).performClick();
    }

    String shown(int id) {
        // Idling the main looper runs the status and balance updates posted to it; without this
        // the view can still show older text.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    // Login on the screen: REGISTER -> 401 -> REGISTER with the digest -> 200, then the refresh REGISTER binds
    // the user at once (an INVITE reaches it); refreshed before the granted time runs out (and with Min-Expires
    // after a 423); reconnect() registers again; release unregisters with Expires 0
    @Test
    public void logsInFromTheScreenRefreshesAndUnregisters() throws Exception {
        // Small bounds make the switch grant short registrations, so several refreshes arrive
        // within the waits below; raising both to 4 later is what provokes the 423.
        sw.minExpires = 1;
        sw.maxExpires = 2;
        DialerService s = openScreen();
        typeAndLogin("1002", "1002");
        waitFor("registered", () -> s.getStatusText(3).equals(shown(R.id.status)) && shown(R.id.balance).contains("3.75 USD"));
        // The newest REGISTER the switch took must carry digest credentials, showing the 401 was
        // answered.
        assertNotNull(last(sw.received, "REGISTER", 0).get("Authorization"));
        assertEquals("Local switch", s.getOperatorName()); // the bundled profile
        waitFor("bound", () -> sw.bindings.containsKey("1002"));
        // A second registered phone calls 1002: the 183 proves the switch routes to the app's
        // binding, and CANCEL then ACK of the 487 closes that transaction so no call stays open.
        try (Phone caller = new Phone("1003", "1003", Switch.PORT)) {
            assertEquals(200, caller.register(300));
            Sip invite = caller.invite("1002");
            assertNotNull(caller.await("INVITE", 183, 5000));
            caller.cancel(invite);
            caller.ack(invite, caller.await("INVITE", 487, 5000));
        }
        waitFor("connected", s.getProvider()::isConnected);
        // Login adds exactly one account of the app's own type.
        assertEquals(1, AccountManager.get(s).getAccountsByType(s.getPackageName()).length);

        // Baseline taken after binding, so the wait counts only later refreshes; four within the
        // wait shows the app refreshing at the short granted time.
        long registers = count(sw.received, "REGISTER", 0);
        waitFor("refresh", () -> count(sw.received, "REGISTER", 0) >= registers + 4);
        // Both bounds now sit above what the app asks for, so the switch answers 423 and the app
        // must retry with Min-Expires, seen as Expires 4 in a later 200.
        sw.minExpires = sw.maxExpires = 4;
        waitFor("423", () -> count(sw.sent, "REGISTER", 423) > 0);
        waitFor("register for Min-Expires", () -> "4".equals(last(sw.sent, "REGISTER", 200).get("Expires")));
        assertTrue(s.isRegistered());
        assertEquals(s.getStatusText(3), s.getStatus());

        // Counting 200s before reconnect lets the wait tell a new registration from those already
        // answered.
        long answered = count(sw.sent, "REGISTER", 200);
        s.getProvider().reconnect(); // "Connecting…", then a REGISTER at once
        waitFor("registered again", () -> s.isRegistered() && count(sw.sent, "REGISTER", 200) > answered
                && s.getStatusText(3).equals(s.getStatus()));

        // The assertions follow at once, so by the time release returns the Expires 0 REGISTER has
        // gone out and the switch has dropped the binding.
        s.getProvider().releaseResources(false);
        assertFalse(sw.bindings.containsKey("1002"));
        assertEquals("0", last(sw.received, "REGISTER", 0).get("Expires"));
        assertFalse(s.isRegistered());
    }

    // a wrong password: 403 ends the login with the failure path; a Login right after it sends only its own
    // credentials, and the right password logs in
    @Test
    public void wrongPasswordFailsThenRetryLogsIn() throws Exception {
        DialerService s = openScreen();
        typeAndLogin("1003", "nope");
        // Status text 7 is the failure path; exactly one 403 means the wrong password was tried
        // once and not resent.
        waitFor("failure status", () -> count(sw.sent, "REGISTER", 403) == 1 && s.getStatusText(7).equals(s.getStatus()));
        assertFalse(s.isRegistered());
        assertFalse(sw.bindings.containsKey("1003"));

        typeAndLogin("1003", "1003");
        // Time of the second click, used below to wait past the point where the first Login would
        // try again.
        long clicked = System.currentTimeMillis();
        waitFor("registered", () -> s.isRegistered() && sw.bindings.containsKey("1003"));
        // Sleeps until 3.5 s after the click, so a first login still running would have had a pass
        // to resend its old password; one 403 then shows only the new credentials went out.
        Thread.sleep(Math.max(0, clicked + 3500 - System.currentTimeMillis())); // the first Login's next pass
        assertEquals(1, count(sw.sent, "REGISTER", 403));
        assertEquals(s.getStatusText(3), s.getStatus());
    }
}
