/*
 * Checks what MainActivity does at start-up. Each test stores settings and starts SplashActivity
 * and then MainActivity through TestSupport. It then reads the result from the WebView shadow,
 * toasts, the started-activity queue and WebViewManager's load state. The home server and its
 * request log last for the whole JVM, so tests that count requests first note how many were
 * already logged. The class-level LoadedWebView shadow makes every WebView report full progress. A
 * page counts as loaded only when a test calls pageLoaded, which sends the client callbacks a
 * device's WebView would send.
 */
package com.dorviza;

import static com.dorviza.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.dorviza.settings.HomeSettingActivity;
import com.dorviza.settings2.Preferences;
import com.dorviza.webview.WebViewManager;
import com.dorviza.webview.strategy.LoadState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Jobs 1 to 3: discovery, page load and reveal, load failures, clear-cache and demo loads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.LoadedWebView.class)
public class StartTest {

    /**
     * Makes sure the home server is running before any test starts the app; only the first call
     * starts it.
     */
    @Before
    public void server() throws Exception {
        homeServer();
    }

    @Test
    public void discoversServerOverHttpsLoadsPageAndRevealsItWhenFinished() throws Exception {
        // All tests share the request log, so only requests after this count belong to this start.
        int seen = homeServer().requests().size();
        serverSettings(PASSWORD, "localhost", "localhost");
        MainActivity main = startApp();

        // Both settings name the same host, so the HTTPS remote address is loaded, and the server
        // logged a successful GET /auth.
        assertEquals("https://localhost", loadedUrl(main));
        assertTrue(requestsSince(seen).contains("GET /auth 200"));
        assertEquals("Łączę z localhost", ShadowToast.getTextOfLatestToast().toString());
        WebView webView = main.findViewById(R.id.webView);
        // Until the page reports that it has finished, the WebView stays hidden and the progress
        // bar shows.
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.progressBar).getVisibility());

        pageLoaded(webView);
        assertEquals(LoadState.FINISHED, WebViewManager.INSTANCE.getLoadState());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.imageView).getVisibility());
    }

    /** The WebView reports the page, as a device's WebView does once it has loaded it. */
    private static void pageLoaded(WebView webView) {
        // Robolectric's WebView only records loadUrl, so the started and finished callbacks are
        // sent here by hand, in that order, for the URL the app last loaded.
        String url = shadowOf(webView).getLastLoadedUrl();
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }

    @Test
    public void waitForSynchronizationRevealsThePageFourSecondsLater() throws Exception {
        serverSettings(PASSWORD, "localhost", "localhost");
        settings("waitForSocketSynchronization", "true");
        MainActivity main = startApp();
        WebView webView = main.findViewById(R.id.webView);

        pageLoaded(webView);
        // Running the tasks that are due is not enough: the reveal is posted with a delay, and the
        // page shows only once the looper clock moves four seconds on.
        idle();
        assertEquals(View.GONE, webView.getVisibility());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void fallsBackToHttpOnTheLocalUrlWhenHttpsFails() throws Exception {
        serverSettings(PASSWORD, "127.0.0.2", "localhost:8080");
        MainActivity main = startApp();

        // The remote host does not answer, so the local one is used over plain HTTP; the state
        // stays READY because no page callbacks were sent.
        assertEquals("http://localhost:8080", loadedUrl(main));
        assertEquals(LoadState.READY, WebViewManager.INSTANCE.getLoadState());
    }

    @Test
    public void wrongPasswordOpensSettingsWithLoginError() throws Exception {
        serverSettings("wrong", "localhost", "localhost");
        MainActivity main = startApp();

        // A rejected password stops the start: no URL is loaded and the settings screen opens
        // instead.
        assertEquals(LoadState.AUTH_ERROR, WebViewManager.INSTANCE.getLoadState());
        assertEquals(HomeSettingActivity.class.getName(), started(main).getComponent().getClassName());
        assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith("Błąd logowania"));
        assertNull(loadedUrl(main));
    }

    @Test
    public void unreachableServerOpensSettings() throws Exception {
        // Neither address answers, which gives URL_ERROR rather than AUTH_ERROR.
        serverSettings(PASSWORD, "127.0.0.2", "127.0.0.2");
        MainActivity main = startApp();

        assertEquals(LoadState.URL_ERROR, WebViewManager.INSTANCE.getLoadState());
        assertEquals(HomeSettingActivity.class.getName(), started(main).getComponent().getClassName());
        assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith("Veltra Home Server nie odpowiada"));
    }

    @Test
    public void missingSettingsOpenSettingsWithoutProbing() throws Exception {
        int seen = homeServer().requests().size();
        // Only the ID is stored, with no password or URLs, so the app must not contact the server
        // at all.
        settings("dorvizaID", ID);
        MainActivity main = startApp();

        assertEquals(HomeSettingActivity.class.getName(), started(main).getComponent().getClassName());
        assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith("Niepoprawna konfiugracja"));
        assertTrue(requestsSince(seen).isEmpty());
    }

    @Test
    public void clearCacheFlagClearsTheCacheOnceAndLoadsThePage() throws Exception {
        serverSettings(PASSWORD, "localhost", "localhost");
        settings("clearCache", "true");
        // Read before the start, because clearing the cache adds 15000 ms to this value.
        long loadingTime = Preferences.INSTANCE.getUrlLoadingTime();
        MainActivity main = startApp();

        WebView webView = main.findViewById(R.id.webView);
        // The cache is cleared along with disk files, and the flag is reset so this happens only
        // once; the page still loads.
        assertTrue(shadowOf(webView).didClearCacheIncludeDiskFiles());
        assertEquals("https://localhost", loadedUrl(main));
        assertFalse(Preferences.INSTANCE.isClearCache());
        assertEquals(loadingTime + 15000L, Preferences.INSTANCE.getUrlLoadingTime());
        assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith("Pamiec podręczna została wyczyszczona."));
    }

    @Test
    public void demoModeLoadsTheShowcaseWithoutTheServer() throws Exception {
        int seen = homeServer().requests().size();
        // Demo mode uses neither the server nor the cache flag: the flag stays set and no request
        // is made.
        settings("demoMode", "true", "clearCache", "true");
        MainActivity main = startApp();

        assertEquals("http://showcase.example", loadedUrl(main));
        assertTrue(Preferences.INSTANCE.isClearCache());
        assertTrue(requestsSince(seen).isEmpty());
    }
}
