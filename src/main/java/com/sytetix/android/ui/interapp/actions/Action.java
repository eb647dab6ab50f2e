package com.sytetix.android.ui.interapp.actions;

/**
 * What a sytetix:// link from another app asks for, named by the link's host
 * (sytetix://voice_history, or sytetix://voice-history). UNKNOWN is any other link.
 */
public enum Action {
    CONFIG, AUTOCONFIG, LOGOUT, VOICE, VOICE_HISTORY, UNKNOWN;

    /** The action with this name, ignoring case and reading '-' as '_'; UNKNOWN when there is none. */
    public static Action fromName(String name) {
        if (name != null) {
            String wanted = name.replace('-', '_');
            for (Action action : values()) {
                if (action != UNKNOWN && action.name().equalsIgnoreCase(wanted)) {
                    return action;
                }
            }
        }
        return UNKNOWN;
    }
}
