/*
 * Tests presence, instant messages and group chat between the app and phone 1002, with Presence
 * and Groups attached to the switch before each test. online() logs in and waits for the first
 * PUBLISH to be answered; only after that does the provider send IM. publishedAgain and
 * publishedAfter scan the switch's sent list for a REGISTER 200 followed by a PUBLISH 200. Tests
 * use these after each event that registers again. exchange sends one message each way. lastNotify
 * drains the phone's NOTIFYs and keeps the newest. notices and notification read the group store
 * and the notification shadow.
 */
package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import app.dialer.core.data.GroupStore;
import com.elvalio.itelmobiledialer.newMessaging.Message.MessageStatus;
import com.elvalio.itelmobiledialer.util.ByteArray;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import localswitch.Groups;
import localswitch.Phone;
import localswitch.Presence;
import localswitch.Sip;
import localswitch.Switch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Presence, instant messages and group chat between the app (1001) and phones on the switch stand-in.
@RunWith(RobolectricTestRunner.class)
public class ImTest extends AppOnSwitch {
    /**
     * A fresh phone 1002 is registered before every test and closed after it, so no test sees
     * another's pending messages.
     */
    Phone phone;

    @Before
    public void startIm() throws Exception {
        // Presence and Groups are built for their effect on sw; the objects are not kept.
        new Presence(sw);
        new Groups(sw);
        phone = new Phone("1002", "1002", Switch.PORT);
        assertEquals(200, phone.register(300));
    }

    @After
    public void closePhone() {
        phone.close();
    }

    // logged in: the app publishes its presence, and the provider sends IM only once a PUBLISH got its 200
    SIPProvider online() throws Exception {
        SIPProvider p = login("1001").getProvider();
        waitFor("200 for the PUBLISH", () -> SIPProvider.presencePublished);
        return p;
    }

    // a REGISTER 200 after the first `registered` ones (it clears the PUBLISH state), then a 200 to PUBLISH,
    // and no REGISTER after it for 300 ms (a call's end registers twice)
    void publishedAgain(long registered) throws InterruptedException {
        // The loop ends only when no REGISTER arrived during the 300 ms pause. If a second one
        // did, for example the second registration at a call's end, it waits again for the PUBLISH
        // that follows it.
        long registers;
        do {
            registers = count(sw.received, "REGISTER", 0);
            publishedAfter(registered);
            Thread.sleep(300);
        } while (count(sw.received, "REGISTER", 0) != registers);
    }

    void publishedAfter(long registered) {
        // A match needs seen above the snapshot, a PUBLISH 200 after the last REGISTER 200, and
        // the provider's own flag. With registered = 3 and sent holding four REGISTER 200s then a
        // PUBLISH 200, seen is 4 and published is true. A fifth REGISTER 200 after them would
        // reset published to false.
        waitFor("REGISTER 200, then PUBLISH 200", () -> {
            long seen = 0;
            boolean published = false;
            for (Sip m : sw.sent) {
                if (m.method().equals("REGISTER") && m.code() == 200) {
                    seen++;
                    published = false;
                } else if (m.method().equals("PUBLISH") && m.code() == 200) {
                    published = true;
                }
            }
            return seen > registered && published && SIPProvider.presencePublished;
        });
    }

    // the last NOTIFY the phone has been sent by now
    Sip lastNotify() throws InterruptedException {
        Sip last = null;
        // Each wait gives up after 300 ms and returns null, which ends the loop; last keeps the
        // newest NOTIFY, or null if none came.
        for (Sip n; (n = phone.await("NOTIFY", 0, 300)) != null; ) last = n;
        return last;
    }

    // MESSAGE -> 100/200 -> delivered; an incoming MESSAGE -> 200 and onMessage
    void exchange(SIPProvider p, String text) throws Exception {
        p.queueMessage("1002", text, false);
        Sip m = phone.await("MESSAGE", 0, 5000);
        assertEquals(text, m.body);
        // The message counts as IM_DELIVERED only after the 200; the 100 before it must not change
        // that.
        phone.respond(m, 100, "Trying");
        phone.respond(m, 200, "OK");
        waitFor("delivered", () -> service.getLastMessage() != null && text.equals(service.getLastMessage().getMsgContent())
                && service.getLastMessage().getMsgStatus() == MessageStatus.IM_DELIVERED);

        // System.nanoTime makes the Call-ID unique, so every reply is a new transaction rather
        // than a retransmission.
        phone.send(phone.request("MESSAGE", "1001", "im" + System.nanoTime(), "t").body("text/plain", "Re: " + text));
        assertNotNull(phone.await("MESSAGE", 200, 5000));
        waitFor("onMessage", () -> ("Re: " + text).equals(service.getLastMessage().getMsgContent()));
        // The sender is checked too, so a stale last message with matching text would not pass.
        assertEquals("1002", service.getLastMessage().getFromUser());
    }

