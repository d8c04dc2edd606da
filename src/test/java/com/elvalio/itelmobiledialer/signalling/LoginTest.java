package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import com.elvalio.itelmobiledialer.service.DialerService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppOnSwitch {
    // REGISTER -> 401 -> REGISTER with the digest -> 200: registered and account stored; refreshed before
    // the granted time runs out (and with Min-Expires after a 423); release unregisters with Expires 0
    @Test
    public void logsInRefreshesAndUnregisters() {
        sw.minExpires = 1;
        sw.maxExpires = 2;
        DialerService s = login("1001");
        assertTrue(sw.bindings.containsKey("1001"));
        assertEquals(s.getStatusText(3), s.getStatus());
        assertNotNull(last(sw.received, "REGISTER", 0).get("Authorization"));
        long registers = count(sw.received, "REGISTER", 0);
        waitFor("refresh", () -> count(sw.received, "REGISTER", 0) >= registers + 4);
        assertEquals(1, AccountManager.get(s).getAccountsByType(s.getPackageName()).length);

        sw.minExpires = sw.maxExpires = 4;
        waitFor("423", () -> count(sw.sent, "REGISTER", 423) > 0);
        waitFor("register for Min-Expires", () -> "4".equals(last(sw.sent, "REGISTER", 200).get("Expires")));
        assertTrue(s.isRegistered());
        assertEquals(s.getStatusText(3), s.getStatus());

        s.getProvider().releaseResources(false);
        assertFalse(sw.bindings.containsKey("1001"));
        assertEquals("0", last(sw.received, "REGISTER", 0).get("Expires"));
        assertFalse(s.isRegistered());
    }

    // a wrong password: 403 ends the login with the failure path
    @Test
    public void wrongPasswordFails() {
        DialerService s = start("1001", "wrong");
        waitFor("403", () -> count(sw.sent, "REGISTER", 403) > 0);
        waitFor("failure status", () -> s.getStatusText(7).equals(s.getStatus()));
        assertFalse(s.isRegistered());
        assertFalse(sw.bindings.containsKey("1001"));
    }
}
