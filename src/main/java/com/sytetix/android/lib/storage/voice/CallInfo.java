package com.sytetix.android.lib.storage.voice;

import java.util.Date;

/**
 * One call of the call history: its server entry id ({@link #LOCAL_ENTRY_ID} for a call recorded
 * on this phone that the server's history has not yet replaced), the call's uuid, its type, when
 * it started and ended, and the other party.
 *
 * Equality is identity: the call detail screen adds copies of calls as day headers next to the
 * calls themselves and tells them apart by equality.
 */
public class CallInfo {

    /** The entry id of a call recorded on this phone and not yet known by its server entry. */
    public static final int LOCAL_ENTRY_ID = -1;

    public enum CallType {
        INCOMING_CALL("Incoming call"),
        OUTGOING_CALL("Outgoing call"),
        MISSED_CALL("Missed call"),
        /** A call that could not be set up; shown as an outgoing call. */
        ERROR_CALL("Failed call");

        private final String msg;

        CallType(String msg) {
            this.msg = msg;
        }

        public String getMsg() {
            return msg;
        }
    }

    private final int entryId;
    private final String callUUID;
    private final CallType type;
    private final Date started;
    private final Date finished;
    private final BPartyInfo bParty;

    public CallInfo(int entryId, String callUUID, CallType type, Date started, Date finished, BPartyInfo bParty) {
        this.entryId = entryId;
        this.callUUID = callUUID;
        this.type = type;
        this.started = started;
        this.finished = finished;
        this.bParty = bParty;
    }

    public CallInfo(CallInfo other) {
        this(other.entryId, other.callUUID, other.type, other.started, other.finished, other.bParty);
    }

    public int getEntryId() {
        return entryId;
    }

    public String getCallUUID() {
        return callUUID;
    }

    public CallType getType() {
        return type;
    }

    public Date getStarted() {
        return started;
    }

    /**
     * Equal to the start for a call that was not answered.
     */
    public Date getFinished() {
        return finished;
    }

    public BPartyInfo getBParty() {
        return bParty;
    }
}