    // PUBLISH -> 401 -> PUBLISH with the digest -> 200 with SIP-ETag; SUBSCRIBE -> 200 + NOTIFY -> presence;
    // the app's stop publishes "closed" (Expires 0, after its 401) and no more: the watchers are told so last
    @Test
    public void publishesWatchesAndCloses() throws Exception {
        String pidf = "<presence><tuple id=\"1002\"><status><basic>open</basic><im:im>busy</im:im></status>"
                + "<note>In a meeting</note></tuple></presence>";
        // 1002 publishes busy with a note first, so the later subscription by 1001 has a state to
        // report.
        assertEquals(200, phone.sendAuthorized(phone.request("PUBLISH", "1002", "pub1002", "p").add("Event", "presence")
                .add("Expires", "60").body("application/pidf+xml", pidf)).code());
        SIPProvider p = online();
        // The app's own PUBLISH must carry a digest for user 1001 and advertise itself as
        // available.
        assertTrue(sw.received.stream().anyMatch(m -> m.method().equals("PUBLISH") && m.code() == 0
                && String.valueOf(m.get("Authorization")).contains("username=\"1001\"") && m.body.contains("<im:im>available</im:im>")));
        // eTag and connected are read from the provider's fields; a non-empty eTag shows the 200's
        // SIP-ETag was kept.
        assertFalse(ProviderHarness.call(p, "eTag").toString().isEmpty());
        assertTrue((Boolean) ProviderHarness.call(p, "connected"));

        p.sendSubscribeRequest("1002", 0, 1);
        // busy in 1002's published document appears in the service as presence value 2.
        waitFor("1002 busy", () -> service.getPresence("1002") == 2);
        // Exactly one 200 means the app answered the one NOTIFY once, with no duplicate.
        waitFor("200 for the NOTIFY", () -> count(sw.received, "NOTIFY", 200) == 1);

        phone.send(phone.request("SUBSCRIBE", "1001", "sub1001", "s").add("Event", "presence").add("Expires", "60"));
        assertTrue(phone.await("NOTIFY", 0, 5000).body.contains("<basic>open</basic>"));
        // The snapshot lets the check below see exactly two more PUBLISHes: the unexpiring one
        // refused with 401, then the same one with the digest.
        long published = count(sw.received, "PUBLISH", 0);
        p.releaseResources(false); // as onDestroy runs it
        assertTrue(lastNotify().body.contains("<basic>closed</basic>"));
        assertEquals(published + 2, count(sw.received, "PUBLISH", 0));
        // The final PUBLISH has Expires 0 and an empty body; the closed state reaches watchers
        // only through the NOTIFY above.
        assertEquals("0", last(sw.received, "PUBLISH", 0).get("Expires"));
        assertTrue(last(sw.received, "PUBLISH", 0).body.isEmpty());
    }

    // a status set is published again at a registration refresh; IM both ways once logged in, again after a
    // registration refresh, after a call and after a restart; to an unknown user -> 404 -> failed
    @Test
    public void sendsAndReceivesMessages() throws Exception {
        sw.minExpires = 1;
        sw.maxExpires = 12; // refreshed every 6 s
        SIPProvider p = online();
        exchange(p, "Hello 1002");
        phone.send(phone.request("SUBSCRIBE", "1001", "sub1001", "s").add("Event", "presence").add("Expires", "60"));
        // Snapshot so that only registrations after this point count for the status publish.
        long registered = count(sw.sent, "REGISTER", 200);
        p.sendPresence("away", "Back at five");
        publishedAgain(registered);
        // Draining the NOTIFYs makes sure the check sees the state after the refresh, not an older
        // one.
        Sip told = lastNotify();
        assertTrue(told.body, told.body.contains("<im:im>away</im:im>") && told.body.contains("<note>Back at five</note>"));
        exchange(p, "After the refresh");

        p.sendInvite(new ByteArray(Switch.ECHO));
        waitFor("connected", service::isInCall);
        // The snapshot is taken while the call is up, so the registrations caused by its end are
        // the ones waited for.
        registered = count(sw.sent, "REGISTER", 200);
        p.hangUp();
        publishedAgain(registered);
        exchange(p, "After the call");

        registered = count(sw.sent, "REGISTER", 200);
        // restart alone leaves the SIP thread stopped; startWorker is needed before anything is
        // sent again.
        p.restart(); // as the service's start does
        p.startWorker();
        publishedAgain(registered);
        exchange(p, "After a restart");

        // No phone registers 5555, so the MESSAGE is refused with 404 and the stored message turns
        // IM_FAILED.
        p.queueMessage("5555", "Anyone?", false);
        waitFor("failed", () -> "Anyone?".equals(service.getLastMessage().getMsgContent())
                && service.getLastMessage().getMsgStatus() == MessageStatus.IM_FAILED);
    }

