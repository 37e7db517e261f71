/*
 * Builds the web panel screen. onCreate reads preferences first because the window flags and the
 * service decision depend on them. It then inflates the layout, points ToastManager and
 * HomeSettingLauncher at this activity, starts ForegroundService if that is switched on, and only
 * then attaches and loads the page through WebViewManager. The options menu leads to settings, the
 * snapshot history screen or a gate command. onResume and onPause mark the app active or inactive
 * in DorvizaApplication.
 */
package com.dorviza;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.dorviza.gate.GateSetter;
import com.dorviza.intercom.IntercomSnapshotActivity;
import com.dorviza.service.ForegroundService;
import com.dorviza.settings.HomeSettingLauncher;
import com.dorviza.settings2.DorvizaApplication;
import com.dorviza.settings2.Preferences;
import com.dorviza.toast.ToastManager;
import com.dorviza.webview.SoftKeyboardResizer;
import com.dorviza.webview.WebViewManager;

/**
 * Shows the home server's web panel and joins the singletons that need the activity.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Item ids matched in onOptionsItemSelected, so they must stay distinct; tests find the
     * entries by title, not by these ids.
     */
    private static final int MENU_SETTINGS = 1;
    private static final int MENU_HISTORY = 2;
    private static final int MENU_GATE = 3;
    private static final int MENU_WICKET = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede every other Preferences read here, and both window flags are added before
        // setContentView inflates the layout.
        Preferences.INSTANCE.initialize(this);
        if (Preferences.INSTANCE.isFullScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (Preferences.INSTANCE.isKeepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        setContentView(R.layout.activity_main);
        ToastManager.INSTANCE.setActivity(this);
        HomeSettingLauncher.INSTANCE.setActivity(this);
        SoftKeyboardResizer.install(this);

        // HomeAppSettingPresenter compares its checkbox with isReady to see whether a restart is due.
        boolean startService = Preferences.INSTANCE.isStartForegroundService();
        // On newer Android versions a service started this way must call startForeground soon
        // after; DeviceTest expects that notification under id 201.
        if (startService) {
            Intent intent = new Intent(this, ForegroundService.class);
            intent.setAction("ACTION_START_FOREGROUND_SERVICE");
            ContextCompat.startForegroundService(this, intent);
        }
        // Written on every launch, so a false value replaces a true one left over from an earlier
        // run.
        Preferences.INSTANCE.setReady(startService);

        // Runs after setContentView and before loadPage, so every creation of this activity loads
        // the page again.
        WebViewManager.INSTANCE.attach(this);
        WebViewManager.INSTANCE.loadPage();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, "Ustawienia");
        menu.add(Menu.NONE, MENU_HISTORY, Menu.NONE, "Historia");
        menu.add(Menu.NONE, MENU_GATE, Menu.NONE, "Brama");
        menu.add(Menu.NONE, MENU_WICKET, Menu.NONE, "Furtka");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_SETTINGS:
                HomeSettingLauncher.INSTANCE.openHomeSettings();
                return true;
            case MENU_HISTORY:
                startActivity(new Intent(this, IntercomSnapshotActivity.class));
                return true;
            case MENU_GATE:
                // A new GateSetter for each tap; DoorLogAndGateTest expects exactly one GET with
                // status 200 per tap.
                new GateSetter().setGate("brama");
                return true;
            case MENU_WICKET:
                new GateSetter().setGate("furtka");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set only between resume and pause; MessagingTest shows that a PAGE_RELOAD
        // push restarts the app only while it is set.
        DorvizaApplication.activate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        DorvizaApplication.deactivate();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so this method never triggers the default finish on
        // back.
        WebViewManager.INSTANCE.goBack();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with attach in onCreate, so a recreated activity attaches afresh.
        WebViewManager.INSTANCE.release();
    }
}
