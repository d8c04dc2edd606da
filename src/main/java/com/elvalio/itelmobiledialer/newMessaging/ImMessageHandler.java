/*
 * A single worker thread takes Runnables from one queue, so sending, parsing and reacting to
 * messages all happen in order on that thread. newRequest builds outgoing requests with random
 * tags and Call-IDs. send records them in pending by Call-ID, where responses look them up. handle
 * copies incoming packets to text, and process then parses the SIP-style headers and answers
 * requests with a 200 OK built from the same headers. Results go to the provider and GroupStore.
 * Member lists travel as ';'-separated strings and are merged by join.
 */
package com.elvalio.itelmobiledialer.newMessaging;

import android.content.Context;
import android.util.Log;
import app.dialer.core.data.GroupStore;
import com.elvalio.itelmobiledialer.newMessaging.Message.MessageStatus;
import com.elvalio.itelmobiledialer.newMessaging.Message.MessageType;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * IM worker: sends queued messages and group requests through SIPProvider.sendMessage(Message) and
 * handles what the provider receives for them. Work waits in the queue until start().
 */
public class ImMessageHandler implements Runnable {

    /**
     * The split size is counted in UTF-16 chars, not bytes.
     */
    private static final int MAX_PART = 1000;

    private final Context context;
    private final SIPProvider provider;
    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    /**
     * Requests sent, keyed by Call-ID. A 100 only reads an entry, while a 200 or 404 removes it,
     * so an entry stays until one of those arrives.
     */
    private final Map<String, Message> pending = new ConcurrentHashMap<>();
    private final Random random = new Random();
    private volatile Thread thread;
    /**
     * Starts at 1 and is shared by all requests, guarded by this.
     */
    private int sequence = 1;

    public ImMessageHandler(Context context, SIPProvider provider) {
        this.context = context;
        this.provider = provider;
    }

    public synchronized void start() {
        if (thread != null && thread.isAlive())
            return;
        thread = new Thread(this, "ImMessageHandler");
        thread.start();
    }

    public synchronized void stop() {
        // The worker exits when interrupted while waiting, or at its next loop check. Queued work
        // remains for the next start.
        Thread t = thread;
        thread = null;
        if (t != null)
            t.interrupt();
    }

    @Override
    public void run() {
        Thread me = Thread.currentThread();
        while (thread == me) {
            try {
                queue.take().run();
            } catch (InterruptedException e) {
                break;
            } catch (Exception e) {
                // An exception in one task is logged and the worker moves on to the next.
                Log.e("ImMessageHandler", "failed", e);
            }
        }
    }

    /** A text longer than 1000 characters goes as numbered parts. */
    public void enqueueMessage(String number, String text, long timeMillis, boolean isGroup) {
        // Ceiling division: for example, 2500 chars give parts of 1000, 1000 and 500, numbered 1
        // to 3. An empty text still makes one unnumbered part.
        int parts = Math.max(1, (text.length() + MAX_PART - 1) / MAX_PART);
        for (int i = 0; i < parts; i++) {
            // For a group, the number also serves as the group id. Every part gets its own Call-ID
            // and sequence number but shares timeMillis.
            Message m = newRequest(MessageType.IM_SEND, MessageStatus.IM_PENDING, number, isGroup ? number : "");
            m.setTimeStamp(timeMillis);
            m.setMsgContent(text.substring(i * MAX_PART, Math.min(text.length(), (i + 1) * MAX_PART)));
            if (parts > 1)
                m.setMultiPart(i + 1);
            queue.add(() -> send(m));
        }
    }

    public void enqueueGroupRequest(String user, String groupName, String groupId, String members,
            MessageStatus status, MessageType type) {
        Message m = newRequest(type, status, user, groupId);
        m.setGroupName(groupName);
        m.setGroupMembers(members);
        queue.add(() -> send(m));
    }

    /** Called on the receive thread with its reused buffer: the text is copied at once. */
    public void handle(ByteArray packet, int cseq, MessageType type, MessageStatus status) {
        // IM_ACK_RECV is dropped without being queued.
        if (type == MessageType.IM_ACK_RECV)
            return;
        String text = packet.toString();
        queue.add(() -> process(text, cseq, type, status));
    }

    private Message newRequest(MessageType type, MessageStatus status, String user, String groupId) {
        Message m = new Message();
        m.setMsgType(type);
        m.setMsgStatus(status);
        m.setUser(user);
        m.setGroupId(groupId);
        // The From tag is 10 random digits and the Call-ID is 12 random digits joined to our user
        // name. groupCreated uses this Call-ID as the group id when the reply carries none.
        m.setFromUser(provider.getUserName());
        m.setFromTag(digits(10));
        m.setCallID(digits(12) + "@" + provider.getUserName());
        m.setTimeStamp(System.currentTimeMillis());
        synchronized (this) {
            m.setSequenceNumber(sequence++);
        }
        return m;
    }

    private void send(Message m) {
        // Recorded before sending, so a fast response finds it.
        pending.put(m.getCallID(), m);
        provider.sendMessage(m);
    }

