/*
 * main runs the single Robolectric test through JUnitCore, prints each failure's stack trace and
 * exits with 0 or 1. run turns the settings property into key/value pairs for TestSupport, turns
 * SIP support on, then follows activity starts from the launch intent. Each activity is built
 * through setup and idled for one simulated second. Finally run prints the last activity, the URL
 * last loaded in MainActivity's WebView and the latest toast.
 */
package com.dorviza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Robolectric's part of stubs/run (not a test): stores the settings given in the system property
 * "app.settings" (key=value lines), starts the manifest's launcher activity, follows the activities
 * it starts, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppRun.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> keyValues = new ArrayList<>();
        // Lines without '=' are dropped, and the limit of 2 keeps later '=' signs in the value:
        // "localURL=a=b" gives key "localURL" and value "a=b". An unset property yields one empty
        // string, which is dropped.
        for (String setting : System.getProperty("app.settings", "").split("\n")) {
            String[] pair = setting.split("=", 2);
            if (pair.length == 2) {
                keyValues.addAll(Arrays.asList(pair));
            }
        }
        // The pairs are flattened into alternating key and value, the form settings takes in the
        // other tests.
        TestSupport.settings(keyValues.toArray(new String[0]));
        TestSupport.deviceHasSip(true);

        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown = null;
        WebView page = null;
        // Ends when an activity starts nothing further; for example SplashActivity leads to
        // MainActivity, which leads to null.
        while (next != null) {
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            // One simulated second lets posted and briefly delayed work run before the next
            // started activity is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            if (shown instanceof MainActivity) {
                // Only recorded for MainActivity, so if the chain never reaches it the printed
                // page is null.
                page = shown.findViewById(R.id.webView);
            }
            next = shadowOf(shown).getNextStartedActivity();
        }
        System.out.println("activity: " + shown.getClass().getName());
        System.out.println("page: " + (page == null ? null : shadowOf(page).getLastLoadedUrl()));
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
}
