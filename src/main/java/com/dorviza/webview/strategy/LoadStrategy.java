/*
 * One way of filling the WebView, chosen by LoadStrategySelector.
 */
package com.dorviza.webview.strategy;

import android.webkit.WebView;

public interface LoadStrategy {

    void load(WebView appWebView);
}
