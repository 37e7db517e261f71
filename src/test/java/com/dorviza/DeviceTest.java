/*
 * Checks the foreground-service setting and the boot broadcast under Robolectric. Settings and
 * startApp come from TestSupport, and started services and activities are read from the
 * application's shadow, each read consuming one recorded intent. Robolectric records a service
 * start without running the service, so the service test then drives ForegroundService by hand
 * through its start and stop actions.
 */
package com.dorviza;

import static com.dorviza.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorviza.service.ForegroundService;
import com.dorviza.settings2.Preferences;
import com.dorviza.settings2.SystemUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Jobs 15 and 16: the foreground service and the start at boot. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    @Test
    public void serviceSettingStartsThePersistentNotification() {
        settings("demoMode", "true", "startForegroundService", "true");
        startApp();
        // The intent MainActivity.onCreate sent with the start action; reading it here removes it
        // from the shadow's queue.
        Intent start = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), start.getComponent().getClassName());
        assertTrue(Preferences.INSTANCE.isReady());

        // Arguments are flags 0 and start id 1; the stop below reuses the same controller with
        // start id 2.
        ServiceController<ForegroundService> service = Robolectric.buildService(ForegroundService.class, start).create().startCommand(0, 1);
        // The service must post its foreground notification under id 201, and SystemUtils must
        // then report it as active.
        assertEquals(201, shadowOf(service.get()).getLastForegroundNotificationId());
        assertTrue(SystemUtils.isNotificationActive(context()));

        // The stop action must make the service stop itself and remove the notification.
        service.withIntent(new Intent("ACTION_STOP_FOREGROUND_SERVICE")).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(SystemUtils.isNotificationActive(context()));
    }

    @Test
    public void withoutTheSettingNoServiceStarts() {
        settings("demoMode", "true");
        startApp();

        assertNull(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService());
        // Without the setting the ready flag is still written, as false.
        assertFalse(Preferences.INSTANCE.isReady());
    }

    @Test
    public void bootStartsThePanelOnlyWhenItsLocalUrlUsesPort81() {
        // Without ":81" the boot broadcast starts nothing. With it, MainActivity starts with
        // FLAG_ACTIVITY_NEW_TASK, which Android requires when the start comes from a non-activity
        // context.
        settings("localURL", "192.168.1.2");
        context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Lets the receiver run on the main looper before the started activities are read.
        idle();
        assertNull(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity());

        settings("localURL", "192.168.1.2:81");
        context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent start = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
