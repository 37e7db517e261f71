/*
 * Single owner of the page WebView, its shared load state and its page URL. attach binds an
 * activity, resets the state to EMPTY and configures the view. loadPage reconfigures the view and
 * hands it to the strategy chosen by LoadStrategySelector. DorvizaWebViewClient reads and writes
 * the load state during loading.
 */
package com.dorviza.webview;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.dorviza.R;
import com.dorviza.server.ServerUrl;
import com.dorviza.webview.strategy.LoadState;
import com.dorviza.webview.strategy.LoadStrategySelector;

public enum WebViewManager {

    INSTANCE;
    private Activity activity;
    private WebView webView;
    private LoadState loadState;
    private ServerUrl pageUrl;

    /**
     * Each call installs a new DorvizaWebViewClient and returns to the splash layout: WebView
     * hidden, image and progress bar shown, and the bar at 0.
     */
    private void setupWebView() {

        this.webView = this.activity.findViewById(R.id.webView);

        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setDomStorageEnabled(true);
        // Cached resources are used whenever present, even if expired; only what is not cached
        // comes from the network.
        this.webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        this.webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        this.webView.setWebViewClient(new DorvizaWebViewClient(this.activity, this.webView));
        this.webView.setHorizontalScrollBarEnabled(false);
        this.webView.setBackgroundColor(Color.BLACK);
        ProgressBar progressBar = this.activity.findViewById(R.id.progressBar);
        progressBar.setProgress(0);

        this.activity.findViewById(R.id.webView).setVisibility(View.GONE);
        this.activity.findViewById(R.id.imageView).setVisibility(View.VISIBLE);
        this.activity.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

    }

    /**
     * Destroys the view but leaves the field pointing at it.
     */
    public void release() {
        if (this.webView != null) {
            this.webView.destroy();
        }
    }

    public void attach(Activity activity) {
        this.activity = activity;
        this.loadState = LoadState.EMPTY;
        setupWebView();
    }

    public void setPageUrl(ServerUrl pageUrl) {
        this.pageUrl = pageUrl;
    }

    public void setLoadState(LoadState loadState) {
        this.loadState = loadState;
    }

    public ServerUrl getPageUrl() {
        return this.pageUrl;
    }

    public LoadState getLoadState() {
        return this.loadState;
    }


    public void goBack() {
        if (this.webView.canGoBack()) {
            this.webView.goBack();
        }
    }

    /**
     * Does not reset loadState, so DorvizaWebViewClient sees the value left by the last load or
     * attach on the next start.
     */
    public void loadPage() {
        setupWebView();
        new LoadStrategySelector(activity).select().load(this.webView);
    }


}
