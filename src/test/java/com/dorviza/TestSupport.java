/*
 * Helpers shared by the Robolectric tests. They store settings as the settings screen does, start
 * SplashActivity and the MainActivity it opens, run the main looper, and read back what the app
 * loaded or started. The home server and the SIP peer process are started once per JVM and kept in
 * static fields, so their logs and state carry over from test to test. Most helpers run the main
 * looper after acting, because the app posts its work there. waitFor also sleeps in real time so
 * that background threads can finish.
 */
package com.dorviza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import com.dorviza.settings.HomeSettingActivity;
import com.dorviza.settings2.Preferences;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import homeserver.HomeServer;

/** Shared set-up: stored settings, activity starts, waiting, and the stand-in servers. */
public final class TestSupport {
    /**
     * The home server is started with ID and PASSWORD, so settings that use them log in.
     */
    public static final String ID = "u1";
    public static final String PASSWORD = "p1";
    /**
     * The SIP peer listens on this port and sipSettings points the app at it, with TCP on both
     * sides.
     */
    public static final int SIP_PORT = 5072;
    public static final String SIP_USER = "panel";
    public static final String SIP_PASSWORD = "sip-secret";

    /**
     * Both are set once and never reset, so the server and the peer outlive each test.
     */
    private static HomeServer homeServer;
    private static boolean sipPeer;

    private TestSupport() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores key/value pairs (Boolean for "true"/"false") as the settings screen would, then initialises Preferences. */
    public static void settings(String... keyValues) {
        // Values are added to what the default preferences already hold; nothing is removed.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context()).edit();
        // Arguments come in pairs, so an odd count throws ArrayIndexOutOfBoundsException at the
        // last key. A value of exactly "true" or "false" is always stored as a boolean, never as a
        // string.
        for (int i = 0; i < keyValues.length; i += 2) {
            String value = keyValues[i + 1];
            if (value.equals("true") || value.equals("false")) {
                editor.putBoolean(keyValues[i], Boolean.parseBoolean(value));
            } else {
                editor.putString(keyValues[i], value);
            }
        }
        // commit writes synchronously, so Preferences.initialize reads the values just stored.
        editor.commit();
        Preferences.INSTANCE.initialize(context());
    }

