package com.sytetix.android.ui.interapp.actions;

import android.net.Uri;

import com.sytetix.protocol.util.StringUtil;

import java.io.Serializable;
import java.util.logging.Logger;

/**
 * An action that another app asks for with a link in the x-callback-url style,
 * sytetix://ACTION?PARAMETERS&x-success=URI&x-error=URI&x-cancel=URI: the action (see
 * {@link Action}), its {@link ActionSettings} and, in the subclasses, the action's own parameters.
 * It travels in intents, so it keeps the link's values, not the Uri.
 */
public class ActionInfo implements Serializable {

    private static Logger log = Logger.getLogger(ActionInfo.class.getName());

    public static final String SCHEME = "sytetix";

    private final Action action;
    private final ActionSettings settings;

    protected ActionInfo(Action action, Uri uri) {
        this.action = action;
        this.settings = uri != null ? new ActionSettings(uri) : new ActionSettings();
    }

    /**
     * Reads a link. A link of another scheme, or with no action the app knows, is UNKNOWN.
     *
     * @return the action info, or null for a null uri
     */
    public static ActionInfo createFromUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        if (!SCHEME.equalsIgnoreCase(uri.getScheme()) || !uri.isHierarchical()) {
            return new ActionInfo(Action.UNKNOWN, null);
        }
        Action action = Action.fromName(uri.getHost());
        log.info("Inter-app action " + action + " from " + uri);
        switch (action) {
            case CONFIG:
                return new ConfigActionInfo(uri);
            case AUTOCONFIG:
                return new AutoConfigActionInfo(uri);
            case VOICE:
                return new VoiceActionInfo(uri);
            default:
                return new ActionInfo(action, uri);
        }
    }

    public Action getAction() {
        return action;
    }

    public ActionSettings getSettings() {
        return settings;
    }

    /** Whether the action runs without asking the user (force=true). */
    public boolean isForced() {
        return settings.isForceAction();
    }

    public boolean isForcedLogout() {
        return action == Action.LOGOUT && isForced();
    }

    public String getXSuccess() {
        return settings.getXSuccess();
    }

    /** Drops the calling app's callbacks, once it has been answered, so that none opens again. */
    public void resetXCallbacks() {
        settings.resetXCallbacks();
    }

    /** The calling app's x-cancel URI, or null when it gave none. */
    public Uri createCancelUri() {
        String xCancel = settings.getXCancel();
        return StringUtil.isNullOrEmpty(xCancel) ? null : Uri.parse(xCancel);
    }

    /**
     * The calling app's x-error URI with errorCode and errorMessage added, as x-callback-url asks,
     * or null when it gave none.
     */
    public Uri createErrorUri(int errorCode, String errorMessage) {
        String xError = settings.getXError();
        if (StringUtil.isNullOrEmpty(xError)) {
            return null;
        }
        return Uri.parse(xError).buildUpon()
                .appendQueryParameter("errorCode", String.valueOf(errorCode))
                .appendQueryParameter("errorMessage", errorMessage)
                .build();
    }

    /** The name of a required parameter that the link lacks or gives wrongly, or null. */
    public String getMissingParameter() {
        return null;
    }

    /** The link's parameter, or null when it has none. */
    protected static String getParameter(Uri uri, String name) {
        return uri.getQueryParameter(name);
    }
}
