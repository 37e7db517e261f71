/*
 * Feeds RemoteMessage data pushes straight into one DorvizaMessagingService built in @Before.
 * Results are read from the NotificationManager shadow, the service's started activities, toasts
 * and logs. Each test starts with the app inactive and no call active, because both are
 * process-wide flags the service checks. Alarm, mail, generic and intercom messages post under
 * fixed ids, so notification and text look them up by id, and a later intercom push replaces the
 * earlier notification.
 */
package com.dorviza;

import static com.dorviza.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dorviza.firebase.DorvizaInstanceIDService;
import com.dorviza.firebase.DorvizaMessagingService;
import com.dorviza.firebase.HeadsUpNotificationActionReceiver;
import com.dorviza.intercom.IntercomActivity;
import com.dorviza.settings2.DorvizaApplication;
import com.dorviza.settings2.Preferences;
import com.dorviza.sip.SipClient;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Jobs 9, 10 and 17: push messages, a tap on their notification, the token service. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    private DorvizaMessagingService service;

    @Before
    public void service() {
        // Starts inactive, so a PAGE_RELOAD push restarts the app only after a test activates it.
        DorvizaApplication.deactivate();
        SipClient.INSTANCE.setCallActive(false);
        service = Robolectric.buildService(DorvizaMessagingService.class).create().get();
    }

    private void push(String key, String value) {
        // Only the data map matters here; the sender string is not asserted anywhere.
        service.onMessageReceived(new RemoteMessage.Builder("panel@fcm").addData(key, value).build());
    }

    private static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when no notification has that id, which intercomKeysNeedSipSettings relies
        // on.
        return shadowOf(manager).getNotification(id);
    }

    private static String text(int id) {
        // Title and text joined by ": ". The lookup runs twice, once for each part.
        return notification(id).extras.getString(Notification.EXTRA_TITLE) + ": "
                + notification(id).extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void alarmMailAndGenericKeysRaiseTheirOwnNotifications() {
        push("alarm_triggered", "Ruch w salonie");
        push("mail_received", "Nowy list");
        push("notification_trigger", "Pralka skończyła");

        // The alarm uses id 1, mail id 3 and the generic key id 4; the intercom messages use id 0.
        assertEquals("VELTRA - Alarm: Ruch w salonie", text(1));
        assertEquals("VELTRA - Poczta: Nowy list", text(3));
        assertEquals("VELTRA: Pralka skończyła", text(4));
    }

    @Test
    public void makeCallOpensTheCallScreenOnceAndEndKeysEndTheCall() {
        sipSettings(SIP_PASSWORD);
        push("intercom", "make_call");
        assertEquals(IntercomActivity.class.getName(), shadowOf(service).getNextStartedActivity().getComponent().getClassName());
        push("intercom", "make_call");
        // While the first call is active, a second make_call must start nothing.
        assertNull(shadowOf(service).getNextStartedActivity());

        push("intercom", "call_started");
        // call_started clears the call flag. Each later intercom key then overwrites the text of
        // notification 0.
        assertFalse(SipClient.INSTANCE.isCallActive());
        assertEquals("VELTRA - Wideopołączenie: Odebrane przez innego użytkownika", text(0));
        push("intercom", "call_not_started_relay_open");
        assertEquals("VELTRA - Wideopołączenie: Furtka otwarta bez nawiązania połączenia", text(0));
        push("intercom", "call_not_started");
        assertEquals("VELTRA - Wideopołączenie: Nieodebrane", text(0));
    }

    @Test
    public void intercomKeysNeedSipSettings() {
        // Only the SIP user is set, which is not a full SIP configuration, so both intercom keys
        // must do nothing.
        settings("sipUser", SIP_USER);
        push("intercom", "make_call");
        push("intercom", "call_not_started");

        assertNull(shadowOf(service).getNextStartedActivity());
        assertFalse(SipClient.INSTANCE.isCallActive());
        assertNull(notification(0));
    }

    @Test
    public void pageReloadClearsTheCacheAndRestartsOnlyAnActiveApp() {
        push("PAGE_RELOAD", "1");
        assertTrue(Preferences.INSTANCE.isClearCache());
        // While inactive, the push only sets the clear-cache flag and the process must not exit
        // within 5 s.
        assertFalse(exitsWithin(Duration.ofSeconds(5)));

        DorvizaApplication.activate();
        push("PAGE_RELOAD", "1");
        idle();
        assertEquals("Aktualizacja ustawień VELTRA, za chwile nastąpi restart...", ShadowToast.getTextOfLatestToast().toString());
        // Once active, the restart toast shows and the process must exit within 4 s.
        assertTrue(exitsWithin(Duration.ofSeconds(4)));
    }

    @Test
    public void tappingANotificationOpensTheApp() {
        push("alarm_triggered", "Ruch w salonie");
        // The notification's content intent must target the tap activity; the saved intent is then
        // launched directly.
        Intent tap = shadowOf(notification(1).contentIntent).getSavedIntent();
        assertEquals(HeadsUpNotificationActionReceiver.class.getName(), tap.getComponent().getClassName());

        HeadsUpNotificationActionReceiver receiver = launch(HeadsUpNotificationActionReceiver.class, tap);

        assertEquals(SplashActivity.class.getName(), started(receiver).getComponent().getClassName());
        assertTrue(receiver.isFinishing());
    }

    @Test
    public void tokenServiceLogsWhetherATokenIsPresent() {
        Robolectric.buildService(DorvizaInstanceIDService.class).create();

        // In the test environment no token exists, so the first log line under the tag
        // "APK_FIREBASE" must report it missing.
        assertEquals("DEV TOKEN missing", ShadowLog.getLogsForTag("APK_FIREBASE").get(0).msg);
    }
}
