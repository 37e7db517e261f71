/*
 * Answers HTTP authentication challenges from the configured remote or local server with the
 * stored id and password. Any other host is left to the default WebViewClient handling.
 */
package com.dorviza.webview.client;

import android.net.Uri;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorviza.settings2.LogTag;
import com.dorviza.settings2.Preferences;

public class AuthWebViewClient extends WebViewClient {

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        Log.i(LogTag.APK_DORVIZA_TAG.name(), "AppWebView.onReceivedHttpAuthRequest");
        if (isConfiguredHost(host)) {
            handler.proceed(Preferences.INSTANCE.getDorvizaId(), Preferences.INSTANCE.getPassword());
        } else {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    /**
     * Host names are compared case-insensitively. A null host never matches, nor does a stored URL
     * that is null or yields no host.
     */
    private static boolean isConfiguredHost(String host) {
        return host != null
                && (host.equalsIgnoreCase(hostOf(Preferences.INSTANCE.getRemoteUrl()))
                || host.equalsIgnoreCase(hostOf(Preferences.INSTANCE.getLocalUrl())));
    }

    private static String hostOf(String address) {
        if (address == null) {
            return null;
        }
        String value = address.trim();
        return Uri.parse(value.contains("://") ? value : "http://" + value).getHost();
    }

}
