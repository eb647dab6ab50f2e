package com.sytetix.android.ui.interapp.actions.actionlisteners;

import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.interapp.actions.VoiceActionInfo;

/**
 * Runs what a VOICE link asks for. Each method returns whether the action was carried out.
 */
public interface VoiceStrategyListener extends ActionStrategyListener {

    /** Call the directory user. */
    boolean onVoiceStrategyActionUser(DirectoryNode user);

    /** Call the number. */
    boolean onVoiceStrategyActionCallNumber(String phoneNumber);

    /** Take the call that the link names by its uuid and caller id. */
    boolean onVoiceStrategyActionAnswerCall(VoiceActionInfo voiceActionInfo);

    /** Open the keypad. */
    boolean onVoiceStrategyActionDialer();
}
