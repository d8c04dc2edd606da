/*
 * Base for tests that change the bundled profile before logging in. start builds the service
 * without an Intent and runs onCreate, then waits for the provider thread. It hands the live
 * StunInfo to the caller's change, then saves the 1001 credentials and starts login. login also
 * waits for registration, and echoCall makes one full call. The change must come before startLogin
 * so the login uses it.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import java.util.function.Consumer;
import localswitch.Switch;
import org.robolectric.Robolectric;

// The app on the bundled profile, changed before login the way a provisioned profile would set it.
public abstract class ProfileOnSwitch extends AppOnSwitch {
    SIPProvider start(Consumer<StunInfo> profile) {
        service = Robolectric.buildService(DialerService.class).get();
        service.onCreate();
        waitFor("provider ready", () -> service.getProvider().isSipThreadAlive());
        profile.accept(SIPProvider.getStunInfo());
        service.saveCredentials("1001", "", "1001");
        service.getProvider().startLogin("1001", "1001");
        return service.getProvider();
    }

    SIPProvider login(Consumer<StunInfo> profile) {
        start(profile);
        waitFor("registered", service::isRegistered);
        return service.getProvider();
    }

    // a call to the echo extension, connected and hung up
    void echoCall(SIPProvider p) {
        p.sendInvite(new ByteArray(Switch.ECHO));
        waitFor("connected", service::isInCall);
        p.hangUp();
        // Waiting for a BYE at the switch, not only for the in-call flag to drop, shows the call
        // was torn down on the wire.
        waitFor("hung up", () -> !service.isInCall() && count(sw.received, "BYE", 0) > 0);
    }
}
