// Stand-in for the device's SIP stack: android.net.sip is absent from android-all 15 and has no
// Robolectric shadow.
package android.net.sip;

/** Told about a profile's registration; SipManager calls it on the main looper. */
public interface SipRegistrationListener {

    void onRegistering(String localProfileUri);

    /** expiryTime: the seconds the registrar granted. */
    void onRegistrationDone(String localProfileUri, long expiryTime);

    /**
     * errorCode: the SIP status of the registrar's final reply, 408 if none came in time, 503 if
     * the transport failed (RFC 3261 8.1.3.1).
     */
    void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage);
}
