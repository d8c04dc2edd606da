/*
 * Parses and builds SIP text messages, keeping headers in arrival order with compact names
 * expanded; toString always writes Content-Length from the body's length and drops any stored one.
 */
package localswitch;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

// Part of the stand-in for the operator's switch: one SIP message (start line, headers in order, body).
public class Sip {
    public String first;
    public final List<String[]> headers = new ArrayList<>();
    public String body = "";

    public static Sip parse(String text) {
        Sip m = new Sip();
        int end = text.indexOf("\r\n\r\n");
        String[] lines = (end < 0 ? text : text.substring(0, end)).split("\r\n");
        m.first = lines[0];
        for (int i = 1; i < lines.length; i++) {
            int c = lines[i].indexOf(':');
            if (c > 0) m.headers.add(new String[]{full(lines[i].substring(0, c).trim()), lines[i].substring(c + 1).trim()});
        }
        m.body = end < 0 ? "" : text.substring(end + 4);
        String len = m.get("Content-Length");
        if (len != null && Integer.parseInt(len) < m.body.length()) m.body = m.body.substring(0, Integer.parseInt(len));
        return m;
    }

    static String full(String name) {
        // Only seven compact forms are expanded here, while RFC 3261 also defines s for Subject, k
        // for Supported and e for Content-Encoding. Those stay as one-letter names, so get does
        // not find them by their full names.
        switch (name.length() == 1 ? name.toLowerCase() : "") {
            case "v": return "Via";
            case "f": return "From";
            case "t": return "To";
            case "i": return "Call-ID";
            case "m": return "Contact";
            case "l": return "Content-Length";
            case "c": return "Content-Type";
            default: return name;
        }
    }

    public static Sip request(String method, String uri) {
        Sip m = new Sip();
        m.first = method + " " + uri + " SIP/2.0";
        return m;
    }

    // a response to request r: its Via, From, To (tagged), Call-ID and CSeq
    public static Sip response(Sip r, int code, String reason) {
        Sip m = new Sip();
        m.first = "SIP/2.0 " + code + " " + reason;
        for (String[] h : r.headers) {
            if (h[0].equalsIgnoreCase("Via")) m.add("Via", h[1]);
        }
        String to = r.get("To");
        if (code > 100 && param(to, "tag") == null) to += ";tag=" + Integer.toHexString(r.get("Call-ID").hashCode());
        return m.set("From", r.get("From")).set("To", to).set("Call-ID", r.get("Call-ID")).set("CSeq", r.get("CSeq"));
    }

    public boolean isRequest() { return !first.startsWith("SIP/2.0"); }

    public String method() { return isRequest() ? first.split(" ")[0] : get("CSeq").split("\\s+")[1]; }

    public String uri() { return first.split(" ")[1]; }

    public int code() { return isRequest() ? 0 : Integer.parseInt(first.split(" ")[1]); }

    public String get(String name) {
        for (String[] h : headers) {
            if (h[0].equalsIgnoreCase(name)) return h[1];
        }
        return null;
    }

    public Sip set(String name, String value) {
        for (String[] h : headers) {
            if (h[0].equalsIgnoreCase(name)) { h[1] = value; return this; }
        }
        return add(name, value);
    }

    public Sip add(String name, String value) {
        headers.add(new String[]{name, value});
        return this;
    }

    public Sip body(String type, String text) {
        body = text;
        return set("Content-Type", type);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(first).append("\r\n");
        for (String[] h : headers) {
            if (!h[0].equalsIgnoreCase("Content-Length")) b.append(h[0]).append(": ").append(h[1]).append("\r\n");
        }
        return b.append("Content-Length: ").append(body.length()).append("\r\n\r\n").append(body).toString();
    }

    // the user part of a SIP URI, or of the URI in a From/To/Contact value
    public static String user(String s) {
        int i = s.indexOf("sip:");
        if (i < 0) return "";
        int j = i + 4;
        while (j < s.length() && "@:;>".indexOf(s.charAt(j)) < 0) j++;
        return s.indexOf('@', i) >= 0 ? s.substring(i + 4, j) : "";
    }

    // a parameter of a header value: name=value or name="value"
    public static String param(String s, String name) {
        if (s == null) return null;
        java.util.regex.Matcher x = java.util.regex.Pattern.compile("(?i)(?:^|[;,\\s])" + name + "=(\"([^\"]*)\"|[^;,\\s>]*)").matcher(s);
        return x.find() ? (x.group(2) != null ? x.group(2) : x.group(1)) : null;
    }

    public static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // RFC 2617 digest response; qop "auth" adds nc, cnonce and qop
    public static String digest(String user, String realm, String password, String method, String uri,
                                String nonce, String nc, String cnonce, String qop) {
        String ha1 = md5(user + ":" + realm + ":" + password), ha2 = md5(method + ":" + uri);
        return md5(qop == null ? ha1 + ":" + nonce + ":" + ha2 : ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);
    }
}
