package localswitch;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Part of the stand-in for the operator's switch: the short ("byte saver") forms, one key=value a line.
// REG2U registers with the plain password (P=; a refresh without it from the address that last gave it),
// answered "SIP/2.0 <code>RG2"; PING2U moves the user's binding to the address it comes from. INVITE2U,
// ACKFR, CANCELFR and BYEFR become the SIP requests of the user's call, which the switch routes as any
// other; the SIP answers of that call go back as SIP180/SIP183/SIP200 (CI=, MI=, MP=) and DC=INV (ST=).
// A short request from an address no user logged in from (or a wrong password) gets DC=REG.
public class ByteSaver {
    final Switch sw;
    final Map<InetSocketAddress, String> sessions = new ConcurrentHashMap<>(); // address -> user it logged in as
    final Map<String, Sip> calls = new ConcurrentHashMap<>();                  // user -> INVITE of its short call
    final Map<String, Sip> finals = new ConcurrentHashMap<>();                 // Call-ID -> final answer to it

    ByteSaver(Switch sw) {
        this.sw = sw;
    }

    // handles text if it is a short form
    boolean take(String text, InetSocketAddress from) throws Exception {
        Map<String, String> f = new HashMap<>();
        for (String line : text.split("\r?\n")) {
            int i = line.indexOf('=');
            if (i > 0) f.putIfAbsent(line.substring(0, i), line.substring(i + 1));
        }
        String form = text.substring(0, Math.max(0, text.indexOf('='))), user = f.get(form);
        String[] account = sw.users.get(String.valueOf(user));
        switch (form) {
            case "REG2U": {
                int code = account == null ? 404 : !(f.containsKey("P") ? account[0].equals(f.get("P")) : user.equals(sessions.get(from))) ? 403 : 200;
                int expires = "0".equals(f.get("EXP")) ? 0 : sw.maxExpires;
                if (code == 200) {
                    sessions.put(from, user);
                    if (expires == 0) sw.bindings.remove(user);
                    else sw.bindings.put(user, from);
                }
                sw.send("SIP/2.0 " + code + "RG2\r\n" + (code != 200 ? "" : "Expires: " + expires + "\r\niTelSwitchPlus: Total-Limit="
                        + account[1] + " Currency=USD\r\n") + "\r\n", from);
                return true;
            }
            case "PING2U":
                if (account != null && account[0].equals(f.get("P"))) {
                    sessions.put(from, user);
                    sw.bindings.put(user, from);
                } else {
                    sw.send("DC=REG\r\n", from);
                }
                return true;
            case "INVITE2U":
            case "ACKFR":
            case "CANCELFR":
            case "BYEFR":
                break;
            default:
                return false;
        }
        String caller = sessions.get(from);
        if (caller == null || form.equals("INVITE2U") && !sw.users.get(caller)[0].equals(f.get("P"))) {
            sw.send("DC=REG\r\n", from);
            return true;
        }
        Sip invite = calls.get(caller);
        if (form.equals("INVITE2U")) {
            if (invite == null || !invite.get("Call-ID").equals(f.get("CID"))) {
                String host = from.getAddress().getHostAddress() + ":" + from.getPort();
                invite = Sip.request("INVITE", "sip:" + user + "@127.0.0.1:" + Switch.PORT)
                        .add("Via", "SIP/2.0/UDP " + host + ";branch=z9hG4bKbs" + Integer.toHexString(f.get("CID").hashCode()))
                        .add("From", "<sip:" + caller + "@127.0.0.1>;tag=" + f.get("TAG")).add("To", "<sip:" + user + "@127.0.0.1>")
                        .add("Call-ID", f.get("CID")).add("CSeq", "1 INVITE").add("Contact", "<sip:" + caller + "@" + host + ">")
                        .add("Max-Forwards", "70");
                calls.put(caller, invite);
            }
            sw.receive(invite, from);
            return true;
        }
        if (invite == null) return true;
        String id = invite.get("Call-ID");
        Sip answer = finals.get(id), m;
        if (form.equals("ACKFR")) {
            if (answer == null) return true;
            m = Sip.request("ACK", invite.uri()).add("Via", invite.get("Via") + (answer.code() < 300 ? "a" : ""));
        } else if (form.equals("CANCELFR")) {
            m = Sip.request("CANCEL", invite.uri()).add("Via", invite.get("Via"));
        } else {
            m = Sip.request("BYE", invite.uri()).add("Via", invite.get("Via") + "b");
        }
        String to = answer != null ? answer.get("To") : invite.get("To");
        sw.receive(m.add("From", invite.get("From")).add("To", to).add("Call-ID", id)
                .add("CSeq", (form.equals("BYEFR") ? "2 " : "1 ") + m.method()).add("Max-Forwards", "70"), from);
        if (form.equals("BYEFR") || answer != null && answer.code() >= 300) calls.remove(caller, invite);
        return true;
    }

    // the switch's SIP message of a short-form call, to its caller, as the short form (null: none); others as they are
    String translate(String message, InetSocketAddress to) throws java.io.IOException {
        String user = sessions.get(to);
        Sip invite = user == null ? null : calls.get(user);
        if (invite == null || !message.startsWith("SIP/2.0 ") && !message.startsWith("BYE ")) return message;
        Sip m = Sip.parse(message);
        if (!invite.get("Call-ID").equals(m.get("Call-ID"))) return message;
        String id = "CI=" + m.get("Call-ID") + "\r\n";
        if (m.isRequest()) { // the other side hung up
            calls.remove(user, invite);
            try {
                sw.receive(Sip.response(m, 200, "OK"), to);
            } catch (Exception e) {
                throw new java.io.IOException(e);
            }
            return "DC=INV\r\n" + id + "ST=200\r\n";
        }
        if (!m.method().equals("INVITE") || m.code() == 100) return null;
        if (m.code() >= 200) finals.put(m.get("Call-ID"), m);
        if (m.code() >= 300) return "DC=INV\r\n" + id + "ST=" + m.code() + "\r\n";
        String media = "";
        int c = m.body.indexOf("c=IN IP4 "), a = m.body.indexOf("m=audio ");
        if (c >= 0 && a >= 0) {
            media = "MI=" + m.body.substring(c + 9).split("\r\n")[0] + "\r\nMP=" + m.body.substring(a + 8).split(" ")[0] + "\r\n";
        }
        return "SIP" + m.code() + "\r\n" + id + media;
    }
}
