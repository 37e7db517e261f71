/*
 * On a received broadcast, loads preferences and opens the main screen only when the stored local
 * URL contains ":81".
 */
package com.dorviza.boot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorviza.MainActivity;
import com.dorviza.settings2.Preferences;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The boot broadcast may have started this process: nothing has initialised Preferences.
        Preferences.INSTANCE.initialize(context);
        String localUrl = Preferences.INSTANCE.getLocalUrl();

        if (localUrl.contains(":81")) {
            Intent startIntent = new Intent(context, MainActivity.class);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startIntent);
        }
    }
}
