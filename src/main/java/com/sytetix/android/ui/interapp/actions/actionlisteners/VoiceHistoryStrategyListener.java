package com.sytetix.android.ui.interapp.actions.actionlisteners;

/**
 * Runs what a VOICE_HISTORY link asks for.
 */
public interface VoiceHistoryStrategyListener extends ActionStrategyListener {

    /** Show the call history. */
    void onVoiceHistoryStrategyAction();
}
