/*
 * Drives hold and resume for one call by delegating to the MediaStatusStateMachine that
 * VoiceInfoManager keeps for the call id given to start. When a request is refused or fails with
 * retry allowed, it records a pending hold or resume and replays it when media becomes active
 * (onMediaActive) or reaches hold (onHold, after a one-second delay). A flag marks transitions the
 * user asked for, so automatic resume and retry leave user holds alone.
 */
package com.sytetix.android.one.voice;

import android.os.Handler;

import com.sytetix.android.R;
import com.sytetix.android.lib.voice.MediaStatusStateMachine;
import com.sytetix.android.lib.voice.VoiceInfoManager;
import com.sytetix.sip.SIPCallId;

import java.util.logging.Logger;

public class CallMediaManager {

    /**
     * Two actions, an error report and five state queries, all routed through
     * processMediaUpdateRequest.
     */
    private enum MediaRequestType {REQUEST_HOLD, REQUEST_RESUME, ERROR,
        CHECK_MEDIA_IN_PROGRESS,
        CHECK_MEDIA_ACTIVE,
        CHECK_MEDIA_REQUESTING_HOLD,
        CHECK_MEDIA_ON_HOLD,
        CHECK_MEDIA_REQUESTING_RESUME
    }

    private Logger log = Logger.getLogger(CallMediaManager.class.getName());

    /**
     * A Handler built with no arguments binds to the creating thread's Looper, so the delayed
     * resume runs on that thread.
     */
    private Handler callActionHandler = new Handler();

    private SIPCallId sipCallId;

    /**
     * Set when a hold was refused or failed with retry allowed; consumed by onMediaActive.
     */
    private boolean isHoldPending;
    /**
     * Set when a resume could not be made during a hold in progress, or failed with retry allowed;
     * consumed by onHold.
     */
    private boolean isResumePending;
    private boolean isHoldOrResumeRequestedByUser;

    public void start(SIPCallId sipCallId) {
        this.sipCallId = sipCallId;
    }

    /**
     * The state machine is looked up on every call; when none exists, every request and query
     * returns false. ERROR also returns false.
     */
    private boolean processMediaUpdateRequest(MediaRequestType requestType) {
        MediaStatusStateMachine mediaStatusStateMachine = VoiceInfoManager.getInstance()
            .getStateMachineForCall(sipCallId);
        if (mediaStatusStateMachine != null) {
            switch (requestType) {
                case REQUEST_HOLD:
                    return mediaStatusStateMachine.requestingHold();
                case REQUEST_RESUME:
                    return mediaStatusStateMachine.requestingResume();
                case ERROR:
                    mediaStatusStateMachine.error();
                    break;
                case CHECK_MEDIA_IN_PROGRESS:
                    return mediaStatusStateMachine.isMediaInProgress();
                case CHECK_MEDIA_ACTIVE:
                    return mediaStatusStateMachine.isMediaActive();
                case CHECK_MEDIA_REQUESTING_HOLD:
                    return mediaStatusStateMachine.isRequestingHold();
                case CHECK_MEDIA_ON_HOLD:
                    return mediaStatusStateMachine.isOnHold();
                case CHECK_MEDIA_REQUESTING_RESUME:
                    return mediaStatusStateMachine.isRequestingResume();
                default:
                    break;
            }
        }
        return false;
    }

    public boolean requestHold() {
        return processMediaUpdateRequest(MediaRequestType.REQUEST_HOLD);
    }

    public boolean requestResume() {
        return processMediaUpdateRequest(MediaRequestType.REQUEST_RESUME);
    }

    /**
     * The hold or resume branch is chosen from the state before error() is reported. Example: an
     * automatic hold fails with canRetry true, giving the retrying message and isHoldPending, so
     * the hold is retried at the next onMediaActive.
     */
    public int mediaUpdateError(boolean canRetry) {
        int messageResourceId;
        if (isMediaRequestingHold()) {
            if (isHoldOrResumeRequestedByUser || !canRetry) {
                messageResourceId = R.string.voice_call_hold_error;
            } else {
                messageResourceId = R.string.voice_call_hold_error_retrying;
                isHoldPending = true;
            }
        } else {
            if (isHoldOrResumeRequestedByUser || !canRetry) {
                messageResourceId = R.string.voice_call_resume_error;
            } else {
                messageResourceId = R.string.voice_call_resume_error_retrying;
                isResumePending = true;
            }
        }
        processMediaUpdateRequest(MediaRequestType.ERROR);
        return messageResourceId;
    }

    public boolean isMediaInProgress() {
        return processMediaUpdateRequest(MediaRequestType.CHECK_MEDIA_IN_PROGRESS);
    }
    public boolean isMediaActive() {
        return processMediaUpdateRequest(MediaRequestType.CHECK_MEDIA_ACTIVE);
    }

    public boolean isMediaRequestingHold() {
        return processMediaUpdateRequest(MediaRequestType.CHECK_MEDIA_REQUESTING_HOLD);
    }

    public boolean isMediaOnHold() {
        return processMediaUpdateRequest(MediaRequestType.CHECK_MEDIA_ON_HOLD);
    }

    public boolean isMediaRequestingResume() {
        return processMediaUpdateRequest(MediaRequestType.CHECK_MEDIA_REQUESTING_RESUME);
    }

    public boolean isMediaOnHoldOrHolding() {
        return isMediaOnHold() || isMediaRequestingHold();
    }

    public boolean isInTransition() {
        return isMediaRequestingHold() || isMediaRequestingResume();
    }

    /**
     * The user flag is set before a resume whatever its outcome, but for a hold only when the
     * state machine accepts it.
     */
    public void holdToggle() {
        if (isMediaOnHold()) {
            isHoldOrResumeRequestedByUser = true;
            resumeCall();
        } else {
            if (requestHold()) {
                isHoldOrResumeRequestedByUser = true;
            }
        }
    }

    /**
     * If the state machine refuses, the hold is deferred until onMediaActive.
     */
    public void setMediaOnHold() {
        if (!isMediaOnHoldOrHolding()) {
            if (!requestHold()) {
                isHoldPending = true;
            }
        }
    }

    /**
     * Returns true when a resume was attempted for an automatic hold, not whether it was accepted.
     */
    public boolean resumeCallNotOnUserHold() {
        if (isMediaOnHoldOrHolding()) {
            if (!isHoldOrResumeRequestedByUser) {
                resumeCall();
                return true;
            }
        }
        return false;
    }

    public void resumeCall() {
        // A refused resume is deferred only while a hold is in progress; in other states it is
        // dropped.
        if (!requestResume()) {
            if (isMediaRequestingHold()) {
                isResumePending = true;
            }
        }
    }

    public void onMediaActive() {
        // Clearing here means later automatic transitions are not counted as the user's.
        isHoldOrResumeRequestedByUser = false;
        if (isHoldPending) {
            isHoldPending = false;
            requestHold();
        }
    }

    public void onHold() {
        if (isResumePending) {
            // The flag is cleared as soon as the resume is posted, so a second onHold does not
            // post it again.
            callActionHandler.postDelayed(requestPendingResumeRun, 1000);
            isResumePending = false;
        }
    }

    public boolean userRequestedTransition() {
        return isHoldOrResumeRequestedByUser;
    }

    private Runnable requestPendingResumeRun = new Runnable() {
        @Override
        public void run() {
            resumeCall();
        }
    };
}
