/*
 * Opens HomeSettingActivity through TestSupport's openSettings and works each tab's views by id,
 * with a home server running and server settings stored in @Before. Tab 0 holds the server fields,
 * tab 1 the app checkboxes, and tab 2 the SIP fields and spinners. Each save is checked against
 * Preferences and the latest toast. For a restart the test also checks the process-exit timing
 * from exitsWithin and the alarm scheduled with AlarmManager.
 */
package com.dorviza;

import static com.dorviza.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.dorviza.settings.HomeSettingActivity;
import com.dorviza.settings2.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Jobs 6 to 8: the settings screen's three tabs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void server() throws Exception {
        homeServer();
        serverSettings(PASSWORD, "localhost", "localhost");
    }

    /**
     * Both helpers cast to EditText, so they fit only text-field ids.
     */
    private static String text(View tab, int id) {
        return ((EditText) tab.findViewById(id)).getText().toString();
    }

    private static void type(View tab, int id, String text) {
        ((EditText) tab.findViewById(id)).setText(text);
    }

    @Test
    public void serverTabSavesTrimmedValuesAndReloadsThePage() {
        HomeSettingActivity settings = openSettings();
        View tab = tab(settings, 0);
        assertEquals(ID, text(tab, R.id.dorvizaID));
        assertEquals("localhost", text(tab, R.id.dorvizaRemoteURL));

        // Every value is padded with spaces; save must store them trimmed.
        type(tab, R.id.dorvizaID, " " + ID + " ");
        type(tab, R.id.dorvizaPassword, " " + PASSWORD + " ");
        type(tab, R.id.dorvizaRemoteURL, " 127.0.0.2 ");
        type(tab, R.id.dorvizaLocalURL, " localhost:8080 ");
        tab.findViewById(R.id.save_setting_button).performClick();
        idle();

        assertEquals(ID, Preferences.INSTANCE.getDorvizaId());
        assertEquals(PASSWORD, Preferences.INSTANCE.getPassword());
        assertEquals("127.0.0.2", Preferences.INSTANCE.getRemoteUrl());
        assertEquals("localhost:8080", Preferences.INSTANCE.getLocalUrl());
        // Saving must close the screen and toast the local URL it connects to, port included.
        assertTrue(settings.isFinishing());
        assertEquals("Łączę z localhost:8080", ShadowToast.getTextOfLatestToast().toString());
    }

    @Test
    public void serverTabCancelKeepsTheStoredValues() {
        HomeSettingActivity settings = openSettings();
        View tab = tab(settings, 0);

        type(tab, R.id.dorvizaID, "u2");
        // Cancel must discard the typed "u2" and close the screen.
        tab.findViewById(R.id.cancel_setting_button).performClick();

        assertEquals(ID, Preferences.INSTANCE.getDorvizaId());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void appTabSavesCheckboxesAndRestartsFourSecondsAfterTheServiceSettingChanges() {
        View tab = tab(openSettings(), 1);
        // All four boxes are ticked, the service box included; changing that box is what causes
        // the restart.
        for (int id : new int[]{R.id.keepScreenOn, R.id.fullScreenOn, R.id.waitForSynchronization, R.id.startForegroundService}) {
            ((CheckBox) tab.findViewById(id)).setChecked(true);
        }
        tab.findViewById(R.id.save_setting_button).performClick();
        idle();

        assertTrue(Preferences.INSTANCE.isKeepScreenOn() && Preferences.INSTANCE.isFullScreenOn()
                && Preferences.INSTANCE.isWaitForSocketSynchronization() && Preferences.INSTANCE.isStartForegroundService());
        // The two clear-cache flags are left unticked, so save must store them as false.
        assertFalse(Preferences.INSTANCE.isClearCache() || Preferences.INSTANCE.isClearIntercomCache());
        assertEquals("Za chwile nastąpi restart...", ShadowToast.getTextOfLatestToast().toString());
        // No exit by 3900 ms but one within the next 200 ms, which places the restart about 4 s
        // after save.
        assertFalse(exitsWithin(Duration.ofMillis(3900)));
        assertTrue(exitsWithin(Duration.ofMillis(200)));
        AlarmManager alarms = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        // The restart alarm's PendingIntent must open SplashActivity, the launcher path again.
        assertEquals(SplashActivity.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void appTabWithoutServiceChangeDoesNotRestart() {
        View tab = tab(openSettings(), 1);
        ((CheckBox) tab.findViewById(R.id.clearCacheCheckBox)).setChecked(true);
        tab.findViewById(R.id.save_setting_button).performClick();
        idle();

        // The reload after saving consumes the clear-cache flag; the intercom's waits for the next call.
        assertTrue(Preferences.INSTANCE.isClearIntercomCache());
        // Only the toast's start is checked.
        assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith("Pamiec podręczna została wyczyszczona."));
        assertFalse(exitsWithin(Duration.ofSeconds(5)));
    }

    @Test
    public void intercomTabMapsFieldsAndSpinnersAndShowsThePassword() {
        // The stored SIP user is padded with spaces, the transport is "UDP", the intercom port "0"
        // and the ringtone "alarm".
        settings("sipUser", " panel ", "sipPassword", "secret", "sipTcpUdp", "UDP", "intercomPort", "0", "ringtoneType", "alarm");
        View tab = tab(openSettings(), 2);
        Spinner transport = tab.findViewById(R.id.spinner);
        Spinner ringtone = tab.findViewById(R.id.ringtoneType);
        // The tab must show the stored user trimmed.
        assertEquals("panel", text(tab, R.id.sipUser));
        // No SIP port is set in this test, yet the field must show "5065".
        assertEquals("5065", text(tab, R.id.sipPort));
        assertEquals("UDP", transport.getSelectedItem());
        assertEquals("0", ((Spinner) tab.findViewById(R.id.intercomPortSpinner)).getSelectedItem());
        assertEquals("alarm", ringtone.getSelectedItem());

        EditText password = tab.findViewById(R.id.sipPassword);
        tab.findViewById(R.id.showPasswordCheckbox).performClick();
        // Each click on the checkbox toggles the field between visible text and masked password.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        tab.findViewById(R.id.showPasswordCheckbox).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());

        // Position 0 must save "TCP" and ringtone position 2 "powiadomienie". The asserts follow
        // the click without idling, so save stores these values at once.
        transport.setSelection(0);
        ringtone.setSelection(2);
        type(tab, R.id.sipURL, "sip.example");
        tab.findViewById(R.id.save_setting_button).performClick();
        assertEquals("TCP", Preferences.INSTANCE.getSipTcpUdp());
        assertEquals("powiadomienie", Preferences.INSTANCE.getRingtoneType());
        assertEquals("sip.example", Preferences.INSTANCE.getSipUrl());
    }
}
