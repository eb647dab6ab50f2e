package com.sytetix.android.ui.interapp.actions.actionlisteners;

import android.net.Uri;

import com.sytetix.android.ui.interapp.actions.ActionSettings;

/**
 * Hears how an inter-app action strategy runs a link's action.
 */
public interface ActionStrategyListener {

    /** The settings of the action that is about to run. */
    void onActionStrategySettings(ActionSettings actionSettings);

    /** The action was refused; the URI (the calling app's x-error) takes the user back to that app. */
    void onActionStrategyError(Uri errorUri);
}
