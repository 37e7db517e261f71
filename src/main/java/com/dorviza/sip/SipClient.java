/*
 * Singleton that registers this device with a SIP server configured in Preferences and places
 * audio calls to the configured intercom user. init must run first: it resets the flags and
 * counters, creates the SipManager and starts registration. register builds the local profile,
 * opens it and installs a listener whose callbacks set the registered flag, show status text and
 * re-register on failure. makeCall refuses to dial until that flag is true, and closeSession
 * clears the flag and releases the call and the profiles. Both retry counters are reset only by
 * init.
 */
package com.dorviza.sip;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.sip.SipAudioCall;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.net.sip.SipRegistrationListener;
import android.util.Log;
import android.widget.TextView;

import com.google.common.util.concurrent.Uninterruptibles;
import com.dorviza.settings2.LogTag;
import com.dorviza.settings2.Preferences;
import com.dorviza.toast.ToastManager;

import java.util.concurrent.TimeUnit;

public enum SipClient {
    INSTANCE;

    /**
     * Public field; closeSession ends and closes whatever call it holds.
     */
    public SipAudioCall audioCall;
    public SipManager sipManager;

    private Context context;
    /**
     * Optional; every write to it is null-checked, so registration runs without a screen attached.
     */
    private TextView statusView;
    private SipProfile localProfile;
    private SipProfile remoteProfile;

    /**
     * Changed only through setCallActive and init; nothing in this class reads it.
     */
    private boolean callActive;
    /**
     * Read when a call is established, so a change applies to the next established call and not to
     * a running one.
     */
    private boolean speakerOn;
    private boolean registered;
    /**
     * Counts the registration retries used so far; it is shared by every register call and reset
     * only in init.
     */
    private int retryCount;
    /**
     * Counts call-error retries; like retryCount, it is not reset when a call or registration
     * succeeds.
     */
    private int callRetries;

