/*
 * Stores each user's published presence document and who watches it; the constructor installs
 * publish and subscribe as switch handlers, and each accepted PUBLISH or SUBSCRIBE ends in notify,
 * which sends the watched user's current document.
 */
package localswitch;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

// Part of the switch stand-in: presence. A PUBLISH, digest-challenged like REGISTER, stores its user's PIDF
// document under a new SIP-ETag (Expires 0 withdraws it); a SUBSCRIBE with Event: presence makes its sender a
// watcher of the Request-URI user: 200, then a NOTIFY with that user's document, and another on each change.
public class Presence {
    final Switch sw;
    final Map<String, String> documents = new ConcurrentHashMap<>();                // user -> PIDF
    final Map<String, Map<String, Watch>> watchers = new ConcurrentHashMap<>();     // user -> watcher -> subscription
    int sequence;

    record Watch(Sip subscribe, InetSocketAddress at) {}

    public Presence(Switch sw) {
        this.sw = sw;
        sw.handlers.put("PUBLISH", this::publish);
        Servers.route(sw, "SUBSCRIBE", m -> "presence".equals(m.get("Event")), this::subscribe);
    }

    void publish(Sip m, InetSocketAddress from) throws IOException {
        String user = Sip.user(m.uri()), a = m.get("Authorization");
        if (a == null || !sw.nonces.contains(Sip.param(a, "nonce"))) {
            sw.send(sw.challenge(m, 401, "Unauthorized", "WWW-Authenticate").toString(), from);
            return;
        }
        if (!user.equals(Sip.param(a, "username")) || !sw.authorized(m, "Authorization")) {
            sw.send(Sip.response(m, 403, "Forbidden").toString(), from);
            return;
        }
        String expires = m.get("Expires") == null ? "3600" : m.get("Expires");
        if (expires.equals("0")) documents.remove(user);
        else if (!m.body.isEmpty()) documents.put(user, m.body);
        // A fresh random SIP-ETag is issued on every PUBLISH and no SIP-If-Match is read, so a
        // refresh never has to match an earlier tag, unlike RFC 3903, where an unknown tag gets
        // 412.
        sw.send(Sip.response(m, 200, "OK").add("SIP-ETag", UUID.randomUUID().toString().substring(0, 8))
                .add("Expires", expires).toString(), from);
        for (Watch w : watchers.getOrDefault(user, Map.of()).values()) notify(w);
    }

    void subscribe(Sip m, InetSocketAddress from) throws IOException {
        String user = Sip.user(m.uri()), watcher = Sip.user(m.get("From"));
        if (!sw.users.containsKey(user)) {
            sw.send(Sip.response(m, 404, "Not Found").toString(), from);
            return;
        }
        String expires = m.get("Expires") == null ? "3600" : m.get("Expires");
        if (expires.equals("0")) watchers.getOrDefault(user, new ConcurrentHashMap<>()).remove(watcher);
        else watchers.computeIfAbsent(user, u -> new ConcurrentHashMap<>()).put(watcher, new Watch(m, from));
        sw.send(Sip.response(m, 200, "OK").add("Expires", expires).toString(), from);
        if (!expires.equals("0")) notify(new Watch(m, from));
    }

    // NOTIFY, to where its SUBSCRIBE came from, with the document of the user watched (closed if none)
    void notify(Watch w) throws IOException {
        Sip s = w.subscribe;
        String user = Sip.user(s.uri()), watcher = Sip.user(s.get("From"));
        InetSocketAddress to = w.at;
        String closed = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"pres:"
                + user + "@127.0.0.1\">\r\n<tuple id=\"" + user + "\">\r\n<status>\r\n<basic>closed</basic>\r\n</status>\r\n</tuple>\r\n</presence>\r\n";
        Sip n = Sip.request("NOTIFY", "sip:" + watcher + "@" + to.getHostString() + ":" + to.getPort())
                .add("Via", "SIP/2.0/UDP 127.0.0.1:" + sw.socket.getLocalPort() + ";branch=z9hG4bKpres" + (++sequence))
                .add("From", "<sip:" + user + "@127.0.0.1:" + sw.socket.getLocalPort() + ">;tag=p" + user).add("To", s.get("From"))
                .add("Call-ID", s.get("Call-ID")).add("CSeq", sequence + " NOTIFY").add("Event", "presence")
                .add("Subscription-State", "active;expires=60").body("application/pidf+xml", documents.getOrDefault(user, closed));
        sw.send(n.toString(), to);
    }
}
