package com.sytetix.android.one.voice

import com.sytetix.protocol.vap.message.CallNotification

/**
 * Callbacks from IncomingCallOverlay; all three accept actions arrive through
 * onIncomingOverlayCallAccepted, told apart by acceptType.
 */
interface IncomingCallOverlayEvents {
    fun onIncomingOverlayCallAccepted(
        callNotification: CallNotification,
        acceptType: VoiceActivity.AcceptType
    )

    /**
     * Denotes that the reconnection overlay view was dismissed.
     *
     * @param callNotification      the notification associated with the incoming call.
     * @param forSecondIncomingCall whether the overlay was shown for a second incoming call.
     */
    fun onReconnectionOverlayDismissed(
        callNotification: CallNotification,
        forSecondIncomingCall: Boolean
    )
}
