/*
 * Runs the intercom paths against a local home server and SIP peer from TestSupport. @Before
 * resets SipClient's shared call flag and registers the default ringtone with ShadowMediaPlayer.
 * refreshIntercomTab fills the settings screen's third tab and presses refresh. ring delivers a
 * make_call push to DorvizaMessagingService and builds the call screen from the intent it starts.
 * SIP work finishes on background threads, so the results are polled with waitFor under time
 * limits. The server-call tests compare only requests made after a count taken before the ring.
 */
package com.dorviza;

import static com.dorviza.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorviza.firebase.DorvizaMessagingService;
import com.dorviza.intercom.IntercomActivity;
import com.dorviza.sip.SipClient;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

/** Jobs 8 (refresh), 11 and 12: SIP registration from the intercom tab, the call screen and its server calls. */
@RunWith(RobolectricTestRunner.class)
public class IntercomTest {

    @Before
    public void peers() throws Exception {
        homeServer();
        sipPeer();
        deviceHasSip(true);
        serverSettings(PASSWORD, "localhost", "localhost");
        // SipClient is a process-wide singleton. MessagingTest shows that a make_call push starts
        // nothing while a call is active, so a flag left set by one test would block the next
        // ring.
        SipClient.INSTANCE.setCallActive(false);
        // The device's default ringtone.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Fills the intercom tab as a user does and presses its refresh button; returns the status view. */
    private static TextView refreshIntercomTab(String sipPassword) {
        // Tab 2 holds the SIP fields; SettingsTest uses tab 0 for the server and tab 1 for app
        // options.
        View view = tab(openSettings(), 2);
        ((EditText) view.findViewById(R.id.sipUser)).setText(SIP_USER);
        ((EditText) view.findViewById(R.id.sipPassword)).setText(sipPassword);
        ((EditText) view.findViewById(R.id.sipIntercomUser)).setText("door");
        ((EditText) view.findViewById(R.id.sipURL)).setText("localhost");
        ((EditText) view.findViewById(R.id.sipPort)).setText(String.valueOf(SIP_PORT));
        view.findViewById(R.id.intercom_refresh).performClick();
        // The toast appears at once on click, while the registration outcome reaches the status
        // view later, which is why callers wait on it.
        assertEquals("Połączenie zostało zaktualizowane", ShadowToast.getTextOfLatestToast().toString());
        return view.findViewById(R.id.intercom_connection_status);
    }

    @Test
    public void refreshRegistersWithTheSipServer() throws Exception {
        TextView status = refreshIntercomTab(SIP_PASSWORD);

        // The status text and SipClient's registered flag must both change within 5 s.
        assertTrue(waitFor(() -> status.getText().toString().equals("Rejestracja udana"), 5000));
        assertTrue(SipClient.INSTANCE.isRegistered());
    }

    @Test
    public void wrongSipPasswordFailsAfterRetries() throws Exception {
        TextView status = refreshIntercomTab("wrong");

        // The longer 15 s limit leaves room for the registration retries before the failure text
        // appears.
        assertTrue(waitFor(() -> status.getText().toString().equals("Wystąpił błąd podczas rejestracji"), 15000));
        assertFalse(SipClient.INSTANCE.isRegistered());
    }

    @Test
    public void withoutVoipTheTabSaysSo() throws Exception {
        deviceHasSip(false);
        TextView status = refreshIntercomTab(SIP_PASSWORD);

        // Without VOIP support the status is set at once, so no wait is needed.
        assertEquals("Urządzenie nie wspiera VOIP", status.getText().toString());
    }

    /** A make_call push as Firebase delivers it; returns the started call screen. */
    private static ActivityController<IntercomActivity> ring() throws Exception {
        sipSettings(SIP_PASSWORD);
        DorvizaMessagingService service = Robolectric.buildService(DorvizaMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("panel@fcm").addData("intercom", "make_call").build());
        Intent call = shadowOf(service).getNextStartedActivity();
        assertEquals(IntercomActivity.class.getName(), call.getComponent().getClassName());
        // The push sets the call flag before any screen exists, while registration completes
        // asynchronously within 5 s.
        assertTrue(SipClient.INSTANCE.isCallActive());
        assertTrue(waitFor(SipClient.INSTANCE::isRegistered, 5000));
        // setup runs create, start and resume, and idle then runs the work posted during them.
        ActivityController<IntercomActivity> screen = Robolectric.buildActivity(IntercomActivity.class, call).setup();
        idle();
        return screen;
    }

    @Test
    public void answeredCallIsEstablishedAndEndedOnTheServer() throws Exception {
        // Counted before the ring, so the call-received request is part of the comparison.
        int seen = homeServer().requests().size();
        IntercomActivity screen = ring().get();
        Vibrator vibrator = (Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // The call screen's WebView must load the intercom page over HTTPS from the stored server
        // address.
        assertEquals("https://localhost/intercom-app", shadowOf((android.webkit.WebView) screen.findViewById(R.id.intercomWebView)).getLastLoadedUrl());

        Button end = screen.findViewById(R.id.end_call);
        // Answering must stop the vibration and relabel the end button before the connection toast
        // appears.
        screen.findViewById(R.id.answer_call).performClick();
        assertEquals("ZAKOŃCZ", end.getText().toString());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertTrue(waitFor(() -> ShadowToast.showedToast("Połączenie zostało nawiązane"), 5000));

        end.performClick();
        assertTrue(screen.isFinishing());
        assertFalse(SipClient.INSTANCE.isCallActive());
        List<String> requests = requestsSince(seen);
        // Exactly these three requests must follow the ring, in this order and each with status
        // 200.
        assertEquals(List.of("GET /intercom/call-received/door 200", "GET /intercom/call-started 200",
                "GET /intercom/call-ended 200"), requests);
    }

    @Test
    public void unansweredCallIsRejected() throws Exception {
        int seen = homeServer().requests().size();
        IntercomActivity screen = ring().get();

        // Pressing end before answering must reject the call and return to MainActivity.
        screen.findViewById(R.id.end_call).performClick();

        assertTrue(screen.isFinishing());
        assertEquals(MainActivity.class.getName(), started(screen).getComponent().getClassName());
        // Index 1 because index 0 is the call-received request the ring produced.
        assertEquals("GET /intercom/call-rejected 200", requestsSince(seen).get(1));
    }

    @Test
    public void screenClosesWhenTheCallGoesInactive() throws Exception {
        IntercomActivity screen = ring().get();

        SipClient.INSTANCE.setCallActive(false);

        // The screen must still be open after 700 ms, because finishing is queued for the UI
        // thread. waitFor must then see it finish within 3 s.
        Thread.sleep(700);
        assertFalse("endCall waits for the UI thread", screen.isFinishing());
        assertTrue(waitFor(screen::isFinishing, 3000));
        assertEquals(MainActivity.class.getName(), started(screen).getComponent().getClassName());
        // Exactly one MainActivity start; the second read finds nothing.
        assertNull(started(screen));
    }

    @Test
    public void destroyedScreenStopsRingingAndLeavesTheCallAlone() throws Exception {
        ActivityController<IntercomActivity> screen = ring();
        Vibrator vibrator = (Vibrator) screen.get().getSystemService(Context.VIBRATOR_SERVICE);

        // The screen is destroyed while the call is still active, so ending the call afterwards
        // must neither start an activity nor leave the vibrator running.
        screen.pause().stop().destroy();
        SipClient.INSTANCE.setCallActive(false);
        Thread.sleep(700);
        idle();

        assertFalse(shadowOf(vibrator).isVibrating());
        assertNull(started(screen.get()));
    }

    @Test
    public void answerAfterTheSessionClosedKeepsRinging() throws Exception {
        IntercomActivity screen = ring().get();
        // With the session closed, answering must show the inactive-connection toast and leave the
        // end button unrenamed.
        SipClient.INSTANCE.closeSession();

        screen.findViewById(R.id.answer_call).performClick();
        idle();

        assertEquals("Połączenie z centralą VOIP nieaktywne", ShadowToast.getTextOfLatestToast().toString());
        assertNotEquals("ZAKOŃCZ", ((Button) screen.findViewById(R.id.end_call)).getText().toString());
    }
}
