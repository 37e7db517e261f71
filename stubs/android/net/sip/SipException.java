// Stand-in for the device's SIP stack: android.net.sip is absent from android-all 15 and has no
// Robolectric shadow.
package android.net.sip;

/** Thrown by SipManager and SipAudioCall when a request can't be made. */
public class SipException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Android also has a no-argument constructor, absent here.
     */
    public SipException(String message) {
        super(message);
    }

    public SipException(String message, Throwable cause) {
        super(message, cause);
    }
}
