// Stand-in for the device's SIP stack: android.net.sip is absent from android-all 15 and has no
// Robolectric shadow.
package android.net.sip;

import java.text.ParseException;
import java.util.Locale;

/** A SIP account: user, domain (the registrar), port, transport and password. */
public class SipProfile {

    final String userName;
    final String domain;
    final int port;
    final String protocol;
    final String password;

    private SipProfile(Builder builder) {
        this.userName = builder.userName;
        this.domain = builder.domain;
        this.port = builder.port;
        this.protocol = builder.protocol;
        this.password = builder.password;
    }

    /** "sip:user@domain:port;transport=tcp", from which SipLink.Address gets host, port, transport. */
    public String getUriString() {
        return "sip:" + userName + "@" + domain + ":" + port
                + ";transport=" + protocol.toLowerCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return getUriString();
    }

    public static class Builder {
        private final String userName;
        private final String domain;
        private int port = 5060;
        private String protocol = "UDP";
        private String password;

        public Builder(String userName, String serverDomain) throws ParseException {
            if (userName == null || userName.trim().isEmpty()) {
                throw new ParseException("no user name", 0);
            }
            if (serverDomain == null || serverDomain.trim().isEmpty()) {
                throw new ParseException("no server domain", 0);
            }
            this.userName = userName.trim();
            this.domain = serverDomain.trim();
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        /** "UDP" or "TCP", in any case. */
        public Builder setProtocol(String protocol) {
            // A null protocol throws IllegalArgumentException in this stub, whereas Android's
            // SipProfile.Builder.setProtocol throws NullPointerException for null.
            String p = protocol == null ? "" : protocol.trim().toUpperCase(Locale.ROOT);
            if (!p.equals("UDP") && !p.equals("TCP")) {
                throw new IllegalArgumentException("unsupported protocol: " + protocol);
            }
            this.protocol = p;
            return this;
        }

        public Builder setPort(int port) {
            if (port < 1 || port > 65535) {
                throw new IllegalArgumentException("port out of range: " + port);
            }
            this.port = port;
            return this;
        }

        public SipProfile build() {
            return new SipProfile(this);
        }
    }
}
