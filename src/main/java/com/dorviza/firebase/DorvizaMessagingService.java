/*
 * Handles Firebase data messages for intercom calls, alarms, mail, generic notices and settings
 * sync. onMessageReceived first wakes the device if the screen is off, then checks each data key
 * on its own, so one message carrying several keys triggers several actions. Intercom keys apply
 * only when SIP is configured: make_call opens the call activity through startCall, and the three
 * ending keys go through endCall, which clears the shared SipClient call flag and posts a notice.
 * onCreate initialises Preferences, which the message handling reads.
 */
package com.dorviza.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dorviza.R;
import com.dorviza.intercom.IntercomActivity;
import com.dorviza.settings2.DorvizaApplication;
import com.dorviza.settings2.LogTag;
import com.dorviza.settings2.Preferences;
import com.dorviza.settings2.SettingsChecker;
import com.dorviza.settings2.SystemUtils;
import com.dorviza.sip.SipClient;
import com.dorviza.toast.ToastManager;

public class DorvizaMessagingService extends FirebaseMessagingService {

    /**
     * Builds a high-priority, call-category notification whose tap intent and full-screen intent
     * are one PendingIntent. The id is both the PendingIntent request code and the notification
     * id, so notices with equal ids replace one another. FLAG_ONE_SHOT lets the PendingIntent fire
     * only once.
     */
    private void showNotification(int id, int smallIcon, int largeIconRes, String title, String message) {
        Intent intent = new Intent(getApplicationContext(), HeadsUpNotificationActionReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), id, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "DORVIZA_CHANNEL")
                .setSmallIcon(smallIcon)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), largeIconRes))
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_CALL)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setFullScreenIntent(pendingIntent, true)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().
                getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26; recreating the channel with the same id on every call
        // changes nothing, and below API 26 the builder's priority is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("DORVIZA_CHANNEL",
                    "VELTRA_CHANNEL",
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        notificationManager.notify(id, notificationBuilder.build());
    }

    /**
     * Shared ending path for the three intercom end keys. Clearing the call flag lets a later
     * make_call start a new call, and notification id 0 makes each end notice replace the previous
     * one.
     */
    private void endCall(int smallIcon, int largeIconRes, String title, String message) {
        Log.i(LogTag.APK_DORVIZA_SIP.name(), "End call request received");
        SipClient.INSTANCE.setCallActive(false);
        showNotification(0, smallIcon, largeIconRes, title, message);
        stopService(new Intent(this, IntercomActivity.class));
    }

    /**
     * Marks the call active before launching the activity, so a repeated make_call arriving
     * meanwhile is dropped by the check in onMessageReceived. NEW_TASK is needed to start an
     * activity from a service context, and CLEAR_TASK drops any earlier intercom task.
     */
    private void startCall() {
        Log.i(LogTag.APK_DORVIZA_SIP.name(), "Make call request received");
        SipClient.INSTANCE.init(this);
        SipClient.INSTANCE.setCallActive(true);
        Intent intent = new Intent(this, IntercomActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i(LogTag.APK_FIREBASE.name(),
                String.format("Message received %s, prio %s, orig prio %s", remoteMessage.getData().toString(), remoteMessage.getPriority(), remoteMessage.getOriginalPriority()));
        Log.i(LogTag.APK_FIREBASE.name(),
                String.format("title %s, orig body %s", remoteMessage.getData().get("title"), remoteMessage.getData().get("message")));

        // With the screen off, two wake locks are taken, each with a 10-second timeout: a full
        // lock that turns the screen on, and a partial lock that keeps the CPU running. Both
        // release themselves when the timeout expires.
        PowerManager powerManager = (PowerManager) getBaseContext().getSystemService(Context.POWER_SERVICE);
        if (!powerManager.isInteractive()) {
            PowerManager.WakeLock wakeLock = powerManager.
                    newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                            "MH24_SCREENLOCK11");
            wakeLock.acquire(10000);

            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "MH24_SCREENLOCK11");
            wakeLock.acquire(10000);
        }
        // Intercom keys are skipped entirely when SIP is not configured; the keys checked further
        // down are handled regardless.
        if (SettingsChecker.isSipConfigured()) {
            if (remoteMessage.getData().get("intercom") != null) {
                String intercomMessage = remoteMessage.getData().get("intercom");
                // make_call is ignored while a call is already active, so the same ring never
                // launches a second activity.
                if ("make_call".equals(intercomMessage)) {
                    if (!SipClient.INSTANCE.isCallActive()) {
                        startCall();
                    }
                }
                // call_started ends the local call only while SipClient reports the speaker off;
                // with the speaker on, the call continues.
                if ("call_started".equals(intercomMessage)) {
                    if (!SipClient.INSTANCE.isSpeakerOn()) {
                        endCall(R.drawable.dorviza_24,
                                R.drawable.dorviza_cancel_512,
                                "VELTRA - Wideopołączenie",
                                "Odebrane przez innego użytkownika");
                    }
                }
                if ("call_not_started_relay_open".equals(intercomMessage)) {
                    endCall(R.drawable.dorviza_24,
                            R.drawable.dorviza_cancel_512,
                            "VELTRA - Wideopołączenie",
                            "Furtka otwarta bez nawiązania połączenia");
                }

                if ("call_not_started".equals(intercomMessage)) {
                    endCall(R.drawable.dorviza_24,
                            R.drawable.dorviza_house_64,
                            "VELTRA - Wideopołączenie",
                            "Nieodebrane");
                }
            }
        }

        // Notification ids are fixed per kind (1 alarm, 3 mail, 4 generic), so a new alarm
        // replaces an older alarm but not a mail notice. The data value becomes the notification
        // text.
        if (remoteMessage.getData().get("alarm_triggered") != null) {
            showNotification(1, R.drawable.dorviza_24, R.drawable.alarm_512, "VELTRA - Alarm", remoteMessage.getData().get("alarm_triggered"));
        }

        if (remoteMessage.getData().get("mail_received") != null) {
            showNotification(3, R.drawable.dorviza_24, R.drawable.mail_512, "VELTRA - Poczta", remoteMessage.getData().get("mail_received"));
        }

        if (remoteMessage.getData().get("notification_trigger") != null) {
            Log.i(LogTag.APK_DORVIZA_SIP.name(), "Trying to show notification aaa");
            showNotification(4, R.drawable.dorviza_24, R.drawable.dorviza_24, "VELTRA", remoteMessage.getData().get("notification_trigger"));
        }

        if (remoteMessage.getData().get("PAGE_RELOAD") != null) {
            Preferences.INSTANCE.setClearCache(true);
            Log.i(LogTag.APK_FIREBASE.name(), "Received  synchronization request");
            if ((SystemUtils.isNotificationActive(getBaseContext()) || DorvizaApplication.isActive()) && !Preferences.INSTANCE.getLocalUrl().contains(":81")) {
                Log.i(LogTag.APK_FIREBASE.name(), "Application restart after synchronization request");
                ToastManager.INSTANCE.postToast(Preferences.INSTANCE.getContext(),
                        "Aktualizacja ustawień VELTRA, za chwile nastąpi restart...");
                // The 4-second delay on the main looper gives the toast time to show before the
                // restart.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SystemUtils.restartApp(getBaseContext());
                    }
                }, 4000);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialised here because onMessageReceived reads the local URL and the clear-cache flag
        // from Preferences.
        Preferences.INSTANCE.initialize(getBaseContext());
    }
}
