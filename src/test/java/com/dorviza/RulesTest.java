/*
 * Pins the small rules the job tests build on, with no server involved: sound labels and their
 * RingtoneManager streams, URL assembly and port stripping, and the order in which
 * LoadStrategySelector picks a page-load strategy. It also covers when server and SIP settings
 * count as complete, and which LoadState values are errors.
 */
package com.dorviza;

import static com.dorviza.TestSupport.*;
import static org.junit.Assert.*;

import android.media.RingtoneManager;

import com.dorviza.server.ServerUrl;
import com.dorviza.settings2.HostUtils;
import com.dorviza.settings2.SettingsChecker;
import com.dorviza.sip.SoundType;
import com.dorviza.webview.strategy.ClearCacheLoadStrategy;
import com.dorviza.webview.strategy.DemoLoadStrategy;
import com.dorviza.webview.strategy.LoadState;
import com.dorviza.webview.strategy.LoadStateUtils;
import com.dorviza.webview.strategy.LoadStrategySelector;
import com.dorviza.webview.strategy.LoadUrlStrategy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void soundTypesMatchTheirLabelsAndStreams() {
        assertEquals(SoundType.ALARM, SoundType.fromLabel("ALARM"));
        assertEquals(SoundType.NOTIFICATION, SoundType.fromLabel("powiadomienie"));
        // Labels map to sound types, each type to one RingtoneManager stream.
        assertEquals(SoundType.RINGTONE, SoundType.fromLabel("syrena"));
        assertEquals(RingtoneManager.TYPE_ALARM, SoundType.ringtoneManagerType(SoundType.ALARM));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, SoundType.ringtoneManagerType(SoundType.NOTIFICATION));
        assertEquals(RingtoneManager.TYPE_RINGTONE, SoundType.ringtoneManagerType(SoundType.RINGTONE));
    }

    @Test
    public void urlsJoinSchemeAddressAndPortSuffix() {
        // The three-argument form joins address and port with ":"; the two-argument form keeps an
        // address that already carries a port and path.
        assertEquals("https://panel.example:5061", new ServerUrl(ServerUrl.Protocol.HTTPS, "panel.example", "5061").buildUrl());
        assertEquals("http://192.168.1.5:81/auth", new ServerUrl(ServerUrl.Protocol.HTTP, "192.168.1.5:81/auth").buildUrl());
        assertEquals("192.168.1.5", HostUtils.removePort("192.168.1.5:81/auth"));
        assertEquals("panel.example", HostUtils.removePort("panel.example"));
    }

    @Test
    public void demoModeWinsOverClearCacheWhichWinsOverAPlainLoad() {
        settings("demoMode", "true", "clearCache", "true");
        // Built with a null argument, since the choice here depends only on the stored flags.
        assertTrue(new LoadStrategySelector(null).select() instanceof DemoLoadStrategy);
        // settings overwrites only the keys it names, so clearCache stays true and
        // ClearCacheLoadStrategy must win.
        settings("demoMode", "false");
        assertTrue(new LoadStrategySelector(null).select() instanceof ClearCacheLoadStrategy);
        settings("clearCache", "false");
        assertTrue(new LoadStrategySelector(null).select() instanceof LoadUrlStrategy);
    }

    @Test
    public void configuredMeansAllFourValuesAreSet() {
        // An empty local URL leaves the server settings incomplete, and storing one completes
        // them.
        serverSettings(PASSWORD, "panel.example", "");
        assertFalse(SettingsChecker.isDorvizaConfigured());
        settings("localURL", "192.168.1.5");
        assertTrue(SettingsChecker.isDorvizaConfigured());

        sipSettings(SIP_PASSWORD);
        assertTrue(SettingsChecker.isSipConfigured());
        // Clearing only the intercom user must make the SIP settings incomplete again.
        settings("sipIntercomUser", "");
        assertFalse(SettingsChecker.isSipConfigured());
    }

    @Test
    public void onlyFailedLoadsCountAsErrors() {
        assertTrue(LoadStateUtils.isError(LoadState.AUTH_ERROR) && LoadStateUtils.isError(LoadState.URL_ERROR)
                && LoadStateUtils.isError(LoadState.ERROR));
        // READY and FINISHED must not count as errors.
        assertFalse(LoadStateUtils.isError(LoadState.READY) || LoadStateUtils.isError(LoadState.FINISHED));
    }
}
