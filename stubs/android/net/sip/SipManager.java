// Stand-in for the device's SIP stack: android.net.sip is absent from android-all 15 and has no
// Robolectric shadow. Registration really talks SIP (see SipLink) to the profile's domain and
// port; every listener callback is posted to the main looper.
package android.net.sip;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SipManager {

    /** How long a registration (connect, REGISTER, challenge, REGISTER) may take in all. */
    static final int REGISTER_TIMEOUT_MS = 3000;
    static final int REGISTER_EXPIRES = 3600;

    private final Map<String, Registration> profiles = new ConcurrentHashMap<>();

    private SipManager() {
    }

    /** Null when the device has no SIP (PackageManager.FEATURE_SIP). */
    public static SipManager newInstance(Context context) {
        return isApiSupported(context) ? new SipManager() : null;
    }

    public static boolean isApiSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SIP);
    }

    public static boolean isVoipSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SIP_VOIP);
    }

    /**
     * Keeps the profile and registers it on a background thread; the outcome goes to the listener
     * set last (here or by setRegistrationListener). Incoming calls are not supported, so the
     * PendingIntent is unused.
     */
    public void open(SipProfile localProfile, PendingIntent incomingCallPendingIntent,
                     SipRegistrationListener listener) throws SipException {
        if (localProfile == null) {
            throw new SipException("no local profile");
        }
        Registration registration = new Registration(localProfile, listener);
        profiles.put(localProfile.getUriString(), registration);
        // Registers once only: nothing sends a later REGISTER to renew the binding before the
        // granted expiry, whereas the platform's SIP service re-registers an open profile by
        // itself.
        registration.begin();
    }

    public void setRegistrationListener(String localProfileUri, SipRegistrationListener listener)
            throws SipException {
        Registration registration = profiles.get(localProfileUri);
        if (registration == null) {
            throw new SipException(localProfileUri + " is not open");
        }
        registration.listener = listener;
    }

    /** Starts calling peerProfileUri at once; timeout in seconds (30 if not positive). */
    public SipAudioCall makeAudioCall(String localProfileUri, String peerProfileUri,
                                      SipAudioCall.Listener listener, int timeout)
            throws SipException {
        Registration registration = profiles.get(localProfileUri);
        if (registration == null) {
            throw new SipException(localProfileUri + " is not open");
        }
        SipLink.Address peer;
        try {
            peer = new SipLink.Address(peerProfileUri);
        } catch (RuntimeException e) {
            throw new SipException("bad peer URI " + peerProfileUri, e);
        }
        SipAudioCall call = new SipAudioCall(registration.profile, peerProfileUri, listener);
        call.start(peer, timeout > 0 ? timeout : 30);
        return call;
    }

    /** Forgets the profile; callbacks of its registration still under way are dropped. */
    public void close(String localProfileUri) {
        profiles.remove(localProfileUri);
    }

    static void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private final class Registration implements Runnable {
        final SipProfile profile;
        volatile SipRegistrationListener listener;

        Registration(SipProfile profile, SipRegistrationListener listener) {
            this.profile = profile;
            this.listener = listener;
        }

        void begin() {
            final String uri = profile.getUriString();
            deliver(new Callback() {
                @Override
                public void to(SipRegistrationListener l) {
                    l.onRegistering(uri);
                }
            });
            Thread thread = new Thread(this, "sip-register");
            thread.setDaemon(true);
            thread.start();
        }

        @Override
        public void run() {
            final String uri = profile.getUriString();
            long deadline = System.currentTimeMillis() + REGISTER_TIMEOUT_MS;
            int code;
            String message;
            long expiry = REGISTER_EXPIRES;
            try (SipLink link = new SipLink(profile.protocol, profile.domain, profile.port,
                    REGISTER_TIMEOUT_MS)) {
                int left = (int) Math.max(1, deadline - System.currentTimeMillis());
                SipLink.Reply reply = link.register(profile.userName, profile.domain,
                        profile.password, REGISTER_EXPIRES, left);
                if (reply == null) {
                    code = 408;
                    message = "no reply to REGISTER within " + REGISTER_TIMEOUT_MS + " ms";
                } else {
                    code = reply.code;
                    message = reply.toString();
                    String expires = reply.header("Expires");
                    if (expires == null) {
                        expires = SipLink.param(reply.header("Contact"), "expires");
                    }
                    if (expires != null) {
                        expiry = Long.parseLong(expires.trim());
                    }
                }
            } catch (Exception e) {
                // The failure code passed on is a SIP status, with 408 and 503 filled in here when
                // no reply arrived; the platform's listener instead receives negative SipErrorCode
                // constants such as SipErrorCode.TIME_OUT.
                code = 503;
                message = e.toString();
            }
            final int finalCode = code;
            final String finalMessage = message;
            final long finalExpiry = expiry;
            deliver(new Callback() {
                @Override
                public void to(SipRegistrationListener l) {
                    if (finalCode >= 200 && finalCode < 300) {
                        l.onRegistrationDone(uri, finalExpiry);
                    } else {
                        l.onRegistrationFailed(uri, finalCode, finalMessage);
                    }
                }
            });
        }

        /** On the main looper, to the listener of the time, if this is still the open one. */
        private void deliver(final Callback callback) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    SipRegistrationListener l = listener;
                    if (l != null && profiles.get(profile.getUriString()) == Registration.this) {
                        callback.to(l);
                    }
                }
            });
        }
    }

    private interface Callback {
        void to(SipRegistrationListener listener);
    }
}
