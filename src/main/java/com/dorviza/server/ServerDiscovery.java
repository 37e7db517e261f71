/*
 * Checks whether the local (HTTP) or remote (HTTPS) server answers at its /auth path. Each probe
 * is retried a few times, and the last status code is returned.
 */
package com.dorviza.server;

import com.google.common.util.concurrent.Uninterruptibles;
import com.dorviza.settings2.HostUtils;
import com.dorviza.settings2.Preferences;

import java.util.concurrent.TimeUnit;

public class ServerDiscovery {
    public ServerDiscovery() {
    }

    private int probe(ServerUrl url) {
        ServerProbe probe = new ServerProbe(buildAuthUrl(url));
        int attempt = 0;

        // Makes up to three attempts. Every failure, including the third, is followed by a
        // blocking 500 ms sleep, so a full miss takes at least 1.5 s plus connection time.
        while (attempt < 3) {
            probe.probe();

            if (probe.getStatus() == 200) {
                return probe.getStatus();
            }
            attempt++;
            Uninterruptibles.sleepUninterruptibly(500L, TimeUnit.MILLISECONDS);
        }
        return probe.getStatus();
    }

    private ServerUrl buildAuthUrl(ServerUrl url) {
        String address = url.getAddress();

        if(url.getAddress().contains(":")) {
            address = HostUtils.removePort(address);
        }

        return new ServerUrl(url.getProtocol(), address + "/auth");
    }

    public int probeHttp() {
        return probe(new ServerUrl(ServerUrl.Protocol.HTTP, Preferences.INSTANCE.getLocalUrl()));
    }

    public int probeHttps() {
        return probe(new ServerUrl(ServerUrl.Protocol.HTTPS, Preferences.INSTANCE.getRemoteUrl()));
    }
}
