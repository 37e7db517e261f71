/*
 * Application subclass that initializes the default Firebase app when the process starts and keeps
 * a static active flag.
 */
package com.dorviza.settings2;

import android.app.Application;

import com.google.firebase.FirebaseApp;

public class DorvizaApplication extends Application {

    /**
     * Not persisted; every new process starts with false.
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

    @Override
    public void onCreate() {
        super.onCreate();
        // FirebaseMessaging.getInstance and FirebaseInstanceId.getInstance need a default app.
        FirebaseApp.initializeApp(this);
    }

}
