package com.sytetix.android.ui.interapp.actions.actionhandler;

import android.net.Uri;

import com.sytetix.android.ui.interapp.actions.Action;
import com.sytetix.android.ui.interapp.actions.ActionInfo;
import com.sytetix.android.ui.interapp.actions.actionlisteners.ActionStrategyListener;

import java.util.logging.Logger;

/**
 * Checks a link's action before it runs. An unknown action, or one that lacks a required
 * parameter, is refused: the calling app's x-error opens with errorCode and errorMessage, and its
 * callbacks are dropped so that they open only once. Otherwise the listener hears the action's
 * settings. Subclasses then run the action.
 *
 * @param <T> the listener that runs the action
 */
public class DefaultActionStrategy<T extends ActionStrategyListener> {

    private static Logger log = Logger.getLogger(DefaultActionStrategy.class.getName());

    public static final int ERROR_UNKNOWN_ACTION = 1;
    public static final int ERROR_MISSING_PARAMETER = 2;

    protected final T listener;

    public DefaultActionStrategy(T listener) {
        this.listener = listener;
    }

    /**
     * @return false when the action was refused; true when it may run, or when there is none
     */
    public boolean executeAction(ActionInfo actionInfo) {
        if (actionInfo == null) {
            return true;
        }
        if (actionInfo.getAction() == Action.UNKNOWN) {
            reportError(actionInfo, ERROR_UNKNOWN_ACTION, "Unknown action");
            return false;
        }
        String missing = actionInfo.getMissingParameter();
        if (missing != null) {
            reportError(actionInfo, ERROR_MISSING_PARAMETER, "Missing or invalid parameter " + missing);
            return false;
        }
        listener.onActionStrategySettings(actionInfo.getSettings());
        return true;
    }

    /** Refuses the action: tells the calling app through its x-error, when it gave one. */
    protected void reportError(ActionInfo actionInfo, int errorCode, String errorMessage) {
        log.warning("Inter-app action " + actionInfo.getAction() + " refused: " + errorMessage);
        Uri errorUri = actionInfo.createErrorUri(errorCode, errorMessage);
        actionInfo.resetXCallbacks();
        if (errorUri != null) {
            listener.onActionStrategyError(errorUri);
        }
    }
}
