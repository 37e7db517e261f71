/*
 * Shared load flow for the real-server strategies: it checks the configuration, probes the server,
 * records the result, and then either hands off to the subclass's loadContent or opens home
 * settings. HTTPS at the remote URL is tried first, and HTTP at the local URL only as a fallback.
 * The discovery result is stored in response, which loadContent reads, so loadContent is only
 * reached after load has set it.
 */
package com.dorviza.webview.strategy;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import com.google.common.collect.ImmutableSet;
import com.dorviza.server.DiscoveryResult;
import com.dorviza.server.ServerDiscovery;
import com.dorviza.server.ServerUrl;
import com.dorviza.settings.HomeSettingLauncher;
import com.dorviza.settings2.LogTag;
import com.dorviza.settings2.Preferences;
import com.dorviza.settings2.SettingsChecker;
import com.dorviza.toast.ToastManager;
import com.dorviza.webview.WebViewManager;

public abstract class LoadCommonStrategy implements LoadStrategy {

    protected final ServerDiscovery discovery = new ServerDiscovery();
    /**
     * Set by load before loadContent is called, and null until then.
     */
    protected DiscoveryResult response;

    public LoadCommonStrategy(Activity context) {
    }

    /**
     * Statuses 200 and 401 both count as a reachable remote server, since 401 comes from a
     * responding server that rejects the credentials. Any other HTTPS status, such as 404,
     * switches to the local HTTP URL, and that probe's status is returned even if it is not 200
     * either.
     */
    private DiscoveryResult discoverConnection() {
        int httpsResult = discovery.probeHttps();
        if (ImmutableSet.of(401, 200).contains(httpsResult)) {
            return new DiscoveryResult(new ServerUrl(ServerUrl.Protocol.HTTPS,
                    Preferences.INSTANCE.getRemoteUrl()), httpsResult);
        } else {
            return new DiscoveryResult(new ServerUrl(ServerUrl.Protocol.HTTP,
                    Preferences.INSTANCE.getLocalUrl()), discovery.probeHttp());
        }
    }

    @Override
    public void load(WebView appWebView) {
        if (SettingsChecker.isDorvizaConfigured()) {
            response = discoverConnection();
            // The page URL is stored before the status check, so error states still record which
            // address was tried.
            WebViewManager.INSTANCE.setPageUrl(response.getUrl());
            // Only 200 loads content. 401 sets an authentication error and every other status sets
            // a URL error; both open home settings with a 3-second toast.
            switch (response.getStatus()) {
                case 200:
                    WebViewManager.INSTANCE.setLoadState(LoadState.READY);
                    loadContent(appWebView);
                    break;
                case 401:
                    WebViewManager.INSTANCE.setLoadState(LoadState.AUTH_ERROR);
                    Log.i(LogTag.APK_DORVIZA_TAG.name(), String.format("WebViewLoadCommonStrategy: unable to login %s", response.getUrl().getAddress()));
                    HomeSettingLauncher.INSTANCE.openHomeSettings();
                    ToastManager.INSTANCE.showFor("Błąd logowania - upewnij się, że użytkownik i hasło są poprawne", 3000);
                    break;
                default:
                    WebViewManager.INSTANCE.setLoadState(LoadState.URL_ERROR);
                    Log.i(LogTag.APK_DORVIZA_TAG.name(), "WebViewLoadCommonStrategy: unable to discover veltra service");
                    HomeSettingLauncher.INSTANCE.openHomeSettings();
                    ToastManager.INSTANCE.showFor("Veltra Home Server nie odpowiada \nUpewnij się, że jest podłączony do sieci", 3000);
            }
        } else {
            HomeSettingLauncher.INSTANCE.openHomeSettings();
            ToastManager.INSTANCE.showFor("Niepoprawna konfiugracja \nUpewnij się, że jest dane połączenia są uzupełnione", 3000);
        }
    }

    abstract void loadContent(WebView appWebView);


}
