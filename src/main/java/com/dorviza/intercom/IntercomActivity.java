/*
 * Shows an incoming intercom call over the lock screen. It rings, vibrates and loads the intercom
 * web page into a WebView, and it offers answer and end buttons. onCreate sets all of this up in
 * order. It then starts a monitor thread that polls SipClient every 500 ms and calls endCall once
 * the call is no longer active. Each stage (received, started, ended or rejected) is reported to
 * the server with an HTTPS probe. endCall and onDestroy both stop the ringtone and vibrator and
 * interrupt the monitor, so these fields are set in onCreate before any handler can run.
 */
package com.dorviza.intercom;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.dorviza.MainActivity;
import com.dorviza.R;
import com.dorviza.server.ServerProbe;
import com.dorviza.server.ServerUrl;
import com.dorviza.sip.SipClient;
import com.dorviza.sip.SoundType;
import com.dorviza.settings2.LogTag;
import com.dorviza.settings2.Preferences;
import com.dorviza.webview.client.AuthWebViewClient;

public class IntercomActivity extends AppCompatActivity {

    private Button answerButton;
    private Button endCallButton;
    private Vibrator vibrator;
    private Ringtone ringtone;
    private WebView webView;
    /**
     * Set and started at the end of onCreate; endCall and onDestroy interrupt it.
     */
    private Thread monitorThread;

    /**
     * Appends the resource path to the remote URL and probes it over HTTPS on the caller's thread,
     * which is the UI thread for every caller here. The status code is only logged and never
     * changes control flow.
     */
    private void notifyServer(String resource) {
        String url = String.format("%s%s", Preferences.INSTANCE.getRemoteUrl(), resource);
        ServerUrl intercomUrl = new ServerUrl(ServerUrl.Protocol.HTTPS, url);
        int statusCode = new ServerProbe(intercomUrl).probe();
        Log.i(LogTag.APK_DORVIZA_SIP.name(), String.format("Notify server with given URL %s response code %d",
                intercomUrl.toString(), statusCode));
    }

    private void setupWebView() {
        webView = findViewById(R.id.intercomWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Serves cached pages when present and goes to the network only otherwise; the cache-clear
        // preference below is the only way to force a fresh load.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.setWebViewClient(new AuthWebViewClient());
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        // The flag is reset after clearing, so the cache is dropped only on the first call screen
        // after the preference is set.
        if (Preferences.INSTANCE.isClearIntercomCache()) {
            Log.i(LogTag.APK_DORVIZA_SIP.name(), "Clear intercom cache");
            webView.clearCache(true);
            Preferences.INSTANCE.setClearIntercomCache(false);
        }

        ServerUrl cameraAddress;
        // A port of "0" selects the remote URL on port 5061. Any other value selects the remote
        // URL with the "/intercom-app" path and no explicit port.
        if (Preferences.INSTANCE.getIntercomPort().equals("0")) {
            cameraAddress = new ServerUrl(ServerUrl.Protocol.HTTPS, Preferences.INSTANCE.getRemoteUrl(), "5061");
        } else {
            cameraAddress = new ServerUrl(ServerUrl.Protocol.HTTPS, Preferences.INSTANCE.getRemoteUrl() + "/intercom-app");
        }
        Log.i(LogTag.APK_DORVIZA_SIP.name(), "Running " + cameraAddress.buildUrl());
        webView.loadUrl(cameraAddress.buildUrl());
    }

    private void startVibrator() {
        try {
            this.vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // Vibrator pattern: wait 0 ms, vibrate 1000 ms, pause 3000 ms. The repeat index 0
            // loops the whole pattern until cancel() is called.
            long[] pattern = {0L, 1000L, 3000L};
            this.vibrator.vibrate(pattern, 0);
        } catch (Exception e) {
            Log.e(LogTag.APK_DORVIZA_SIP.name(), "Caught exception during vibrator init, e: ", e);
        }
    }

    /**
     * Stops alerts, closes the SIP session and stops the monitor, then returns to MainActivity. It
     * is reached on the UI thread both from the end button and from the monitor thread, and runs
     * once: a screen already finishing or destroyed is left as it is.
     */
    private void endCall() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        ringtone.stop();
        vibrator.cancel();
        SipClient.INSTANCE.closeSession();
        monitorThread.interrupt();
        startActivity(new Intent(getBaseContext(), MainActivity.class));
        finish();
    }

