/*
 * Holds a protocol, an address and an optional suffix, and formats them into the URL string that
 * ServerProbe opens.
 */
package com.dorviza.server;

import com.google.common.base.Strings;

public class ServerUrl {
    private final Protocol protocol;
    private final String address;
    private final String suffix;

    public enum Protocol {
        HTTP, HTTPS;
    }

    public ServerUrl(Protocol protocol, String address) {
        this(protocol, address, "");
    }

    public ServerUrl(Protocol protocol, String address, String suffix) {
        this.protocol = protocol;
        this.address = address;
        this.suffix = suffix;
    }

    // A non-empty suffix is appended as ":suffix"
    public String buildUrl() {
        return String.format("%s%s%s", getScheme(), getAddress(), Strings.isNullOrEmpty(getSuffix()) ? getSuffix() : String.format(":%s", getSuffix()));
    }

    public String getSuffix() {
        return suffix;
    }

    public String getScheme() {
        // Any protocol other than HTTP, including null, yields the https scheme.
        return protocol == Protocol.HTTP ? "http://" : "https://";
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public String toString() {
        // The suffix is left out of this text.
        return "DorvizaURL{" +
                "type=" + protocol +
                ", url='" + address + '\'' +
                '}';
    }
}
