package com.sytetix.android.lib.storage.voice;

import java.util.Date;

/**
 * One row of the call history list: the latest call with one party, and how many of the listed
 * calls with that party are of the same type (the count shown after "Missed call").
 */
public class AggregatedCallInfo {

    private CallInfo latest;
    private int numCalls;

    /**
     * For rows that stand for no call, such as the list's "load more" row.
     */
    protected AggregatedCallInfo() {
    }

    AggregatedCallInfo(CallInfo latest, int numCalls) {
        this.latest = latest;
        this.numCalls = numCalls;
    }

    public BPartyInfo getBParty() {
        return latest.getBParty();
    }

    public CallInfo.CallType getType() {
        return latest.getType();
    }

    public Date getStarted() {
        return latest.getStarted();
    }

    public int getNumCalls() {
        return numCalls;
    }

    public String getCallUUID() {
        return latest.getCallUUID();
    }

    /**
     * The latest call's entry id, {@link CallInfo#LOCAL_ENTRY_ID} while the server does not know it.
     */
    public int getEntryId() {
        return latest.getEntryId();
    }
}
