/*
 * Acts as a started service whose start intent action either turns it into a foreground service
 * with a low-importance notification or stops it and removes that notification. It restarts sticky
 * if killed. Bound clients receive a LocalBinder through which they can reach the service instance
 * directly.
 */
package com.dorviza.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dorviza.MainActivity;
import com.dorviza.R;
import com.dorviza.settings2.LogTag;

public class ForegroundService extends Service {

  /**
   * Used for both the notification channel and the builder so that they match.
   */
  private static final String NOTIFICATION_CHANNEL_ID = "com.dorviza";

  private final LocalBinder binder = new LocalBinder();

  /* Used to build and start foreground service. */
  private void startForegroundNotification() {
    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Notification channels exist only from Android O; earlier releases rely on the builder's
    // priority instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String channelName = "Acme App Service";
      int importance = NotificationManager.IMPORTANCE_MIN;
      NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);
      notificationChannel.setShowBadge(false);
      notificationManager.createNotificationChannel(notificationChannel);
    }
    Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
    notificationIntent.setAction(Intent.ACTION_MAIN);
    notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across starts and updates
    // its intent in place.
    final PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
        0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    final NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
        NOTIFICATION_CHANNEL_ID);

    final Notification notification = builder.setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle("Aplikacja Acme uruchomiona")
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setCategory(Notification.CATEGORY_SERVICE)
        .setOnlyAlertOnce(true)
        .setContentIntent(pendingIntent)
        .setChannelId(NOTIFICATION_CHANNEL_ID)
        .build();

    // A fixed id of 201 means repeated start actions replace the same notification rather than
    // adding new ones.
    startForeground(201, notification);
  }

  private void stopForegroundService() {
    Log.i(LogTag.APK_DORVIZA_TAG.name(), "Stop foreground service.");
    // Stop foreground service and remove the notification.
    stopForeground(true);
    // Stop the foreground service.
    stopSelf();
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Handle intent action messages.
    if (intent != null) {
      String action = intent.getAction();
      // Actions other than the two below fall through and do nothing.
      switch (action) {
        case "ACTION_START_FOREGROUND_SERVICE":
          startForegroundNotification();
          break;
        case "ACTION_STOP_FOREGROUND_SERVICE":
          stopForegroundService();
          break;
      }
    }
    // This tells the system to create the service again if it is killed.
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Return the communication channel to the service.
    return binder;
  }

  /**
   * Returned from onBind so that a client in the same process can call getService() and use the
   * service object.
   */
  public class LocalBinder extends Binder {
    public ForegroundService getService() {
      return ForegroundService.this;
    }
  }

  @Override
  public boolean onUnbind(Intent intent) {
    return super.onUnbind(intent);
  }
}
