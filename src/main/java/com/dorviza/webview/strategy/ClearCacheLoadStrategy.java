/*
 * Clears the WebView cache, disk files included, then loads the discovered server URL. It resets
 * the clear-cache flag, so later selections fall back to the plain URL strategy.
 */
package com.dorviza.webview.strategy;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import com.dorviza.settings2.LogTag;
import com.dorviza.settings2.Preferences;
import com.dorviza.toast.ToastManager;

public class ClearCacheLoadStrategy extends LoadCommonStrategy {

    public ClearCacheLoadStrategy(Activity context) {
        super(context);
    }

    @Override
    void loadContent(WebView appWebView) {
        appWebView.clearCache(true);
        Log.i(LogTag.APK_DORVIZA_TAG.name(), "WebViewClearCacheStrategy: WebView cache has been removed");
        ToastManager.INSTANCE.showLong(String.format("Pamiec podręczna została wyczyszczona.\nŁączę z %s",  response.getUrl().getAddress()));
        Preferences.INSTANCE.setClearCache(false);
        // The extension is added to the stored value each time this runs, so it accumulates over
        // repeated cache clears.
        Preferences.INSTANCE.setUrlLoadingTime(Preferences.INSTANCE.getUrlLoadingTime() + 15000L); //extends the expected loading time by 15 s
        appWebView.loadUrl(String.format("%s%s",
                response.getUrl().getScheme(), response.getUrl().getAddress()));
    }

}