    /** Whether the device has a SIP stack (Robolectric's has none unless told). */
    public static void deviceHasSip(boolean sip) {
        // Both SIP features are set together, so the app sees either both or neither.
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_SIP, sip);
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_SIP_VOIP, sip);
    }

    public static void serverSettings(String password, String remote, String local) {
        settings("dorvizaID", ID, "password", password, "remoteURL", remote, "localURL", local);
    }

    public static void sipSettings(String password) {
        // The intercom user, host, port and TCP transport are fixed; only the password varies, so
        // a test can pass a wrong one.
        settings("sipUser", SIP_USER, "sipPassword", password, "sipIntercomUser", "door",
                "sipURL", "localhost", "sipPort", String.valueOf(SIP_PORT), "sipTcpUdp", "TCP");
    }

    /** Starts the launcher activity as the device does, then the MainActivity it opens. */
    public static MainActivity startApp() {
        // setup runs create, start and resume. MainActivity is then built from the intent
        // SplashActivity actually started; if SplashActivity started nothing, that intent is null.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return launch(MainActivity.class, shadowOf(splash).getNextStartedActivity());
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // The app posts start-up work to the main looper, and running it here means callers see a
        // finished start.
        idle();
        return activity;
    }

    /** Picks the entry with the given title from MainActivity's options menu. */
    public static void menu(MainActivity main, String title) {
        // The activity fills a fresh menu itself. Every item whose title matches is selected, and
        // an unknown title does nothing.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                main.onOptionsItemSelected(menu.getItem(i));
            }
        }
    }

    /** Starts the app and opens its settings screen from the menu. */
    public static HomeSettingActivity openSettings() {
        MainActivity main = startApp();
        // Takes what MainActivity started while launching off the queue, so the next call returns
        // the intent the menu item started.
        started(main);
        menu(main, "Ustawienia");
        return launch(HomeSettingActivity.class, started(main));
    }

    /** The view of the settings tab at the given position, after swiping to it. */
    public static View tab(HomeSettingActivity settings, int position) {
        ViewPager pager = settings.findViewById(R.id.viewpager);
        // idle lets the pager attach the page's fragment before its view is read. The adapter must
        // be a FragmentPagerItemAdapter or the cast fails.
        pager.setCurrentItem(position);
        idle();
        return ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(position).getView();
    }

    /**
     * Runs the main looper for the given time with System.exit refused, as SystemUtils.restartApp
     * ends the process; returns whether the app tried to exit.
     */
    public static boolean exitsWithin(Duration time) {
        // Every permission is allowed except exit, which throws. The SecurityException leaves
        // System.exit and the looper and lands in the catch below. On Java 18 and later this call
        // throws UnsupportedOperationException unless the JVM allows a security manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            shadowOf(Looper.getMainLooper()).idleFor(time);
            return false;
        } catch (SecurityException exit) {
            return true;
        } finally {
            // Removed in every case, so later code runs without it.
            System.setSecurityManager(null);
        }
    }

    /** The activity that the given one started last, or null. */
    public static Intent started(Activity from) {
        // getNextStartedActivity takes the intent off the queue, so each started intent is
        // returned only once.
        return shadowOf(from).getNextStartedActivity();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds or the time is up. */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // Timed by the wall clock, not the looper clock, because background threads need real
        // time. A condition that already holds returns true at once. For 100 ms, about five rounds
        // of idle plus a 20 ms sleep run before false.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            idle();
            Thread.sleep(20);
        }
        return true;
    }

    public static String loadedUrl(Activity activity) {
        WebView webView = activity.findViewById(R.id.webView);
        // Null when the WebView was never asked to load anything.
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** The home-server stand-in, started once for the test JVM with the door-log image given in TestSupport. */
    public static synchronized HomeServer homeServer() throws Exception {
        if (homeServer == null) {
            // The javax.net.ssl.trustStore property must be set; its folder serves as the
            // certificate folder, and the door-log folder is made inside it.
            File certs = new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile();
            File doorLog = new File(certs, "door-log");
            doorLog.mkdirs();
            // The path is relative to the working directory, so tests must run from the module
            // root. REPLACE_EXISTING keeps a later run from failing on the copy an earlier run
            // left.
            Files.copy(Paths.get("src/main/res/drawable/mail_512.png"), new File(doorLog, "2026-12-16 08-15.png").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            homeServer = HomeServer.start(ID, PASSWORD, doorLog, certs);
        }
        return homeServer;
    }

    /** Request lines the home server saw after the first {@code from} of them. */
    public static List<String> requestsSince(int from) throws Exception {
        List<String> all = homeServer().requests();
        // subList is a view of the log, and from must not exceed its size. With 3 requests seen
        // and 5 logged now, the last 2 are returned.
        return all.subList(from, all.size());
    }

    /** The sipp SIP peer (stubs/sip/peer) for SIP_USER and SIP_PASSWORD on TCP, started once. */
    public static synchronized void sipPeer() throws Exception {
        if (!sipPeer) {
            // Runs the script through bash with port, user, password and transport; inheritIO
            // sends its output along with the test output.
            Process peer = new ProcessBuilder("bash", "stubs/sip/peer", String.valueOf(SIP_PORT), SIP_USER, SIP_PASSWORD, "tcp")
                    .inheritIO().start();
            // The process is destroyed when the JVM exits, not after each test.
            Runtime.getRuntime().addShutdownHook(new Thread(peer::destroy));
            // There is no readiness check: half a second is allowed for the peer to start
            // listening.
            Thread.sleep(500);
            sipPeer = true;
        }
    }

    /** A WebView shadow whose page reports full progress, as a device's does once the page finished. */
    @Implements(WebView.class)
    public static class LoadedWebView extends ShadowWebView {
        @Implementation
        protected int getProgress() {
            // StartTest applies this through @Config, so any check of the page's progress sees it
            // as complete.
            return 100;
        }
    }
}
