// Stand-in for the device's SIP stack: android.net.sip is absent from android-all 15 and has no
// Robolectric shadow. The signalling is real SIP (see SipLink); there is no audio device here, so
// startAudio and setSpeakerMode do nothing and no media flows.
package android.net.sip;

import java.io.IOException;

/** An outgoing call made by SipManager.makeAudioCall; listener callbacks run on the main looper. */
public class SipAudioCall {

    /** Told what becomes of the call; every method does nothing unless overridden. */
    public static class Listener {
        /**
         * Android's Listener also has onReadyToCall, onCalling, onRinging, onRingingBack,
         * onCallHeld and onChanged, and its default callbacks call onChanged; here those are
         * absent and the rest do nothing.
         */
        public void onCallEstablished(SipAudioCall call) {
        }

        public void onCallEnded(SipAudioCall call) {
        }

        public void onCallBusy(SipAudioCall call) {
        }

        /** errorCode: the SIP status of the final reply, 408 if none came in time, 503 on a transport failure. */
        public void onError(SipAudioCall call, int errorCode, String errorMessage) {
        }
    }

    private enum State { CALLING, ESTABLISHED, ENDING, ENDED }

    /** How long endCall waits for the reply to its BYE. */
    static final int BYE_TIMEOUT_MS = 3000;

    private final SipProfile localProfile;
    private final String peerUri;
    private final Listener listener;
    private State state = State.CALLING;
    private SipLink link;

    /**
     * Android's constructor is public and takes a Context and a SipProfile, with the listener set
     * through setListener; this one is package-private and takes the peer and listener directly.
     */
    SipAudioCall(SipProfile localProfile, String peerUri, Listener listener) {
        this.localProfile = localProfile;
        this.peerUri = peerUri;
        this.listener = listener;
    }

    /** No audio device here: does nothing. */
    public void setSpeakerMode(boolean speakerMode) {
    }

    /** No audio device here: does nothing. */
    public void startAudio() {
    }

    /**
     * Hangs up: an established call gets a BYE (on a background thread; onCallEnded follows its
     * reply, or BYE_TIMEOUT_MS without one); a call still ringing is dropped without a word.
     */
    public void endCall() throws SipException {
        final SipLink byeLink;
        synchronized (this) {
            if (state == State.CALLING) {
                end();
                return;
            }
            if (state != State.ESTABLISHED) {
                return;
            }
            state = State.ENDING;
            byeLink = link;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byeLink.bye(localProfile.getUriString(), peerUri, BYE_TIMEOUT_MS);
                } catch (IOException | RuntimeException ignored) {
                    // the call is over here either way
                }
                synchronized (SipAudioCall.this) {
                    end();
                }
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCallEnded(SipAudioCall.this);
                    }
                });
            }
        }, "sip-bye");
        thread.setDaemon(true);
        thread.start();
    }

    /** Ends the call locally (no BYE unless endCall sent one) and frees the socket. */
    public void close() {
        synchronized (this) {
            if (state != State.ENDING) {
                end();
            }
        }
    }

    /** Sends the INVITE on a background thread and reports its outcome. */
    void start(final SipLink.Address peer, final int timeoutSeconds) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                invite(peer, timeoutSeconds * 1000);
            }
        }, "sip-invite");
        thread.setDaemon(true);
        thread.start();
    }

    private void invite(SipLink.Address peer, int timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        SipLink.Reply reply;
        try {
            SipLink l = new SipLink(peer.transport, peer.host, peer.port, timeoutMs);
            synchronized (this) {
                if (state != State.CALLING) {
                    l.close();
                    return;
                }
                link = l;
            }
            int left = (int) Math.max(1, deadline - System.currentTimeMillis());
            reply = l.invite(localProfile.getUriString(), peerUri, localProfile.userName,
                    localProfile.password, sdp(l.local), left);
        } catch (IOException | RuntimeException e) {
            if (finish(false)) {
                error(503, e.toString());
            }
            return;
        }
        if (!finish(reply != null && reply.code < 300)) {
            return;
        }
        if (reply == null) {
            error(408, "no answer within " + timeoutMs / 1000 + " s");
        } else if (reply.code < 300) {
            deliver(new Runnable() {
                @Override
                public void run() {
                    listener.onCallEstablished(SipAudioCall.this);
                }
            });
        } else if (reply.code == 486) {
            deliver(new Runnable() {
                @Override
                public void run() {
                    listener.onCallBusy(SipAudioCall.this);
                }
            });
        } else {
            error(reply.code, reply.toString());
        }
    }

    /** After the INVITE: false if the call was ended locally meanwhile, else moves on. */
    private synchronized boolean finish(boolean established) {
        if (state != State.CALLING) {
            return false;
        }
        if (established) {
            state = State.ESTABLISHED;
        } else {
            end();
        }
        return true;
    }

    private void end() {
        state = State.ENDED;
        if (link != null) {
            link.close();
        }
    }

    /**
     * Android gives onError a SipErrorCode constant; this stub passes the SIP status of the reply,
     * or 408 or 503, instead.
     */
    private void error(final int code, final String message) {
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onError(SipAudioCall.this, code, message);
            }
        });
    }

    private void deliver(Runnable callback) {
        if (listener != null) {
            SipManager.postToMain(callback);
        }
    }

    private static String sdp(String local) {
        String ip = local.substring(0, local.lastIndexOf(':'));
        return "v=0\r\n"
                + "o=- 1 1 IN IP4 " + ip + "\r\n"
                + "s=-\r\n"
                + "c=IN IP4 " + ip + "\r\n"
                + "t=0 0\r\n"
                + "m=audio 49170 RTP/AVP 0 8\r\n"
                + "a=rtpmap:0 PCMU/8000\r\n"
                + "a=rtpmap:8 PCMA/8000\r\n"
                + "a=sendrecv\r\n";
    }
}
