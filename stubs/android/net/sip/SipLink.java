// Stand-in for the device's SIP stack: android.net.sip is absent from android-all 15 and has no
// Robolectric shadow. This helper does the SIP messaging (RFC 3261) over one UDP or TCP socket to
// one peer; it uses no Android types, so it can be tried on its own.
package android.net.sip;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One SIP flow to a peer: a UDP or TCP socket, one Call-ID and one local tag. Requests wait for
 * their final reply (1xx are skipped) on the socket that sent them; replies to other requests are
 * ignored. Not thread-safe: one thread at a time.
 */
final class SipLink implements Closeable {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** A final reply; header names are kept in lower case, compact forms expanded. */
    static final class Reply {
        final int code;
        final String reason;
        final Map<String, String> headers;

        Reply(int code, String reason, Map<String, String> headers) {
            this.code = code;
            this.reason = reason;
            this.headers = headers;
        }

        String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        /** The tag parameter of the To header, or null. */
        String toTag() {
            return param(header("To"), "tag");
        }

        @Override
        public String toString() {
            return code + " " + reason;
        }
    }

    /** The parts of "sip:user@host:port;transport=tcp" (port 5060 and UDP when absent). */
    static final class Address {
        final String user;
        final String host;
        final int port;
        final String transport;

        Address(String uri) {
            String s = uri.trim();
            if (s.startsWith("<") && s.endsWith(">")) {
                s = s.substring(1, s.length() - 1);
            }
            if (!s.regionMatches(true, 0, "sip:", 0, 4)) {
                throw new IllegalArgumentException("not a sip: URI: " + uri);
            }
            s = s.substring(4);
            String params = "";
            int semi = s.indexOf(';');
            if (semi >= 0) {
                params = s.substring(semi);
                s = s.substring(0, semi);
            }
            int at = s.indexOf('@');
            user = at >= 0 ? s.substring(0, at) : null;
            String hostPort = s.substring(at + 1);
            int colon = hostPort.lastIndexOf(':');
            if (colon >= 0) {
                host = hostPort.substring(0, colon);
                port = Integer.parseInt(hostPort.substring(colon + 1));
            } else {
                host = hostPort;
                port = 5060;
            }
            if (host.isEmpty()) {
                throw new IllegalArgumentException("no host in " + uri);
            }
            String t = param(params, "transport");
            transport = t == null ? "UDP" : t.toUpperCase(Locale.ROOT);
        }
    }

    private final boolean tcp;
    private final DatagramSocket udpSocket;
    private final Socket tcpSocket;
    private final InputStream tcpIn;
    private final OutputStream tcpOut;
    private final ByteArrayOutputStream partial = new ByteArrayOutputStream();
    private int tail;
    private int headerEnd = -1;
    private int bodyLength;

    final String transport;
    final String local;
    final String callId;
    final String localTag;
    private int cseq;

    /** The peer's tag once a dialog is set up by a 2xx to INVITE. */
    String remoteTag;

    /** Opens a socket to host:port over "UDP" or "TCP", connecting within timeoutMs. */
    SipLink(String transport, String host, int port, int timeoutMs) throws IOException {
        this.transport = transport.toUpperCase(Locale.ROOT);
        this.tcp = this.transport.equals("TCP");
        if (!tcp && !this.transport.equals("UDP")) {
            throw new IOException("unsupported transport " + transport);
        }
        InetSocketAddress peer = new InetSocketAddress(host, port);
        if (peer.isUnresolved()) {
            throw new IOException("unknown host " + host);
        }
        if (tcp) {
            tcpSocket = new Socket();
            try {
                tcpSocket.connect(peer, Math.max(1, timeoutMs));
            } catch (IOException e) {
                tcpSocket.close();
                throw e;
            }
            tcpIn = new BufferedInputStream(tcpSocket.getInputStream());
            tcpOut = tcpSocket.getOutputStream();
            udpSocket = null;
            local = tcpSocket.getLocalAddress().getHostAddress() + ":" + tcpSocket.getLocalPort();
        } else {
            udpSocket = new DatagramSocket();
            udpSocket.connect(peer);
            tcpSocket = null;
            tcpIn = null;
            tcpOut = null;
            local = udpSocket.getLocalAddress().getHostAddress() + ":" + udpSocket.getLocalPort();
        }
        callId = randomHex(8) + "@" + local;
        localTag = randomHex(4);
    }

