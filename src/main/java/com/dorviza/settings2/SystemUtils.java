/*
 * Two process-level helpers: one checks whether this app's notification with id 201 is showing,
 * the other relaunches the app through SplashActivity.
 */
package com.dorviza.settings2;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.dorviza.SplashActivity;

public class SystemUtils {

    public static boolean isNotificationActive(Context context) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns only the notifications this app has posted.
        StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
        for (StatusBarNotification notification : activeNotifications) {
            if (notification.getId() == 201) {
                return true;
            }
        }

        return false;
    }

    public static void restartApp(Context context) {
        // FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 123456 before
        // this one is created.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 123456, new Intent(context, SplashActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // The system holds the alarm, so it fires about 100 ms after the process exits below; the
        // alarm has to be set before System.exit.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
        System.exit(0);
    }
}
