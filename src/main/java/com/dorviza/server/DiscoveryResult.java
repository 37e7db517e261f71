/*
 * Immutable holder that pairs a probed ServerUrl with the HTTP status code that probe produced.
 */
package com.dorviza.server;

public class DiscoveryResult {
    private final ServerUrl url;
    private final int status;

    public DiscoveryResult(ServerUrl url, int status) {
        this.url = url;
        this.status = status;
    }

    public ServerUrl getUrl() {
        return url;
    }

    public int getStatus() {
        return status;
    }
}
