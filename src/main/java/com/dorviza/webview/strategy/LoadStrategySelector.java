/*
 * Picks the load strategy from preferences, with demo mode taking precedence. Demo mode gives the
 * demo strategy; otherwise a pending clear-cache flag gives the cache-clearing one; otherwise a
 * plain URL load.
 */
package com.dorviza.webview.strategy;

import android.app.Activity;

import com.dorviza.settings2.Preferences;

public class LoadStrategySelector {

    private final Activity activity;

    public LoadStrategySelector(Activity activity) {
        this.activity = activity;
    }

    public LoadStrategy select() {
        if(Preferences.INSTANCE.isDemoMode()) {
            return new DemoLoadStrategy(activity);
        } else if(Preferences.INSTANCE.isClearCache()) {
            return new ClearCacheLoadStrategy(activity);
        } else {
            return new LoadUrlStrategy(activity);
        }
    }
}
