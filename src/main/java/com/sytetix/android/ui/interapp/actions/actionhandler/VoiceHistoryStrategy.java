/*
 * Runs a call-history link. Once the base strategy accepts the action, it tells the listener to
 * show the call history and reports success.
 */
package com.sytetix.android.ui.interapp.actions.actionhandler;

import com.sytetix.android.ui.interapp.actions.ActionInfo;
import com.sytetix.android.ui.interapp.actions.actionlisteners.VoiceHistoryStrategyListener;

/**
 * Runs a VOICE_HISTORY link: the listener shows the call history.
 */
public class VoiceHistoryStrategy extends DefaultActionStrategy<VoiceHistoryStrategyListener> {

    public VoiceHistoryStrategy(VoiceHistoryStrategyListener listener) {
        super(listener);
    }

    @Override
    public boolean executeAction(ActionInfo actionInfo) {
        // A null action is refused before the base class sees it. When the base refuses, the
        // listener is never told.
        if (actionInfo == null || !super.executeAction(actionInfo)) {
            return false;
        }
        listener.onVoiceHistoryStrategyAction();
        return true;
    }
}
