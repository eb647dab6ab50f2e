package com.sytetix.android.one.voice

import com.sytetix.android.lib.storage.voice.VoiceCallUser
import com.sytetix.protocol.vap.message.CallCancelNotification

/**
 * Callbacks that CallHelper raises during a call.
 */
interface CallHelperEvents {
    /**
     * Called after bParty is replaced from a matching directory node.
     */
    fun onBPartyUpdate(bParty: VoiceCallUser)

    /**
     * The call was cancelled externally, it can be a timeout
     */
    fun onCallCancelled(callCancelNotification: CallCancelNotification,
                        reason: String)

    /**
     * The proximity sensor reported a far reading that was not ignored as too early.
     */
    fun onMc40ProximityDelayOver()
}
