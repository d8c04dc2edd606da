package com.elvalio.itelmobiledialer.dialer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import com.elvalio.itelmobiledialer.service.DialerService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The start (README): the launcher screen and the service it starts, under Robolectric, logging in
// as -Dapp.user / -Dapp.password; prints the screen's lines as they change for -Dapp.seconds.
// Left out of the test run; `mvn test -Dtest=AppStart` runs it.
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() throws Exception {
        Robolectric.buildActivity(ITelMobileDialerGUI.class).setup();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        DialerService service = Robolectric.buildService(DialerService.class, started).get();
        service.saveCredentials(System.getProperty("app.user", "1001"), "", System.getProperty("app.password", "1001"));
        service.onCreate();
        String shown = "";
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("app.seconds", 30);
        while (System.currentTimeMillis() < end) {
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
