package com.sytetix.android.ui.interapp;

import com.sytetix.android.ui.interapp.actions.ActionInfo;

/**
 * The forced logout that another app asked for with a LOGOUT link, while it runs: the splash
 * screen starts it ({@link #setActionInfo}), the logout code tells when the logout request went to
 * the server ({@link #logoutRequestSent}) and when the user is logged out ({@link #loggedOut}),
 * which hands back the calling app's success URI.
 */
public class InterappLogout {

    public static final InterappLogout INSTANCE = new InterappLogout();

    private ActionInfo actionInfo;
    private boolean logoutRequestSent;

    private InterappLogout() {
    }

    /** A forced logout for this LOGOUT action has started. */
    public synchronized void setActionInfo(ActionInfo actionInfo) {
        this.actionInfo = actionInfo;
        this.logoutRequestSent = false;
    }

    /** The LOGOUT action whose logout is under way, or null. */
    public synchronized ActionInfo getActionInfo() {
        return actionInfo;
    }

    /** The logout request went to the server; it counts only while an interapp logout is under way. */
    public synchronized void logoutRequestSent() {
        if (actionInfo != null) {
            logoutRequestSent = true;
        }
    }

    /** Whether the logout request of the interapp logout went to the server (until {@link #reset}). */
    public synchronized boolean sentLogoutRequestToServer() {
        return logoutRequestSent;
    }

    /**
     * The user is logged out: the interapp logout is done. Returns the calling app's success URI to
     * open, or null when there is none or it was already opened.
     */
    public synchronized String loggedOut() {
        String xSuccess = actionInfo != null ? actionInfo.getXSuccess() : null;
        actionInfo = null;
        return xSuccess;
    }

    /** A new session started: forgets the interapp logout and that its request was sent. */
    public synchronized void reset() {
        actionInfo = null;
        logoutRequestSent = false;
    }
}
