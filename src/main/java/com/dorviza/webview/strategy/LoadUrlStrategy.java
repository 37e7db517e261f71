/*
 * Loads the discovered server address after logging it and showing a toast. It is reached only
 * through LoadCommonStrategy.load after a 200 status, which sets response first.
 */
package com.dorviza.webview.strategy;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import com.dorviza.settings2.LogTag;
import com.dorviza.toast.ToastManager;

public class LoadUrlStrategy extends LoadCommonStrategy {

    public LoadUrlStrategy(Activity context) {
        super(context);
    }

    @Override
    void loadContent(WebView appWebView) {
        Log.i(LogTag.APK_DORVIZA_TAG.name(), String.format("WebViewLoadURLStrategy: load page from URL %s", response.getUrl().getAddress()));
        ToastManager.INSTANCE.showLong(String.format("Łączę z %s",  response.getUrl().getAddress()));
        appWebView.loadUrl(String.format("%s%s",
                response.getUrl().getScheme(), response.getUrl().getAddress()));
    }

}
