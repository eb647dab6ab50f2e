package com.sytetix.android.ui.voice.service;

/**
 * Hears when an incoming call stops being announced: answered, declined, rejected or given up
 * by its caller.
 */
public interface IncomingCallNotificationServiceListener {
    /** @param uuid the uuid of the call that is no longer announced */
    void onIncomingCallNotificationStopped(String uuid);
}
