package com.sytetix.android.ui.voice.message;

import com.sytetix.protocol.vap.message.CallNotification;

/**
 * An incoming call announced while another call goes on: the announcement with the id of that
 * other call.
 */
public class SecondCallNotification extends CallNotification {

    private final String ongoingCallId;

    public SecondCallNotification(CallNotification callNotification, String ongoingCallId) {
        super(callNotification);
        this.ongoingCallId = ongoingCallId;
    }
}
