/*
 * WebView callbacks that drive the shared load state in WebViewManager and swap the splash image
 * for the page. onPageStarted sets STARTED and starts a ProgressThread. When progress reaches 100,
 * onPageFinished sets FINISHED, reveals the WebView either at once or after 4000 ms, and cancels
 * toasts. HTTP auth challenges get the stored ID and password only when the host matches the
 * stored local or remote URL.
 */
package com.dorviza.webview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorviza.R;
import com.dorviza.settings2.HostUtils;
import com.dorviza.settings2.LogTag;
import com.dorviza.settings2.Preferences;
import com.dorviza.toast.ToastManager;
import com.dorviza.webview.strategy.LoadState;
import com.dorviza.webview.strategy.LoadStateUtils;

public class DorvizaWebViewClient extends WebViewClient {

    private final Activity activity;
    private final WebView webView;
    private ProgressThread progressThread;

    public DorvizaWebViewClient(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }


    /**
     * Interrupting the thread ends the bar updates. progressThread is null if onPageStarted never
     * accepted a start.
     */
    private void showWebView() {
        Log.i(LogTag.APK_DORVIZA_TAG.name(), "AppWebView. hide ");
        this.activity.findViewById(R.id.webView).setVisibility(View.VISIBLE);
        this.activity.findViewById(R.id.imageView).setVisibility(View.GONE);
        if (this.progressThread != null) {
            this.progressThread.stopProgress();
        }
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {

        super.onPageFinished(view, url);
        // onPageFinished can fire more than once per load; the progress check and the FINISHED
        // guard limit the reveal to one pass.
        if (this.webView.getProgress() == 100) {
            Log.i(LogTag.APK_DORVIZA_TAG.name(), "AppWebView.onPageFinished ");
            if (WebViewManager.INSTANCE.getLoadState() != LoadState.FINISHED) {
                Log.i(LogTag.APK_DORVIZA_TAG.name(), "AppWebView.onPageFinished updated");
                WebViewManager.INSTANCE.setLoadState(LoadState.FINISHED);

                if (Preferences.INSTANCE.isWaitForSocketSynchronization()) {
                    // With this setting on, the page stays hidden behind the image for 4000 ms
                    // after loading, while the toast cancel below still runs at once.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            Log.i(LogTag.APK_DORVIZA_TAG.name(), "Run with wait for synchronization");
                            showWebView();
                        }
                    }, 4000);
                } else {
                    Log.i(LogTag.APK_DORVIZA_TAG.name(), "Run with NO wait for synchronization");
                    showWebView();
                }

                ToastManager.INSTANCE.cancel();
            }
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
        Log.i(LogTag.APK_DORVIZA_TAG.name(), "AppWebView.onReceivedHttpAuthRequest");
        // Any other host gets the default handling, which cancels the request, so the stored
        // credentials are sent only to the configured hosts.
        if (isConfiguredHost(host)) {
            handler.proceed(Preferences.INSTANCE.getDorvizaId(), Preferences.INSTANCE.getPassword());
        } else {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    private static boolean isConfiguredHost(String host) {
        if (host == null || host.isEmpty()) {
            return false;
        }
        String requested = HostUtils.removePort(host);
        return requested.equalsIgnoreCase(hostOf(Preferences.INSTANCE.getLocalUrl()))
                || requested.equalsIgnoreCase(hostOf(Preferences.INSTANCE.getRemoteUrl()));
    }

    /**
     * Reduces a stored URL to its bare host. It trims the URL, drops everything through ://, cuts
     * at the first slash, keeps what follows the last @, and removes the port. A null URL gives an
     * empty string.
     */
    private static String hostOf(String url) {
        if (url == null) {
            return "";
        }
        String s = url.trim();
        int scheme = s.indexOf("://");
        if (scheme >= 0) {
            s = s.substring(scheme + 3);
        }
        int slash = s.indexOf('/');
        if (slash >= 0) {
            s = s.substring(0, slash);
        }
        int at = s.lastIndexOf('@');
        if (at >= 0) {
            s = s.substring(at + 1);
        }
        return HostUtils.removePort(s);
    }

    @Override
    public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {

        super.onPageStarted(view, url, favicon);
        // Skipped while already STARTED, so repeated start callbacks don't launch extra progress
        // threads. Also skipped in an error state, so the error isn't overwritten.
        if (WebViewManager.INSTANCE.getLoadState() != LoadState.STARTED
                && !LoadStateUtils.isError(WebViewManager.INSTANCE.getLoadState())) {
            WebViewManager.INSTANCE.setLoadState(LoadState.STARTED);
            this.progressThread = new ProgressThread(this.activity);
        }
    }

    @Override
    public void onReceivedHttpError(final WebView view, final WebResourceRequest request, final WebResourceResponse errorResponse) {
        // Only logged; HTTP errors leave the load state untouched.
        Log.i(LogTag.APK_DORVIZA_TAG.name(), String.format("AppWebView.onReceivedHttpError %s", errorResponse.getReasonPhrase()));
    }

}
