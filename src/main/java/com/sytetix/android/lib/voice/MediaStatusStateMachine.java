package com.sytetix.android.lib.voice;

import com.sytetix.sip.SIPCallId;

import java.util.logging.Logger;

/**
 * The media state of one call: in progress until the call is established, then active, and from
 * there held and resumed through a requesting state each. A request is refused unless the media
 * is in the state it starts from. Each change is told to the listener: a request so that it is
 * sent, and reaching active or held so that the screen follows. A failed request returns to the
 * state it started from and is told as reaching that state again, which lets a pending retry run.
 */
public class MediaStatusStateMachine {

    private static Logger log = Logger.getLogger(MediaStatusStateMachine.class.getName());

    private enum State {
        IN_PROGRESS,
        ACTIVE,
        REQUESTING_HOLD,
        ON_HOLD,
        REQUESTING_RESUME
    }

    private final SIPCallId callId;
    private final VoiceInfoManager.AudioModeListener listener;
    private State state = State.IN_PROGRESS;

    MediaStatusStateMachine(SIPCallId callId, VoiceInfoManager.AudioModeListener listener) {
        this.callId = callId;
        this.listener = listener;
    }

    /**
     * The call was established: its media is active for the first time.
     */
    synchronized void mediaEstablished() {
        if (state == State.IN_PROGRESS) {
            setState(State.ACTIVE);
            listener.onMediaActive(callId, true);
        }
    }

    /**
     * @return false, and nothing changes, unless the media is active
     */
    public synchronized boolean requestingHold() {
        if (state != State.ACTIVE) {
            return false;
        }
        setState(State.REQUESTING_HOLD);
        listener.requestingHold(callId);
        return true;
    }

    /**
     * @return false, and nothing changes, unless the media is on hold
     */
    public synchronized boolean requestingResume() {
        if (state != State.ON_HOLD) {
            return false;
        }
        setState(State.REQUESTING_RESUME);
        listener.requestingResume(callId);
        return true;
    }

    /**
     * The SIP stack confirmed the requested hold.
     */
    public synchronized void holdReceived() {
        if (state == State.REQUESTING_HOLD) {
            setState(State.ON_HOLD);
            listener.onHold(callId);
        } else {
            log.info("Hold of " + callId.getId() + " ignored in state " + state);
        }
    }

    /**
     * The SIP stack confirmed the requested resume.
     */
    public synchronized void mediaResumed() {
        if (state == State.REQUESTING_RESUME) {
            setState(State.ACTIVE);
            listener.onMediaActive(callId, false);
        } else {
            log.info("Resume of " + callId.getId() + " ignored in state " + state);
        }
    }

    /**
     * The requested hold or resume failed.
     */
    public synchronized void error() {
        if (state == State.REQUESTING_HOLD) {
            setState(State.ACTIVE);
            listener.onMediaActive(callId, false);
        } else if (state == State.REQUESTING_RESUME) {
            setState(State.ON_HOLD);
            listener.onHold(callId);
        }
    }

    public synchronized boolean isMediaInProgress() {
        return state == State.IN_PROGRESS;
    }

    public synchronized boolean isMediaActive() {
        return state == State.ACTIVE;
    }

    public synchronized boolean isRequestingHold() {
        return state == State.REQUESTING_HOLD;
    }

    public synchronized boolean isOnHold() {
        return state == State.ON_HOLD;
    }

    public synchronized boolean isRequestingResume() {
        return state == State.REQUESTING_RESUME;
    }

    private void setState(State newState) {
        log.fine("Media of " + callId.getId() + ": " + state + " -> " + newState);
        state = newState;
    }
}