    private void setupAnswerButton() {
        answerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The call is placed and the speaker switched on even when not registered. In that
                // case the ringtone and vibration keep going and the button label stays unchanged.
                SipClient.INSTANCE.makeCall();
                SipClient.INSTANCE.setSpeakerOn(true);
                if (SipClient.INSTANCE.isRegistered()) {
                    notifyServer("/intercom/call-started");
                    // The end handler reads this label to decide between reporting "call-ended"
                    // and "call-rejected".
                    endCallButton.setText(R.string.END_CALL);
                    ringtone.stop();
                    vibrator.cancel();
                }
            }
        });
    }

    private void setupEndButton() {
        endCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(LogTag.APK_DORVIZA_SIP.name(), "Call finish pressed");
                // Marking the call inactive also makes the monitor thread post endCall; the guard
                // in endCall turns that second call into a no-op.
                SipClient.INSTANCE.setCallActive(false);
                // Only this exact label text reports call-ended. Any other text, such as the label
                // before answering, reports call-rejected.
                if (endCallButton.getText().equals("ZAKOŃCZ")) {
                    notifyServer("/intercom/call-ended");
                } else {
                    notifyServer("/intercom/call-rejected");
                }
                endCall();
            }
        });
    }

    private void startRingtone() {
        // The ringtone preference label is mapped through SoundType to a RingtoneManager type, and
        // that type's default sound is played.
        ringtone = RingtoneManager.getRingtone(this,
                RingtoneManager.getDefaultUri(
                        SoundType.ringtoneManagerType(SoundType.fromLabel(Preferences.INSTANCE.getRingtoneType()))));
        ringtone.play();
    }

    private void showOverLockScreen() {
        final Window window = getWindow();
        // Turns the screen on, keeps it on, shows the activity above the lock screen and dismisses
        // the keyguard.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.intercom_layout);
        // Must come before startRingtone and setupWebView, which both read preferences.
        Preferences.INSTANCE.initialize(this);
        answerButton = findViewById(R.id.answer_call);
        endCallButton = findViewById(R.id.end_call);
        showOverLockScreen();
        // Ringtone and vibrator are created before the button handlers that stop them are
        // installed.
        startRingtone();
        startVibrator();
        setupWebView();
        setupAnswerButton();
        setupEndButton();
        // Polls every 500 ms. When the call goes inactive it posts endCall to the UI thread once and
        // exits; an interrupt from endCall or onDestroy also ends the loop.
        monitorThread = new Thread() {
            public void run() {
                boolean isRinging = true;
                while (isRinging) {
                    try {
                        // Sleeping first means the first check happens 500 ms after start.
                        Thread.sleep(500);
                        if (!SipClient.INSTANCE.isCallActive()) {
                            isRinging = false;
                            runOnUiThread(IntercomActivity.this::endCall);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interrupt from endCall or onDestroy exits the loop without posting
                        // endCall.
                        break;
                    }
                }
            }
        };
        monitorThread.start();
        // For example, SIP intercom user "101" gives "/intercom/call-received/101".
        notifyServer(String.format("/intercom/call-received/%s", Preferences.INSTANCE.getSipIntercomUser()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        monitorThread.interrupt();
        ringtone.stop();
        vibrator.cancel();
        // Child views are removed before destroy() releases the WebView.
        webView.removeAllViews();
        webView.destroy();
    }
}
