/*
 * Base for end-to-end tests: each test gets a new local switch, logs the service in against it,
 * then waits on conditions and inspects the switch's message log and the app's call table.
 * Teardown releases the provider before closing the switch.
 */
package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.DatabaseUtils;
import app.dialer.core.data.GroupStore;
import com.elvalio.itelmobiledialer.service.DialerService;
import java.util.List;
import java.util.function.BooleanSupplier;
import localswitch.Sip;
import localswitch.Switch;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

// Shared by the end-to-end tests: the switch stand-in on its profile port and the app logged in to it.
public abstract class AppOnSwitch {
    Switch sw;
    DialerService service;

    @Before
    public void startSwitch() throws Exception {
        // Setting -Dtest.log=true sends Robolectric's log output to stdout.
        if (Boolean.getBoolean("test.log")) ShadowLog.stream = System.out;
        sw = new Switch();
    }

    @After
    public void stop() throws Exception {
        if (service != null) service.getProvider().releaseResources(false); // what onDestroy runs, but not on a thread left to the next test
        sw.close();
    }

    DialerService start(String user, String password) {
        service = Robolectric.buildService(DialerService.class).get();
        service.saveCredentials(user, "", password);
        service.onCreate();
        return service;
    }

    /**
     * Logs in with the user name as its own password.
     */
    DialerService login(String user) {
        start(user, user);
        // the login's Expires 0 round, then the refresh thread's own REGISTER answered
        waitFor("registered", () -> service.isRegistered() && service.getProvider().isConnected());
        return service;
    }

    // rows of the call log, and the last one's {type, duration}
    long calls() {
        // Counts the rows in the app's calls table, read through its GroupStore database.
        return DatabaseUtils.queryNumEntries(GroupStore.getInstance(service).getReadableDatabase(), "calls");
    }

    long[] lastCall() {
        try (Cursor c = GroupStore.getInstance(service).getReadableDatabase()
                .rawQuery("SELECT type, duration FROM calls ORDER BY id DESC LIMIT 1", null)) {
            // Needs at least one logged call; on an empty table the cursor has no row to read.
            c.moveToFirst();
            return new long[]{c.getLong(0), c.getLong(1)};
        }
    }

    static void waitFor(String what, BooleanSupplier done) {
        // Polls every 20 ms and fails the test after 10 s; the condition runs on the test thread.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    // how many requests of this method (code 0) or responses with this code the switch has received or sent
    static long count(List<Sip> log, String method, int code) {
        return log.stream().filter(m -> m.method().equals(method) && m.code() == code).count();
    }

    static Sip last(List<Sip> log, String method, int code) {
        // Scans the whole log and keeps the latest match, or null when there is none.
        Sip found = null;
        for (Sip m : log) if (m.method().equals(method) && m.code() == code) found = m;
        return found;
    }
}