    private void process(String p, int cseq, MessageType type, MessageStatus status) {
        Message m = parse(p, cseq);
        m.setMsgType(type);
        m.setMsgStatus(status);
        switch (type) {
            case IM_RECEIVE:
                // An incoming message is answered with 200 OK first. It is then delivered under
                // the group id if present, else under the sender.
                reply(p, cseq, MessageType.IM_200_OK_SEND);
                m.setMsgStatus(MessageStatus.IM_RECEIVED);
                provider.onMessage(association(m, m.getFromUser()), m);
                break;
            case IM_GROUP_SUBSCRIBE_RECV:
                reply(p, cseq, MessageType.IM_GROUP_SUBSCRIBE_200_OK_SEND);
                // A leave with no member list means the sender itself left.
                if (status == MessageStatus.IM_GROUP_LEAVE) {
                    if (m.getGroupMembers().isEmpty())
                        m.setGroupMembers(m.getFromUser());
                    provider.handleGroupMembersRemoved(m);
                } else {
                    // Members are merged from sender, recipient, listed members and us, keeping
                    // the first of any duplicate. For example, From 100, To 200, X-Members 200;300
                    // and us as 200 give 100;200;300.
                    m.setGroupMembers(join(m.getFromUser(), m.getUser(), m.getGroupMembers(), provider.getUserName()));
                    groupCreated(m, 0);
                }
                break;
            case IM_GROUP_UPDATE_RECV:
                reply(p, cseq, MessageType.IM_GROUP_UPDATE_200_OK_SEND);
                // An update without X-GroupID uses the To user as the group id.
                if (m.getGroupId().isEmpty())
                    m.setGroupId(m.getUser());
                applyUpdate(m);
                break;
            case IM_100_TRYING:
            case IM_200_OK_RECV:
            case IM_404_NOT_FOUND:
                onResponse(m, type, status);
                break;
            default:
                break;
        }
    }

    /** 100/200/404 to something we sent, matched by Call-ID. */
    private void onResponse(Message m, MessageType type, MessageStatus status) {
        // A 100 keeps the pending entry for the final response. A sent IM becomes IM_SENT on 100,
        // then IM_DELIVERED on 200 or IM_FAILED on 404, and each change is reported to the
        // provider.
        Message sent = type == MessageType.IM_100_TRYING ? pending.get(m.getCallID()) : pending.remove(m.getCallID());
        if (sent != null && sent.getMsgType() == MessageType.IM_SEND) {
            sent.setMsgStatus(type == MessageType.IM_100_TRYING ? MessageStatus.IM_SENT
                    : type == MessageType.IM_200_OK_RECV ? MessageStatus.IM_DELIVERED : MessageStatus.IM_FAILED);
            provider.deliverMessage(sent, association(sent, sent.getUser()));
            return;
        }
        // A 404 for anything but an IM takes its group id from our request if it is known, else
        // from the response. Without a group id nothing happens.
        if (type == MessageType.IM_404_NOT_FOUND) {
            Message g = sent != null ? sent : m;
            if (!g.getGroupId().isEmpty())
                provider.handleGroupMessage(g);
            return;
        }
        // Only a 200 OK goes further, so a 100 for a group request ends here.
        if (type != MessageType.IM_200_OK_RECV)
            return;
        // For a query result, a missing group id comes from our request and a missing name from
        // the stored group.
        if (status == MessageStatus.IM_GROUP_QUERY) {
            if (m.getGroupId().isEmpty() && sent != null)
                m.setGroupId(sent.getGroupId());
            if (m.getGroupName().isEmpty())
                m.setGroupName(GroupStore.getInstance(context).getGroupName(m.getGroupId()));
            provider.updateGroupMembers(m.getGroupId(), m.getGroupName(), m.getGroupId(), m.getGroupMembers(), 0);
        } else if (status == MessageStatus.IM_GROUP_CREATE) {
            if (sent != null) {
                if (m.getGroupName().isEmpty())
                    m.setGroupName(sent.getGroupName());
                m.setGroupMembers(join(sent.getGroupMembers(), m.getGroupMembers()));
            }
            // Creator side: our own name is put first, duplicates are dropped, and byMe is 1.
            m.setGroupMembers(join(provider.getUserName(), m.getGroupMembers()));
            groupCreated(m, 1);
        } else if (sent != null && sent.getMsgType() == MessageType.IM_GROUP_UPDATE_SEND) {
            // For a 200 to our update, the update is applied as we sent it, not from the
            // response's fields.
            applyUpdate(sent);
        }
    }

    private void groupCreated(Message m, int byMe) {
        // The Call-ID is used as the group id when none was given. byMe is 1 for groups we created
        // and 0 for ones we were invited to.
        if (m.getGroupId().isEmpty())
            m.setGroupId(m.getCallID());
        provider.updateGroupMembers(m.getGroupId(), m.getGroupName(), m.getGroupId(), m.getGroupMembers(), byMe);
        provider.storeGroupMessage(m.getCallID(), m.getGroupId(), m.getGroupName(), m.getGroupId(), m.getFromUser(), byMe);
    }