    /**
     * REGISTERs user@domain for expires seconds, answering one Digest challenge with password.
     * Returns the final reply, or null if none came within timeoutMs.
     */
    Reply register(String user, String domain, String password, int expires, int timeoutMs)
            throws IOException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        String aor = "<sip:" + user + "@" + domain + ">";
        String extra = "Contact: " + contact(user) + "\r\nExpires: " + expires + "\r\n";
        return requestWithAuth("REGISTER", "sip:" + domain, aor, aor, extra, null,
                user, password, deadline);
    }

    /**
     * Sends an INVITE with the given SDP from localUri to remoteUri and waits up to timeoutMs for
     * the final reply. A 2xx sets up the dialog and is ACKed. Returns the reply, or null.
     */
    Reply invite(String localUri, String remoteUri, String user, String password, String sdp,
                 int timeoutMs) throws IOException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        String extra = "Contact: " + contact(user) + "\r\nContent-Type: application/sdp\r\n";
        Reply reply = requestWithAuth("INVITE", remoteUri, "<" + localUri + ">",
                "<" + remoteUri + ">", extra, sdp, user, password, deadline);
        if (reply != null && reply.code < 300) {
            remoteTag = reply.toTag();
            write(message("ACK", remoteUri, cseq, newBranch(), "<" + localUri + ">",
                    "<" + remoteUri + ">", "", null));
        }
        return reply;
    }

    /** Sends a BYE in the dialog set up by invite(); returns the final reply, or null. */
    Reply bye(String localUri, String remoteUri, int timeoutMs) throws IOException {
        // The BYE goes to remoteUri over the same socket. The peer's Contact and any Record-Route
        // from the 2xx are not used, unlike a dialog kept as RFC 3261 describes.
        return request("BYE", remoteUri, "<" + localUri + ">", "<" + remoteUri + ">", "", null,
                System.currentTimeMillis() + timeoutMs);
    }

    @Override
    public void close() {
        try {
            if (tcp) {
                tcpSocket.close();
            } else {
                udpSocket.close();
            }
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    /** Sends a request; if it is challenged (401/407), sends it once more with credentials. */
    private Reply requestWithAuth(String method, String uri, String from, String to, String extra,
                                  String body, String user, String password, long deadline)
            throws IOException {
        Reply reply = request(method, uri, from, to, extra, body, deadline);
        // Only one challenge is answered; a second 401 or 407 goes back to the caller as the
        // reply.
        if (reply != null && (reply.code == 401 || reply.code == 407) && password != null) {
            boolean proxy = reply.code == 407;
            String challenge = reply.header(proxy ? "Proxy-Authenticate" : "WWW-Authenticate");
            String credentials = challenge == null ? null
                    : digest(challenge, method, uri, user, password);
            if (credentials != null) {
                String header = proxy ? "Proxy-Authorization: " : "Authorization: ";
                reply = request(method, uri, from, to, extra + header + credentials + "\r\n",
                        body, deadline);
            }
        }
        return reply;
    }

    /** Sends a new request (next CSeq, new branch) and waits for its final reply until deadline. */
    private Reply request(String method, String uri, String from, String to, String extra,
                          String body, long deadline) throws IOException {
        int number = ++cseq;
        String branch = newBranch();
        byte[] bytes = message(method, uri, number, branch, from, to, extra, body);
        write(bytes);
        // Over UDP, resends start at 500 ms, double up to a 4 s cap for every method, and stop
        // once a 1xx arrives. RFC 3261 lets INVITE intervals keep doubling without that cap and
        // keeps resending other requests every 4 s after a 1xx. Over TCP a request is sent only
        // once.
        long retransmitAt = System.currentTimeMillis() + 500;
        long interval = 500;
        boolean provisional = false;
        while (true) {
            long now = System.currentTimeMillis();
            if (now >= deadline) {
                return null;
            }
            long wait = deadline - now;
            if (!tcp && !provisional) {
                if (now >= retransmitAt) {
                    write(bytes);
                    interval = Math.min(interval * 2, 4000);
                    retransmitAt = now + interval;
                }
                wait = Math.min(wait, retransmitAt - now);
            }
            String text = receive((int) Math.max(1, wait));
            Reply reply = text == null ? null : parse(text);
            if (reply == null || !callId.equals(reply.header("Call-ID"))
                    || !(number + " " + method).equalsIgnoreCase(normalize(reply.header("CSeq")))) {
                continue;
            }
            if (reply.code < 200) {
                provisional = true;
                continue;
            }
            if (method.equals("INVITE") && reply.code >= 300) {
                // the ACK of a non-2xx final reply belongs to the INVITE transaction
                write(message("ACK", uri, number, branch, from, to + tagSuffix(reply.toTag()), "",
                        null));
            }
            return reply;
        }
    }

    private byte[] message(String method, String uri, int number, String branch, String from,
                           String to, String extra, String body) {
        byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        String toHeader = to.contains(";tag=") ? to : to + tagSuffix(remoteTag);
        String head = method + " " + uri + " SIP/2.0\r\n"
                + "Via: SIP/2.0/" + transport + " " + local + ";branch=" + branch + ";rport\r\n"
                + "Max-Forwards: 70\r\n"
                + "From: " + from + ";tag=" + localTag + "\r\n"
                + "To: " + toHeader + "\r\n"
                + "Call-ID: " + callId + "\r\n"
                + "CSeq: " + number + " " + method + "\r\n"
                + "User-Agent: dorviza-sip-stub\r\n"
                + extra
                + "Content-Length: " + content.length + "\r\n\r\n";
        byte[] headBytes = head.getBytes(StandardCharsets.UTF_8);
        byte[] all = new byte[headBytes.length + content.length];
        System.arraycopy(headBytes, 0, all, 0, headBytes.length);
        System.arraycopy(content, 0, all, headBytes.length, content.length);
        return all;
    }

    private String contact(String user) {
        return "<sip:" + user + "@" + local + ";transport=" + transport.toLowerCase(Locale.ROOT) + ">";
    }

    private void write(byte[] bytes) throws IOException {
        if (tcp) {
            tcpOut.write(bytes);
            tcpOut.flush();
        } else {
            udpSocket.send(new DatagramPacket(bytes, bytes.length));
        }
    }

    /** One whole message, or null if none came within timeoutMs. */
    private String receive(int timeoutMs) throws IOException {
        try {
            if (!tcp) {
                udpSocket.setSoTimeout(timeoutMs);
                DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
                udpSocket.receive(packet);
                return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            }
            tcpSocket.setSoTimeout(timeoutMs);
            while (true) {
                if (headerEnd >= 0 && partial.size() >= headerEnd + bodyLength) {
                    String text = partial.toString(StandardCharsets.UTF_8.name());
                    partial.reset();
                    headerEnd = -1;
                    tail = 0;
                    return text;
                }
                int b = tcpIn.read();
                if (b < 0) {
                    throw new EOFException("connection closed by the peer");
                }
                partial.write(b);
                tail = (tail << 8) | b;
                if (headerEnd < 0 && tail == 0x0D0A0D0A) {
                    headerEnd = partial.size();
                    String length = headers(partial.toString(StandardCharsets.ISO_8859_1.name()))
                            .get("content-length");
                    bodyLength = length == null ? 0 : Integer.parseInt(length.trim());
                }
            }
        } catch (SocketTimeoutException e) {
            return null;
        }
    }

    /** Parses a reply's status line and headers; null for a request or junk. */
    static Reply parse(String text) {
        String first = text.trim().split("\r?\n", 2)[0];
        String[] status = first.split(" ", 3);
        if (status.length < 2 || !status[0].startsWith("SIP/")) {
            return null;
        }
        try {
            return new Reply(Integer.parseInt(status[1]), status.length > 2 ? status[2] : "",
                    headers(text));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The headers of a message (first of each name), names in lower case, compact forms expanded. */
    private static Map<String, String> headers(String text) {
        String[] lines = text.trim().split("\r?\n");
        Map<String, String> headers = new LinkedHashMap<>();
        String last = null;
        // Only the first header of each name is kept, so of several Via headers only the top one
        // is seen.
        for (int i = 1; i < lines.length && !lines[i].isEmpty(); i++) {
            String line = lines[i];
            if ((line.startsWith(" ") || line.startsWith("\t")) && last != null) {
                headers.put(last, headers.get(last) + " " + line.trim());
                continue;
            }
            int colon = line.indexOf(':');
            if (colon <= 0) {
                last = null;
                continue;
            }
            String name = expand(line.substring(0, colon).trim().toLowerCase(Locale.ROOT));
            if (!headers.containsKey(name)) {
                headers.put(name, line.substring(colon + 1).trim());
                last = name;
            } else {
                last = null;
            }
        }
        return headers;
    }

    private static String expand(String name) {
        switch (name) {
            case "i": return "call-id";
            case "f": return "from";
            case "t": return "to";
            case "v": return "via";
            case "m": return "contact";
            case "l": return "content-length";
            case "c": return "content-type";
            default: return name;
        }
    }

    /**
     * The Authorization value answering a Digest challenge (MD5, with qop=auth when offered), or
     * null if the challenge is not one this can answer.
     */
    static String digest(String challenge, String method, String uri, String user, String password) {
        String c = challenge.trim();
        if (!c.regionMatches(true, 0, "Digest", 0, 6)) {
            return null;
        }
        Map<String, String> p = authParams(c.substring(6));
        String realm = p.get("realm");
        String nonce = p.get("nonce");
        String algorithm = p.get("algorithm");
        // Only MD5 is answered. A qop list without "auth" is answered in the form without qop, and
        // any other algorithm gives null.
        if (realm == null || nonce == null
                || (algorithm != null && !algorithm.equalsIgnoreCase("MD5"))) {
            return null;
        }
        boolean qopAuth = false;
        if (p.get("qop") != null) {
            for (String q : p.get("qop").split(",")) {
                qopAuth |= q.trim().equalsIgnoreCase("auth");
            }
        }
        String ha1 = md5(user + ":" + realm + ":" + password);
        String ha2 = md5(method + ":" + uri);
        StringBuilder sb = new StringBuilder("Digest username=\"").append(user)
                .append("\", realm=\"").append(realm)
                .append("\", nonce=\"").append(nonce)
                .append("\", uri=\"").append(uri).append('"');
        if (qopAuth) {
            String cnonce = randomHex(8);
            String nc = "00000001";
            sb.append(", response=\"")
                    .append(md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2))
                    .append("\", qop=auth, nc=").append(nc)
                    .append(", cnonce=\"").append(cnonce).append('"');
        } else {
            sb.append(", response=\"").append(md5(ha1 + ":" + nonce + ":" + ha2)).append('"');
        }
        sb.append(", algorithm=MD5");
        if (p.get("opaque") != null) {
            sb.append(", opaque=\"").append(p.get("opaque")).append('"');
        }
        return sb.toString();
    }

    /** name=value pairs separated by commas; values may be quoted. Names in lower case. */
    private static Map<String, String> authParams(String s) {
        Map<String, String> params = new LinkedHashMap<>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            while (i < n && (s.charAt(i) == ',' || Character.isWhitespace(s.charAt(i)))) {
                i++;
            }
            int eq = s.indexOf('=', i);
            if (eq < 0) {
                break;
            }
            String name = s.substring(i, eq).trim().toLowerCase(Locale.ROOT);
            i = eq + 1;
            while (i < n && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            StringBuilder value = new StringBuilder();
            if (i < n && s.charAt(i) == '"') {
                i++;
                while (i < n && s.charAt(i) != '"') {
                    if (s.charAt(i) == '\\' && i + 1 < n) {
                        i++;
                    }
                    value.append(s.charAt(i++));
                }
                i++;
            } else {
                while (i < n && s.charAt(i) != ',') {
                    value.append(s.charAt(i++));
                }
            }
            params.put(name, value.toString().trim());
        }
        return params;
    }

    /** The value of ";name=value" in a header or URI parameters, or null. */
    static String param(String text, String name) {
        if (text == null) {
            return null;
        }
        for (String part : text.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).trim().equalsIgnoreCase(name)) {
                String value = part.substring(eq + 1).trim();
                int end = value.indexOf('>');
                return end >= 0 ? value.substring(0, end) : value;
            }
        }
        return null;
    }

    private static String tagSuffix(String tag) {
        return tag == null ? "" : ";tag=" + tag;
    }

    private static String normalize(String cseq) {
        return cseq == null ? "" : cseq.trim().replaceAll("\\s+", " ");
    }

    private static String newBranch() {
        return "z9hG4bK" + randomHex(8);
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    private static String md5(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
