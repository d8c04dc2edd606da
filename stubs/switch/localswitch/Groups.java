package localswitch;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

// Part of the switch stand-in: group chat (Event: Group Chat). A SUBSCRIBE makes a group of its sender, the
// Request-URI user and the X-Members, named by its Subject, or with Expires 0 takes its sender out; an UPDATE
// adds (X-Member-Status: 1) or removes (0) the X-Members, or renames the group (Subject); an INFO asks for its
// members and name. Each is answered with
// the group's X-GroupID, X-Members and Subject, creations and changes go on to the members, and a request for
// an unknown group or from outside it gets 404.
public class Groups {
    static class Group {
        String name = "";
        final Set<String> members = new LinkedHashSet<>();
    }

    final Switch sw;
    public final Map<String, Group> groups = new ConcurrentHashMap<>();
    int sequence;

    public Groups(Switch sw) {
        this.sw = sw;
        Servers.route(sw, "SUBSCRIBE", m -> "Group Chat".equals(m.get("Event")), this::create);
        Servers.route(sw, "UPDATE", m -> "Group Chat".equals(m.get("Event")), this::change);
        Servers.route(sw, "INFO", m -> "Group Chat".equals(m.get("Event")), this::query);
    }

    void create(Sip m, InetSocketAddress from) throws IOException {
        if ("0".equals(m.get("Expires"))) {
            leave(m, from);
            return;
        }
        Group g = new Group();
        String id = "g" + UUID.randomUUID().toString().substring(0, 8);
        g.name = m.get("Subject") == null ? "" : m.get("Subject");
        g.members.add(Sip.user(m.get("From")));
        g.members.add(Sip.user(m.uri()));
        g.members.addAll(list(m.get("X-Members")));
        groups.put(id, g);
        answer(m, from, 200, "OK", id, g);
        for (String member : g.members) forward(m, member, id, String.join(";", g.members), g.name);
    }

    void change(Sip m, InetSocketAddress from) throws IOException {
        String id = id(m);
        Group g = groups.get(id);
        if (g == null || !g.members.contains(Sip.user(m.get("From")))) {
            answer(m, from, 404, "Not Found", id, null);
            return;
        }
        Set<String> told = new LinkedHashSet<>(g.members);
        if ("1".equals(m.get("X-Member-Status"))) g.members.addAll(list(m.get("X-Members")));
        else if ("0".equals(m.get("X-Member-Status"))) g.members.removeAll(list(m.get("X-Members")));
        else if (m.get("Subject") != null) g.name = m.get("Subject").replace("\"", "");
        told.addAll(g.members);
        answer(m, from, 200, "OK", id, g);
        for (String member : told) forward(m, member, id, m.get("X-Members"), m.get("Subject"));
    }

    // a SUBSCRIBE with Expires 0: its sender leaves, and the other members are told
    void leave(Sip m, InetSocketAddress from) throws IOException {
        String id = id(m);
        Group g = groups.get(id);
        if (g == null || !g.members.remove(Sip.user(m.get("From")))) {
            answer(m, from, 404, "Not Found", id, null);
            return;
        }
        answer(m, from, 200, "OK", id, g);
        for (String member : g.members) forward(m, member, id, m.get("X-Members"), null);
    }

    void query(Sip m, InetSocketAddress from) throws IOException {
        Group g = groups.get(id(m));
        boolean member = g != null && g.members.contains(Sip.user(m.get("From")));
        answer(m, from, member ? 200 : 404, member ? "OK" : "Not Found", id(m), member ? g : null);
    }

    void answer(Sip m, InetSocketAddress from, int code, String reason, String id, Group g) throws IOException {
        Sip r = Sip.response(m, code, reason).add("Event", "Group Chat").add("X-GroupID", id);
        if (g != null) r.add("X-Members", String.join(";", g.members)).add("Subject", g.name);
        sw.send(r.toString(), from);
    }

    // the request m as the switch sends it on to member (not to its sender, nor to anyone offline)
    void forward(Sip m, String member, String id, String members, String subject) throws IOException {
        InetSocketAddress to = sw.bindings.get(member);
        if (to == null || member.equals(Sip.user(m.get("From")))) return;
        String host = "127.0.0.1:" + sw.socket.getLocalPort();
        Sip f = Sip.request(m.method(), "sip:" + member + "@" + host)
                .add("Via", "SIP/2.0/UDP " + host + ";branch=z9hG4bKgrp" + (++sequence)).add("From", m.get("From"))
                .add("To", "<sip:" + member + "@" + host + ">").add("Call-ID", m.get("Call-ID")).add("CSeq", m.get("CSeq"))
                .add("Event", "Group Chat").add("X-GroupID", id);
        if (members != null) f.add("X-Members", members);
        if (m.get("X-Member-Status") != null) f.add("X-Member-Status", m.get("X-Member-Status"));
        if (subject != null) f.add("Subject", subject);
        if (m.get("Expires") != null) f.add("Expires", m.get("Expires"));
        sw.send(f.toString(), to);
    }

    static String id(Sip m) {
        return m.get("X-GroupID") != null ? m.get("X-GroupID") : Sip.user(m.uri());
    }

    static List<String> list(String members) {
        List<String> l = new ArrayList<>();
        for (String s : members == null ? new String[0] : members.split(";")) if (!s.trim().isEmpty()) l.add(s.trim());
        return l;
    }
}
