package com.sytetix.android.ui.interapp.actions;

import android.net.Uri;

/**
 * A VOICE link. sytetix://voice?number=NUMBER calls the number (a directory user when it is one's
 * extension); sytetix://voice?uuid=UUID&callerIdNumber=NUMBER&callerIdName=NAME takes the call
 * that the calling app holds under that uuid; sytetix://voice alone opens the keypad.
 */
public class VoiceActionInfo extends ActionInfo {

    public static final String NUMBER = "number";
    public static final String UUID = "uuid";
    public static final String CALLER_ID_NUMBER = "callerIdNumber";
    public static final String CALLER_ID_NAME = "callerIdName";

    private final String uuid;
    private final String number;
    private final String name;

    VoiceActionInfo(Uri uri) {
        super(Action.VOICE, uri);
        uuid = getParameter(uri, UUID);
        if (uuid != null) {
            number = getParameter(uri, CALLER_ID_NUMBER);
            name = getParameter(uri, CALLER_ID_NAME);
        } else {
            number = getParameter(uri, NUMBER);
            name = null;
        }
    }

    /** Whether the link names a call to take (it has a uuid parameter, even an empty one). */
    public boolean isAnswerCall() {
        return uuid != null;
    }

    public String getUuid() {
        return uuid;
    }

    /** The number to call, or for a call to take the caller's number. */
    public String getNumber() {
        return number;
    }

    /** The caller's name, for a call to take. */
    public String getName() {
        return name;
    }
}
