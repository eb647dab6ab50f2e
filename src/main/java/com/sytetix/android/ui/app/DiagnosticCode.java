package com.sytetix.android.ui.app;

/**
 * What the app is going through that support may need to know, shown as a short code on the
 * disconnected screen: so far, whether a call is being rescued.
 */
public class DiagnosticCode {

    private volatile boolean inCallRescue;

    public void setInCallRescue(boolean inCallRescue) {
        this.inCallRescue = inCallRescue;
    }

    /** "CR" while a call is rescued, else empty. */
    @Override
    public String toString() {
        return inCallRescue ? "CR" : "";
    }
}
