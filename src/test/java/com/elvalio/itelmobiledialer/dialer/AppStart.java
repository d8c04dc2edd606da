/*
 * Drives the whole app against the local switch for a fixed time and prints only the changes in
 * what the user would see.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import com.elvalio.itelmobiledialer.service.DialerService;
import localswitch.Groups;
import localswitch.Presence;
import localswitch.Servers;
import localswitch.Switch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The start (README): the switch stand-in (stubs/switch) with its servers, presence and group chat, then the launcher screen and the service it
// starts, under Robolectric, logging in as -Dapp.user (password from the stand-in's users.txt unless
// -Dapp.password); prints the screen's lines as they change for -Dapp.seconds.
// Left out of the test run; `mvn test -Dtest=AppStart` runs it.
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() throws Exception {
        // Try-with-resources closes the servers before the switch, in reverse order of opening.
        try (Switch sw = new Switch(); Servers servers = new Servers(sw)) {
            // Presence and Groups are built only for what their constructors do with sw; the
            // references are not kept.
            new Presence(sw);
            new Groups(sw);
            String user = System.getProperty("app.user", "1001");
            // An unknown user gets an empty password from the default array.
            show(user, System.getProperty("app.password", sw.users.getOrDefault(user, new String[]{""})[0]));
        }
    }

    private void show(String user, String password) throws Exception {
        Robolectric.buildActivity(ITelMobileDialerGUI.class).setup();
        // Picks up the service intent that the launcher's setup started, so the service is built
        // from that same intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        DialerService service = Robolectric.buildService(DialerService.class, started).get();
        // Credentials are stored before onCreate is called, so they are already in place for it.
        service.saveCredentials(user, "", password);
        service.onCreate();
        String shown = "";
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("app.seconds", 30);
        while (System.currentTimeMillis() < end) {
            // Robolectric runs posted main-thread work only when the looper is idled, so each pass
            // idles it first.
            shadowOf(Looper.getMainLooper()).idle();
            String now = "status: " + service.getStatus() + " | balance: " + service.getBalanceText()
                    + " | call: " + service.getCallNumber() + " " + service.getCallerText();
            if (!now.equals(shown)) {
                System.out.println(now);
                shown = now;
            }
            Thread.sleep(200);
        }
        service.onDestroy();
    }
}
