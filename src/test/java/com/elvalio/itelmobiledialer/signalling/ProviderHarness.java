/*
 * Gives tests the service lifecycle and raw access to the provider. start writes the operator code
 * and optional credentials into the preferences before onCreate reads them, then waits for the
 * bundled profile; stop undoes it. call and open reach private members. receive, reply and
 * answerRegisters let a test act as the far end on its own DatagramSocket, each with a 10 s
 * deadline.
 */
package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.fail;

import android.content.Context;
import com.elvalio.itelmobiledialer.service.DialerService;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;

// Starts the provider the way the app does (DialerService.onCreate) and plays the switch's
// side with a plain UDP socket; reaches private members of SIPProvider by reflection.
final class ProviderHarness {
    static DialerService start(String user, String password) {
        DialerService service = Robolectric.buildService(DialerService.class).get();
        // Written with commit before onCreate, so the service sees it at startup; ProvisioningTest
        // later expects this 77 in the provisioning request.
        service.getSharedPreferences(DialerService.PREFS, Context.MODE_PRIVATE).edit().putString("operator_code", "77").commit();
        if (user != null) service.saveCredentials(user, "", password);
        service.onCreate();
        // The name is turned into text before comparing, since the profile field is compared via
        // toString.
        AppOnSwitch.waitFor("bundled profile", () -> SIPProvider.getStunInfo().operatorName.toString().equals("Local switch"));
        return service;
    }

    // onDestroy releases on its own thread; wait until that release is over (it holds the provider).
    static void stop(DialerService service) {
        SIPProvider provider = service.getProvider();
        service.onDestroy();
        // running is static, so this waits for whichever provider was running to finish.
        AppOnSwitch.waitFor("provider released", () -> !SIPProvider.running);
        // Entering and leaving the provider's monitor blocks until the releasing thread that holds
        // it is done, so the next test never meets a half-released provider.
        synchronized (provider) { }
    }

    // Calls a declared method (by name and argument count) or, with no method of that name, reads
    // the field; a field with one argument is set to it.
    static Object call(Object target, String name, Object... args) throws Exception {
        // Only the target's own class is searched, not its superclasses. The first method with the
        // right name and argument count wins whatever its parameter types, and invoke unboxes
        // arguments for primitive parameters.
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                return open(m).invoke(target, args);
            }
        }
        // With neither a matching method nor a field, getDeclaredField throws NoSuchFieldException
        // and the test fails.
        Field f = open(target.getClass().getDeclaredField(name));
        // The read after the set returns the value just stored.
        if (args.length == 1) f.set(target, args[0]);
        return f.get(target);
    }

    private static <T extends AccessibleObject> T open(T member) {
        member.setAccessible(true);
        return member;
    }

    static String text(DatagramPacket p) {
        return new String(p.getData(), p.getOffset(), p.getLength(), StandardCharsets.UTF_8);
    }

    // Next datagram whose text starts with prefix, within 10 s.
    static DatagramPacket receive(DatagramSocket s, String prefix) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each timeout is the time left to the shared deadline, at least 1 ms because 0 would
            // wait forever. When it runs out, receive throws SocketTimeoutException out of the
            // helper. Datagrams with other prefixes are dropped.
            s.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
            // A 2000-byte buffer; longer datagrams are cut short.
            DatagramPacket p = new DatagramPacket(new byte[2000], 2000);
            s.receive(p);
            if (text(p).startsWith(prefix)) return p;
        }
    }

    static void reply(DatagramSocket s, DatagramPacket to, String text) throws Exception {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        s.send(new DatagramPacket(b, b.length, to.getSocketAddress()));
    }

    // Answers the provider's REGISTERs with 200 OK until done holds; returns the last one's port.
    static int answerRegisters(DatagramSocket sw, BooleanSupplier done) throws Exception {
        // Stays 0 if done already holds before any REGISTER arrives.
        int port = 0;
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("provider not registered");
            try {
                // The short timeout lets the loop recheck done and the deadline every 200 ms even
                // when nothing arrives.
                sw.setSoTimeout(200);
                DatagramPacket p = new DatagramPacket(new byte[2000], 2000);
                sw.receive(p);
                if (!text(p).startsWith("REGISTER")) continue;
                port = p.getPort();
                // The same fixed 200 OK goes back to each REGISTER's sender address.
                reply(sw, p, "SIP/2.0 200 OK\r\nCSeq: 1 REGISTER\r\nExpires: 60\r\nContent-Length: 0\r\n\r\n");
            } catch (SocketTimeoutException e) {
                // look at done again
            }
        }
        return port;
    }
}
