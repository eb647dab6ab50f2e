package com.sytetix.android.ui.session;

/**
 * Whether a login request is on its way to the server, so that a second one is not sent.
 */
public class LoginRequestTracker {

    public static final LoginRequestTracker INSTANCE = new LoginRequestTracker();

    private volatile boolean loginRequestInFlight;

    private LoginRequestTracker() {
    }

    public boolean isLoginRequestInFlight() {
        return loginRequestInFlight;
    }

    public void loginRequestSent() {
        loginRequestInFlight = true;
    }

    /** The answer came, or the request can no longer be answered. */
    public void reset() {
        loginRequestInFlight = false;
    }
}