    // SUBSCRIBE with X-Members -> the members and the creator's store; UPDATEs add, rename and remove both ways;
    // INFO queries; a 404 for a group request leaves the group
    @Test
    public void groupChat() throws Exception {
        try (Phone third = new Phone("1003", "1003", Switch.PORT)) {
            assertEquals(200, third.register(300));
            SIPProvider p = online();
            GroupStore store = GroupStore.getInstance(service);
            // The app picks the group id; the test learns it from the X-GroupID of the SUBSCRIBE
            // that 1002 receives.
            p.createGroup("1002", "Team");
            Sip created = phone.await("SUBSCRIBE", 0, 5000);
            String id = created.get("X-GroupID");
            // X-Members joins the creator and the invitee with ';', while the store lists only the
            // other members, without 1001.
            assertEquals("1001;1002", created.get("X-Members"));
            waitFor("group stored", () -> store.hasGroup(id));
            assertArrayEquals(new String[]{"1002"}, store.getGroupMembers(id));
            assertEquals("Team", store.getGroupName(id));
            // Group state 1 is kept while the user is a member; the 404 case at the end shows it
            // dropping to 0.
            assertEquals(1, store.getGroupState(id));
            assertEquals(1, notices(id).size());

            p.addGroupMember(id, "1003");
            // An added member is sent X-Member-Status 1; the phone's UPDATE below uses 0 to remove
            // one.
            assertEquals("1", third.await("UPDATE", 0, 5000).get("X-Member-Status"));
            waitFor("1003 added", () -> store.getGroupMembers(id).length == 2);
            p.sendGroupSubjectChange(id, "Crew");
            // The subject arrives in quotes, so the match is on the quoted string.
            assertNotNull(phone.await(m -> "\"Crew\"".equals(m.get("Subject")), 5000));
            waitFor("renamed", () -> store.getGroupName(id).equals("Crew"));

            // The UPDATE is addressed to the group id itself, and the switch's Groups routes it to
            // the members.
            phone.send(phone.request("UPDATE", id, "upd1", "u").add("Event", "Group Chat").add("X-GroupID", id)
                    .add("X-Members", "1003").add("X-Member-Status", "0"));
            assertNotNull(phone.await("UPDATE", 200, 5000));
            waitFor("1003 removed", () -> "1002 removed 1003 from Crew".equals(notification("1002")));
            assertArrayEquals(new String[]{"1002"}, store.getGroupMembers(id));
            // Notices come out in insertion order: the creator's name, then each change made here
            // or by 1002.
            assertEquals("[1001, You added 1003, You changed the subject to \"Crew\", 1002 removed 1003]", notices(id).toString());

            // Members are cleared first, so a count of one can only come from the INFO reply to
            // queryGroup.
            store.updateGroupMembers(id, "");
            p.queryGroup(id);
            waitFor("members from INFO", () -> store.getGroupMembers(id).length == 1);

            // A group SUBSCRIBE with Expires 0 is how a member leaves.
            phone.send(phone.request("SUBSCRIBE", id, "leave1002", "l").add("Event", "Group Chat").add("X-GroupID", id)
                    .add("Expires", "0"));
            assertNotNull(phone.await("SUBSCRIBE", 200, 5000));
            waitFor("1002 left", () -> notices(id).contains("1002 left"));
            assertFalse(Arrays.asList(store.getGroupMembers(id)).contains("1002"));
            // The state stays 1 because only 1002 left; the local user is still in the group.
            assertEquals(1, store.getGroupState(id));

            // g404 exists only in the local store, so the switch answers the query with 404, which
            // must turn into leaving the group.
            store.addGroup("g404", "Gone", "1002", 1);
            p.queryGroup("g404");
            waitFor("left", () -> notices("g404").toString().equals("[You left the group]"));
            assertEquals(0, store.getGroupState("g404"));
        }
    }

    List<String> notices(String groupId) {
        List<String> texts = new ArrayList<>();
        // Ordering by id returns notices in the order they were stored; try-with-resources closes
        // the cursor even if a read fails.
        try (Cursor c = GroupStore.getInstance(service).getReadableDatabase()
                .rawQuery("SELECT text FROM group_notices WHERE group_id = ? ORDER BY id", new String[]{groupId})) {
            while (c.moveToNext()) texts.add(c.getString(0));
        }
        return texts;
    }

    String notification(String title) {
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the text of the first notification whose title matches, or null when none has
        // that title.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n.extras.getString(Notification.EXTRA_TEXT);
        }
        return null;
    }
}
