/*
 * Sends one authenticated HTTPS GET to the remote server's gate endpoint, built from the gate type
 * and the SIP user, and discards the result.
 */
package com.dorviza.gate;

import com.dorviza.server.ServerProbe;
import com.dorviza.server.ServerUrl;
import com.dorviza.settings2.Preferences;

public class GateSetter {
    public void setGate(String type) {
        String sipUser = Preferences.INSTANCE.getSipUser();
        ServerUrl url = new ServerUrl(
                ServerUrl.Protocol.HTTPS,
                String.format("%s/http-gate/set/%s-%s",
                        Preferences.INSTANCE.getRemoteUrl(), type, sipUser)
        );
        new ServerProbe(url).probe();
    }
}