    public void registerCallReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dorviza.sip.INCOMING_CALL");
    }

    public void init(final Context context) {
        this.context = context;

        this.callActive = false;
        this.speakerOn = false;
        this.registered = false;
        this.retryCount = 0;
        this.callRetries = 0;

        registerCallReceiver();
        // createSipManager has to come before register, which calls sipManager.open.
        createSipManager();
        register();
    }

    /**
     * Set this before init to see the first status message, because register writes to the view
     * right away when it is present.
     */
    public void setStatusView(TextView statusView) {
        this.statusView = statusView;
    }

    public void setSpeakerOn(boolean speakerOn) {
        this.speakerOn = speakerOn;
    }

    public void register() {
        final String user = Preferences.INSTANCE.getSipUser();
        final String pass = Preferences.INSTANCE.getSipPassword();
        final String domain = Preferences.INSTANCE.getSipUrl();
        final String protocol = Preferences.INSTANCE.getSipTcpUdp();
        // The port is parsed before the try, so a non-numeric port throws NumberFormatException to
        // the caller instead of closing the session.
        final int port = Integer.parseInt(Preferences.INSTANCE.getSipPort());

        try {
            if (statusView != null) {
                statusView.setText("Testowanie połączenia...");
            }

            // This only updates the text; registration still continues on a device without SIP
            // support.
            if (statusView != null && !(SipManager.isVoipSupported(context) && SipManager.isApiSupported(context))) {
                statusView.setText("Urządzenie nie wspiera VOIP");
            }

            Log.i(LogTag.APK_DORVIZA_SIP.name(), String.format("User %s, domain %s, protocol %s, port %s", user, domain, protocol, port));

            localProfile = new SipProfile.Builder(user, domain)
                    .setPassword(pass)
                    .setProtocol(protocol)
                    .setPort(port)
                    .build();

            Intent intent = new Intent();
            intent.setAction("com.dorviza.sip.INCOMING_CALL");
            // Incoming calls for the opened profile are delivered as broadcasts with the action
            // set above.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, Intent.FILL_IN_DATA);
            // Each retry calls open again and installs a new listener for the same profile URI.
            sipManager.open(localProfile, pendingIntent, null);
            sipManager.setRegistrationListener(localProfile.getUriString(), new SipRegistrationListener() {
                @Override
                public void onRegistering(String localProfileUri) {
                    Log.i(LogTag.APK_DORVIZA_SIP.name(), "Registering with SIP Server...");
                }

                @Override
                public void onRegistrationDone(String localProfileUri, long expiryTime) {
                    Log.i(LogTag.APK_DORVIZA_SIP.name(), "SIP Ready");

                    registered = true;

                    if (statusView != null) {
                        statusView.setText("Rejestracja udana");
                    }
                }

                @Override
                public void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage) {
                    Log.i(LogTag.APK_DORVIZA_SIP.name(), "Registration failed.  Please check settings. e " + errorMessage);

                    // retryCount values 0 to 3 allow four re-registrations, each after a blocking
                    // 500 ms sleep inside the callback.
                    if (retryCount <= 3 && !registered) {
                        ToastManager.INSTANCE.postToast(context, "Błąd połączenia z centralą VOIP ponawiam " + retryCount + " ...");
                        retryCount++;
                        Uninterruptibles.sleepUninterruptibly(500L, TimeUnit.MILLISECONDS);
                        register();
                    }

                    // This is also reached in the same callback that raised retryCount from 3 to
                    // 4, so the final failure message appears while that last attempt is still
                    // running.
                    if (retryCount > 3) {
                        ToastManager.INSTANCE.postToast(context, "Połączenie z centralą VOIP nieaktywne");
                        if (statusView != null) {
                            statusView.setText("Wystąpił błąd podczas rejestracji");
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Any failure while opening clears registered and releases the profiles, so makeCall
            // refuses until register succeeds again.
            closeSession();
            Log.i(LogTag.APK_DORVIZA_SIP.name(), "Exception " + e.getMessage());
        }
    }

    public void setCallActive(boolean callActive) {
        this.callActive = callActive;
    }

    public void createSipManager() {
        sipManager = SipManager.newInstance(context);
    }

    public void makeCall() {
        Log.i(LogTag.APK_DORVIZA_SIP.name(), "initiateCall, isConnectionOpen " + registered);

        // registered becomes true only in onRegistrationDone, so calling before registration
        // completes just posts a toast.
        if (registered) {
            try {
                SipAudioCall.Listener listener = new SipAudioCall.Listener() {
                    @Override
                    public void onCallBusy(SipAudioCall call) {
                        super.onCallBusy(call);
                        Log.i(LogTag.APK_DORVIZA_SIP.name(), "CALL BUSSY");
                        ToastManager.INSTANCE.postToast(context, "Połączenie zostało już odebrane przez innego użytkownika");
                    }

                    @Override
                    public void onCallEnded(SipAudioCall call) {
                        call.close();
                        ToastManager.INSTANCE.postToast(context, "Połączenie zostało zakończone");
                    }

                    @Override
                    public void onCallEstablished(SipAudioCall call) {
                        // Speaker mode is taken from speakerOn at this moment, before audio
                        // starts.
                        call.setSpeakerMode(speakerOn);
                        call.startAudio();

                        Log.i(LogTag.APK_DORVIZA_SIP.name(), "Call established");
                        ToastManager.INSTANCE.postToast(context, "Połączenie zostało nawiązane");
                    }

                    @Override
                    public void onError(SipAudioCall call, int errorCode, String errorMessage) {
                        super.onError(call, errorCode, errorMessage);
                        Log.i(LogTag.APK_DORVIZA_SIP.name(), "SipCall error, " + errorMessage);

                        // callRetries values 0 to 3 give four retries; the first is silent and
                        // later ones show the count. Each retry re-registers rather than
                        // redialling.
                        if (callRetries <= 3) {
                            if (callRetries > 0) {
                                ToastManager.INSTANCE.postToast(context, "Błąd logowania, ponawiam " + callRetries + " ...");
                            }

                            callRetries++;
                            Uninterruptibles.sleepUninterruptibly(500L, TimeUnit.MILLISECONDS);
                            register();
                        } else {
                            ToastManager.INSTANCE.postToast(context, "Nie udało zalogować się do centrali");
                        }
                    }
                };

                // The intercom is addressed on the same domain, protocol and port as the local
                // profile, with no password.
                remoteProfile = new SipProfile.Builder(Preferences.INSTANCE.getSipIntercomUser(), Preferences.INSTANCE.getSipUrl())
                        .setProtocol(Preferences.INSTANCE.getSipTcpUdp())
                        .setPort(Integer.valueOf(Preferences.INSTANCE.getSipPort()))
                        .build();

                // 30 is the call timeout in seconds; the returned call replaces any earlier
                // audioCall reference.
                audioCall = sipManager.makeAudioCall(localProfile.getUriString(), remoteProfile.getUriString(), listener, 30);
            } catch (Exception e) {
                Log.i(LogTag.APK_DORVIZA_SIP.name(), "Failed to start SIP call, e: ", e);
                closeSession();
            }
        } else {
            Log.i(LogTag.APK_DORVIZA_SIP.name(), "SIP connection is not active");
            ToastManager.INSTANCE.postToast(context, "Połączenie z centralą VOIP nieaktywne");
        }
    }

    public boolean isSpeakerOn() {
        return speakerOn;
    }

    public boolean isCallActive() {
        return callActive;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void closeSession() {
        // Cleared before closing, so makeCall is blocked even if a close below throws.
        registered = false;
        try {
            if (audioCall != null) {
                audioCall.endCall();
                audioCall.close();
            }
            if (localProfile != null) {
                // One try covers every step, so an exception from endCall skips closing the
                // profiles.
                sipManager.close(localProfile.getUriString());
            }
            if (remoteProfile != null) {
                sipManager.close(remoteProfile.getUriString());
            }
        } catch (Exception e) {
            Log.i(LogTag.APK_DORVIZA_SIP.name(), "Failed to close local profile.", e);
        }
    }
}
