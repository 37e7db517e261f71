/*
 * Loads a fixed demo address with no server discovery, credentials or configuration check, and
 * announces it with a long toast.
 */
package com.dorviza.webview.strategy;

import android.app.Activity;
import android.webkit.WebView;

import com.dorviza.toast.ToastManager;

public class DemoLoadStrategy implements LoadStrategy {

    public DemoLoadStrategy(Activity context) {
    }

    @Override
    public void load(WebView appWebView) {
        appWebView.loadUrl("http://showcase.example"); //demo server
        ToastManager.INSTANCE.showLong("Uruchamiam wersje demonstracyjną \n(showcase.example)");
    }
}
