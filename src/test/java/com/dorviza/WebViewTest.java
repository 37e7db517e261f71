/*
 * Checks how MainActivity's WebView handles HTTP authentication, the back key and the on-screen
 * keyboard, all in demo mode. Auth requests go straight to a WebViewClient, and the Answer handler
 * records whether the client gave credentials or cancelled.
 */
package com.dorviza;

import static com.dorviza.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorviza.webview.client.AuthWebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 4 and 5: HTTP auth in the WebViews, the back key and the keyboard resize. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

    /** Records what a WebView's client answers to an HTTP auth request. */
    private static class Answer extends HttpAuthHandler {
        /**
         * Stays "none" when the client neither proceeds nor cancels, so silence can be told apart
         * from refusal.
         */
        String credentials = "none";

        @Override
        public void proceed(String user, String password) {
            credentials = user + ":" + password;
        }

        @Override
        public void cancel() {
            credentials = "cancelled";
        }
    }

    private static String answer(WebViewClient client, WebView view, String host) {
        Answer answer = new Answer();
        // The realm is fixed, so only the host decides the answer.
        client.onReceivedHttpAuthRequest(view, answer, host, "dorviza");
        return answer.credentials;
    }

    @Test
    public void storedCredentialsGoOnlyToTheConfiguredHosts() {
        settings("demoMode", "true");
        // demoMode stays stored because settings only adds values. The remote setting has a
        // scheme, an upper-case host, a port and a path, and the local one a port. Requests naming
        // just the bare lower-case host must still match them.
        serverSettings(PASSWORD, "https://Panel.example:8443/app", "192.168.1.5:81");
        MainActivity main = startApp();
        WebView page = main.findViewById(R.id.webView);
        String stored = ID + ":" + PASSWORD;

        // The client MainActivity installed and a new AuthWebViewClient must answer alike, so the
        // rule does not depend on the activity's instance.
        for (WebViewClient client : new WebViewClient[]{shadowOf(page).getWebViewClient(), new AuthWebViewClient()}) {
            assertEquals(stored, answer(client, page, "panel.example"));
            assertEquals(stored, answer(client, page, "192.168.1.5"));
            assertEquals("cancelled", answer(client, page, "other.example"));
            // A request with no host is refused too.
            assertEquals("cancelled", answer(client, page, null));
        }
    }

    @Test
    public void backKeyGoesBackInThePageOnly() {
        settings("demoMode", "true");
        MainActivity main = startApp();
        WebView page = main.findViewById(R.id.webView);

        shadowOf(page).setCanGoBack(true);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // A full back key press, down then up, while the page can go back calls goBack once.
        assertEquals(1, shadowOf(page).getGoBackInvocations());

        shadowOf(page).setCanGoBack(false);
        // With no page history, the back press neither goes back nor finishes the activity.
        main.onBackPressed();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertFalse(main.isFinishing());
    }

    @Test
    public void contentIsResizedToTheVisibleWindow() {
        settings("demoMode", "true");
        MainActivity main = startApp();

        View layout = ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        // Firing a global layout pass runs the activity's listener, which sets the root layout's
        // height to the height of the visible window frame.
        layout.getViewTreeObserver().dispatchOnGlobalLayout();
        Rect visible = new Rect();
        layout.getWindowVisibleDisplayFrame(visible);
        assertEquals(visible.height(), layout.getLayoutParams().height);
    }
}
