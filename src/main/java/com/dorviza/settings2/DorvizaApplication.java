package com.dorviza.settings2;

import android.app.Application;

public class DorvizaApplication extends Application {

    /**
     * Static and not persisted, so it is false whenever the process starts.
     */
    private static boolean active = false;

    public static void deactivate() {
        active = false;
    }

    public static void activate() {
        active = true;
    }

    public static boolean isActive() {
        return active;
    }

}
