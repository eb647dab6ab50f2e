package com.sytetix.android.ui.interapp.actions;

import android.net.Uri;

import com.sytetix.protocol.util.StringUtil;

import java.io.Serializable;
import java.util.Objects;

/**
 * How a link's action runs and returns to the calling app, from the link's parameters:
 * the x-callback-url callbacks x-success, x-error and x-cancel; mode=modal (the app goes back to
 * the caller when done) or normal; force=true (a LOGOUT without asking the user) and
 * fastForce=true (the caller's success URI opens before the forced logout has finished).
 */
public class ActionSettings implements Serializable {

    public enum RunMode {
        NORMAL, MODAL
    }

    public static final String X_SUCCESS = "x-success";
    public static final String X_ERROR = "x-error";
    public static final String X_CANCEL = "x-cancel";
    public static final String MODE = "mode";
    public static final String FORCE = "force";
    public static final String FAST_FORCE = "fastForce";

    private String xSuccess;
    private String xError;
    private String xCancel;
    private RunMode mode = RunMode.NORMAL;
    private boolean forceAction;
    private boolean fastForceAction;

    ActionSettings() {
    }

    ActionSettings(Uri uri) {
        xSuccess = uri.getQueryParameter(X_SUCCESS);
        xError = uri.getQueryParameter(X_ERROR);
        xCancel = uri.getQueryParameter(X_CANCEL);
        if (RunMode.MODAL.name().equalsIgnoreCase(uri.getQueryParameter(MODE))) {
            mode = RunMode.MODAL;
        }
        forceAction = Boolean.parseBoolean(uri.getQueryParameter(FORCE));
        fastForceAction = Boolean.parseBoolean(uri.getQueryParameter(FAST_FORCE));
    }

    public boolean hasSuccessUri() {
        return !StringUtil.isNullOrEmpty(xSuccess);
    }

    public String getXSuccess() {
        return xSuccess;
    }

    public void setXSuccess(String xSuccess) {
        this.xSuccess = xSuccess;
    }

    public String getXError() {
        return xError;
    }

    public String getXCancel() {
        return xCancel;
    }

    public RunMode getMode() {
        return mode;
    }

    public void setMode(RunMode mode) {
        this.mode = mode;
    }

    public boolean isForceAction() {
        return forceAction;
    }

    public boolean isFastForceAction() {
        return fastForceAction;
    }

    /** Drops the callbacks, once the calling app has been answered. */
    void resetXCallbacks() {
        xSuccess = null;
        xError = null;
        xCancel = null;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ActionSettings)) {
            return false;
        }
        ActionSettings other = (ActionSettings) o;
        return Objects.equals(xSuccess, other.xSuccess) && Objects.equals(xError, other.xError)
                && Objects.equals(xCancel, other.xCancel) && mode == other.mode
                && forceAction == other.forceAction && fastForceAction == other.fastForceAction;
    }

    @Override
    public int hashCode() {
        return Objects.hash(xSuccess, xError, xCancel, mode, forceAction, fastForceAction);
    }
}
