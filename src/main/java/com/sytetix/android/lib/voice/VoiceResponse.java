package com.sytetix.android.lib.voice;

import com.sytetix.sip.DTMF;
import com.sytetix.sip.SIPCallId;

import java.io.Serializable;

/**
 * An event of the SIP stack about one call, sent to the app as message 401 and passed on in local
 * broadcasts. Besides its type and call id it carries what that type needs: the error of
 * {@link RespType#VR_CALL_ERROR}, the digit of {@link RespType#VR_DTMF_RECEIVED}, the new caller id
 * and call uuid of {@link RespType#VR_CALLER_ID_UPDATE} and the figures of
 * {@link RespType#VR_CALL_STATS}.
 */
public class VoiceResponse implements Serializable {

    public enum RespType {
        /** The stack placed or answered the call; the call id is known from here on. */
        VR_CALL_STARTED,
        VR_CALL_RINGING,
        VR_CALL_EARLY_MEDIA,
        VR_CALL_ESTABLISHED,
        VR_CALL_ON_HOLD,
        VR_CALL_RESUMED,
        VR_CALL_HANG_UP,
        VR_CALL_ERROR,
        VR_DTMF_RECEIVED,
        VR_CALL_TRANSFERRED,
        VR_CALL_TRANSFER_ERROR,
        VR_CALL_STREAM_DOWN,
        VR_CALL_STREAM_UP,
        /** The far end changed, e.g. after it transferred the call. */
        VR_CALLER_ID_UPDATE,
        /** The call id's uuid changed. */
        VR_CALL_UUID_UPDATED,
        VR_CALL_STATS
    }

    private final RespType respType;
    private final SIPCallId callId;
    private Integer errorCode;
    private String errorStatus;
    private boolean mediaUpdateError;
    private boolean mediaTimeoutError;
    private DTMF dtmfId;
    private String displayName;
    private String displayNumber;
    private String newCallUuid;
    private VoiceCallStats callStats;

    public VoiceResponse(RespType respType, SIPCallId callId) {
        this.respType = respType;
        this.callId = callId;
    }

    public RespType getRespType() {
        return respType;
    }

    public SIPCallId getCallId() {
        return callId;
    }

    /**
     * The SIP status or stack status of an error; null when the call failed without one.
     */
    public Integer getErrorCode() {
        return errorCode;
    }

    public String getErrorStatus() {
        return errorStatus;
    }

    public void setError(Integer errorCode, String errorStatus) {
        this.errorCode = errorCode;
        this.errorStatus = errorStatus;
    }

    /**
     * Whether the error is the failure of a hold or resume, rather than of the call.
     */
    public boolean isMediaUpdateError() {
        return mediaUpdateError;
    }

    /**
     * Whether a failed hold or resume timed out, so that it may be tried again.
     */
    public boolean isMediaTimeoutError() {
        return mediaTimeoutError;
    }

    public void setMediaUpdateError(boolean mediaUpdateError, boolean mediaTimeoutError) {
        this.mediaUpdateError = mediaUpdateError;
        this.mediaTimeoutError = mediaTimeoutError;
    }

    public DTMF getDtmfId() {
        return dtmfId;
    }

    public void setDtmfId(DTMF dtmfId) {
        this.dtmfId = dtmfId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDisplayNumber() {
        return displayNumber;
    }

    public String getNewCallUuid() {
        return newCallUuid;
    }

    public void setCallerId(String displayName, String displayNumber, String newCallUuid) {
        this.displayName = displayName;
        this.displayNumber = displayNumber;
        this.newCallUuid = newCallUuid;
    }

    public VoiceCallStats getCallStats() {
        return callStats;
    }

    public void setCallStats(VoiceCallStats callStats) {
        this.callStats = callStats;
    }
}