    private void applyUpdate(Message m) {
        // A subject change with an empty name is ignored, and other statuses do nothing.
        if (m.getMsgStatus() == MessageStatus.IM_GROUP_UPDATE_ADD)
            provider.addGroupMembers(m);
        else if (m.getMsgStatus() == MessageStatus.IM_GROUP_UPDATE_REMOVE)
            provider.handleGroupMembersRemoved(m);
        else if (m.getMsgStatus() == MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE && !m.getGroupName().isEmpty())
            provider.updateGroupName(m);
    }

    /** Our 200 OK: the request's From, To, Call-ID, CSeq and Via branch, plus our To tag. */
    private void reply(String p, int cseq, MessageType type) {
        Message r = parse(p, cseq);
        r.setMsgType(type);
        // Keeps the request's To tag if it had one, else adds a new 10-digit tag.
        if (r.getToTag().isEmpty())
            r.setToTag(digits(10));
        provider.sendMessage(r);
    }

    private static String association(Message m, String peer) {
        // Conversation key: the group id for group messages, else the peer.
        return m.getGroupId().isEmpty() ? peer : m.getGroupId();
    }

    private Message parse(String p, int cseq) {
        // Headers end at the first blank line. Without one the whole text is treated as headers
        // and no content is set.
        int headEnd = p.indexOf("\r\n\r\n");
        String head = headEnd < 0 ? p : p.substring(0, headEnd);
        // Header names are matched on the lower-cased copy, and values are cut from the original
        // head.
        String lower = head.toLowerCase();
        Message m = new Message();
        String from = header(head, lower, "From"), to = header(head, lower, "To");
        m.setFromUser(uriUser(from));
        m.setFromTag(param(from, "tag="));
        m.setUser(uriUser(to));
        m.setToTag(param(to, "tag="));
        m.setBranch(param(header(head, lower, "Via"), "branch="));
        m.setCallID(header(head, lower, "Call-ID"));
        m.setSequenceNumber(cseq);
        m.setGroupId(header(head, lower, "X-GroupID"));
        m.setGroupMembers(header(head, lower, "X-Members"));
        // Subject carries the group name, with its quotes removed.
        m.setGroupName(header(head, lower, "Subject").replace("\"", ""));
        // A missing or non-numeric Timestamp falls back to the current time.
        m.setTimeStamp(number(header(head, lower, "Timestamp"), System.currentTimeMillis()));
        String part = header(head, lower, "X-iTelMultiPartIM");
        if (!part.isEmpty())
            m.setMultiPart((int) number(part, 0));
        if (headEnd >= 0) {
            byte[] body = p.substring(headEnd + 4).getBytes(StandardCharsets.UTF_8);
            // Content-Length counts bytes, so the body is encoded to UTF-8 and cut to that many
            // bytes. For example, body "héllo" is 6 bytes, and a length of 3 keeps "hé". A missing
            // length keeps the whole body.
            int len = (int) Math.min(body.length, number(header(head, lower, "Content-Length"), body.length));
            m.setMsgContent(new String(body, 0, Math.max(0, len), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String header(String head, String lower, String name) {
        String key = name.toLowerCase() + ":";
        // A name counts only at the start of the text or right after a newline, so a name inside
        // another header's value is not taken. Only the first occurrence is used.
        int i = lower.startsWith(key) ? 0 : lower.indexOf("\n" + key);
        if (i < 0)
            return "";
        i = lower.indexOf(':', i) + 1;
        // The value ends at the next CR or the end of the text and is trimmed. A missing header
        // gives an empty string, never null.
        int e = head.indexOf('\r', i);
        return head.substring(i, e < 0 ? head.length() : e).trim();
    }

    private static String uriUser(String v) {
        // Returns the user part after "sip:", up to '@', '>' or ';'. For example,
        // "<sip:1234@host>;tag=9" gives "1234". With no "sip:" the result is empty.
        int i = v.indexOf("sip:");
        if (i < 0)
            return "";
        int e = i + 4;
        while (e < v.length() && "@>;".indexOf(v.charAt(e)) < 0)
            e++;
        return v.substring(i + 4, e);
    }

    private static String param(String v, String key) {
        // Returns the value after key, up to ';', '>' or a space. For example, "tag=" in
        // "<sip:1@h>;tag=77" gives "77".
        int i = v.indexOf(key);
        if (i < 0)
            return "";
        int e = i + key.length();
        while (e < v.length() && ";> ".indexOf(v.charAt(e)) < 0)
            e++;
        return v.substring(i + key.length(), e);
    }

    private static long number(String s, long fallback) {
        try {
            // Trims before parsing, so an empty or non-numeric value returns the fallback.
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** ';'-joined distinct non-empty entries of ';'-separated lists. */
    private static String join(String... lists) {
        // Keeps first-seen order and trims entries; for example, "a;b" and "b; c;" give "a;b;c".
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (String list : lists)
            for (String s : list.split(";"))
                if (!s.trim().isEmpty())
                    set.add(s.trim());
        return String.join(";", set);
    }

    private String digits(int n) {
        // n random decimal digits, which may begin with zeros.
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++)
            b.append((char) ('0' + random.nextInt(10)));
        return b.toString();
    }
}
