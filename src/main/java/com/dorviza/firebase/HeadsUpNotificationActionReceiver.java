/*
 * Although the class is named a receiver, it is an Activity: it starts SplashActivity and
 * finishes, so a notification tap follows the normal launch path.
 */
package com.dorviza.firebase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorviza.SplashActivity;

/**
 * Started by a tap on a push notification; opens the app as the launcher does.
 */
public class HeadsUpNotificationActionReceiver extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, SplashActivity.class));
        finish();
    }
}
