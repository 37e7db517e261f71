/*
 * Moves the home app options between five checkboxes and Preferences. The constructor keeps the
 * root view and calls loadSettings, so the boxes show stored values as soon as the presenter
 * exists, and save writes every box back. When the foreground service box disagrees with
 * Preferences.isReady(), save shows a toast and restarts the app four seconds later.
 */
package com.dorviza.settings.presenters;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;

import com.dorviza.R;
import com.dorviza.settings2.LogTag;
import com.dorviza.settings2.Preferences;
import com.dorviza.settings2.SystemUtils;
import com.dorviza.toast.ToastManager;

public class HomeAppSettingPresenter {
    private final View view;

    public HomeAppSettingPresenter(View view) {
        this.view = view;
        loadSettings();
    }

    /**
     * Returns true when exactly one of isReady() and the box's checked state holds, for example
     * not ready and checked, or ready and unchecked. Returns false when both agree.
     */
    private boolean differsFrom(CheckBox startForegroundService) {
        return (!Preferences.INSTANCE.isReady() && startForegroundService.isChecked()) || (Preferences.INSTANCE.isReady() && !startForegroundService.isChecked());
    }

    public void save() {
        CheckBox clearCacheCheckBox = view.findViewById(R.id.clearCacheCheckBox);
        Preferences.INSTANCE.setClearCache(clearCacheCheckBox.isChecked());
        // One checkbox drives both cache flags, while loadSettings reads only isClearCache back
        // into it.
        Preferences.INSTANCE.setClearIntercomCache(clearCacheCheckBox.isChecked());

        CheckBox startForegroundService = view.findViewById(R.id.startForegroundService);
        Preferences.INSTANCE.setStartForegroundService(startForegroundService.isChecked());

        CheckBox keepScreenOn = view.findViewById(R.id.keepScreenOn);
        Preferences.INSTANCE.setKeepScreenOn(keepScreenOn.isChecked());

        CheckBox fullScreenOn = view.findViewById(R.id.fullScreenOn);
        Preferences.INSTANCE.setFullScreenOn(fullScreenOn.isChecked());

        CheckBox waitForSynchronization = view.findViewById(R.id.waitForSynchronization);
        Preferences.INSTANCE.setWaitForSocketSynchronization(waitForSynchronization.isChecked());

        // The check runs after all values are written, so they are stored even when a restart
        // follows.
        if(differsFrom(startForegroundService)) {
            ToastManager.INSTANCE.postToast(Preferences.INSTANCE.getContext(), "Za chwile nastąpi restart...");
            // The 4000 ms delay on the main looper gives the toast time to appear before
            // SystemUtils restarts the app.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    SystemUtils.restartApp(Preferences.INSTANCE.getContext());
                }
            }, 4000);
        }
    }

    public void loadSettings() {
        CheckBox clearCacheCheckBox = view.findViewById(R.id.clearCacheCheckBox);
        clearCacheCheckBox.setChecked(Preferences.INSTANCE.isClearCache());

        CheckBox waitForSynchronization = view.findViewById(R.id.waitForSynchronization);
        waitForSynchronization.setChecked(Preferences.INSTANCE.isWaitForSocketSynchronization());

        CheckBox keepScreenOn = view.findViewById(R.id.keepScreenOn);
        keepScreenOn.setChecked(Preferences.INSTANCE.isKeepScreenOn());

        CheckBox fullscreenOn = view.findViewById(R.id.fullScreenOn);
        fullscreenOn.setChecked(Preferences.INSTANCE.isFullScreenOn());

        CheckBox startForegroundService = view.findViewById(R.id.startForegroundService);
        startForegroundService.setChecked(Preferences.INSTANCE.isStartForegroundService());

        // Only three of the five values are logged: clear cache, start foreground service and wait
        // for synchronization.
        Log.i(LogTag.HOME_APP_TAB.name(), String.format("Set called, cc: %s, sfs %s, wfs %s", Preferences.INSTANCE.isClearCache(), Preferences.INSTANCE.isStartForegroundService(), Preferences.INSTANCE.isWaitForSocketSynchronization()));
    }
}
