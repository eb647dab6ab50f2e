package com.sytetix.android.one.voice

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.WindowManager.LayoutParams
import android.widget.Toast

import com.sytetix.android.R
import com.sytetix.android.lib.storage.voice.VoiceCallUser
import com.sytetix.android.lib.voice.VoiceInfoManager
import com.sytetix.android.one.app.SytetixOneApplication
import com.sytetix.android.ui.app.AbstractSytetixApplication
import com.sytetix.android.ui.notification.SytetixNotification
import com.sytetix.android.ui.session.DisconnectedFragment
import com.sytetix.android.ui.util.HomeWatcher
import com.sytetix.android.ui.util.OnHomePressedListener
import com.sytetix.android.ui.util.UiUtil
import com.sytetix.android.util.AndroidOsUtil
import com.sytetix.protocol.vap.message.CallCancelNotification
import com.sytetix.protocol.vap.message.CallNotification

import java.util.logging.Logger

/**
 * Draws the incoming-call and disconnected screens as raw window overlays through WindowManager,
 * calling the fragments' onCreateView directly, so no fragment lifecycle runs.
 */
class IncomingCallOverlay : CallHelperEvents, IncomingCallFragment.Listener,
    OnHomePressedListener {
    private val log = Logger.getLogger(IncomingCallOverlay::class.java.name)

    private var context: Context? = null
    var listener: IncomingCallOverlayEvents? = null
    private var callNotification: CallNotification? = null
    private var incomingCallView: View? = null
    private var disconnectedView: View? = null
    private var disconnected: DisconnectedFragment? = null
    private var incomingCallFragment: IncomingCallFragment? = null
    private var homeWatcher: HomeWatcher? = null
    private var isOverlayForSecondCall = false
    private var callHelper: CallHelper? = null

    fun showIncomingCallOverlay(context: Context, callNotification: CallNotification) {
        log.info("Showing incoming call overlay")
        this.context = context
        this.callNotification = callNotification

        callHelper = CallHelper(this)

        // Must run before bParty is read below; the fragment receives it through its arguments
        // bundle.
        callHelper!!.getOtherParty(callNotification, null)
        callHelper!!.acquireWakeLock(context)
        val args = Bundle()
        args.putSerializable("bParty", callHelper!!.bParty)

        incomingCallFragment = IncomingCallFragment()
        incomingCallFragment!!.arguments = args
        incomingCallFragment!!.setListener(this)

        if (incomingCallFragment != null) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            incomingCallView = incomingCallFragment!!.onCreateView(inflater, null, null)
        } else {
            incomingCallView = null
        }

        if (AndroidOsUtil.isAtLeast(Build.VERSION_CODES.N)) {
            val statusBarBackground = incomingCallView?.findViewById<View>(R.id.status_bar_background)
            statusBarBackground?.visibility = View.VISIBLE
        }

        incomingCallView?.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        incomingCallView?.isFocusableInTouchMode = true
        // Returns false once clear() has run, so the key is not consumed.
        incomingCallView?.setOnKeyListener { v, keyCode, event -> callHelper?.handleKeyPress(keyCode, event) ?: false }

        // Sampled once, when shown; it is later passed to onReconnectionOverlayDismissed.
        isOverlayForSecondCall = VoiceInfoManager.getInstance().numOngoingCalls > 0

        addViewToWindow(incomingCallView, incomingCallWindowParams)
    }

    /**
     * Removes the views before context is nulled, because the window helpers need context to reach
     * WindowManager; with context gone, removal would silently do nothing.
     */
    fun clear() {
        callHelper?.releaseWakeLock()

        if (incomingCallView != null) {
            removeViewFromWindow(incomingCallView)
        }
        callNotification = null
        incomingCallView = null
        clearDisconnected()
        context = null
        isOverlayForSecondCall = false
        incomingCallFragment = null
        callHelper = null
    }

    override fun onBPartyUpdate(bParty: VoiceCallUser) {
        incomingCallFragment?.displayIncomingInformation(bParty)
    }

    override fun onMc40ProximityDelayOver() {
    }

    override fun onCallCancelled(callCancelNotification: CallCancelNotification, reason: String) {
        // Uses the application instance, so it does not depend on context, which clear() nulls.
        Toast.makeText(AbstractSytetixApplication.getInstance(), reason, Toast.LENGTH_SHORT).show()
    }

    private fun clearDisconnected() {
        if (disconnectedView != null) {
            removeViewFromWindow(disconnectedView)
        }
        if (homeWatcher != null) {
            homeWatcher!!.stopWatch()
        }
        disconnected = null
        disconnectedView = null
        homeWatcher = null
    }

    /**
     * Unlike decline, accepting does not call clear() here.
     */
    override fun incomingCallAccepted() {
        if (callNotification != null) {
            listener?.onIncomingOverlayCallAccepted(
                callNotification!!,
                VoiceActivity.AcceptType.NORMAL
            )
        }
    }

    /**
     * Notifies callHelper before clear(), because clear() sets callHelper to null.
     */
    override fun incomingCallDeclined() {
        callHelper?.incomingCallDeclined()
        clear()
    }

    override fun incomingSecondCallHoldAndAnswer() {
        if (callNotification != null) {
            listener?.onIncomingOverlayCallAccepted(
                callNotification!!,
                VoiceActivity.AcceptType.HOLD_AND_ANSWER
            )
        }
    }

    override fun incomingSecondCallEndAndAnswer() {
        if (callNotification != null) {
            listener?.onIncomingOverlayCallAccepted(
                callNotification!!,
                VoiceActivity.AcceptType.END_AND_ANSWER
            )
        }
    }

    /**
     * Returns true if this overlay was used for handling the cancelled incoming call request, false otherwise.
     */
    fun onCallCanceled(callCancelNotification: CallCancelNotification): Boolean {
        // Only a cancel whose caller_uuid matches the known bParty uuid is handled; any other
        // returns false and leaves this overlay unchanged.
        if (callHelper != null && callHelper!!.bParty != null && callHelper!!.bParty!!.uuid != null && callCancelNotification.caller_uuid == callHelper!!.bParty!!.uuid) {
            SytetixNotification.cancelIncomingCallsNotifications(context)
            callHelper!!.onCallCancelled(callCancelNotification)
            return true
        }
        return false
    }

    fun handleVapMessage(what: Int, obj: Any?) {
        // 3 shows the disconnected overlay, 106 brings the incoming call view back
        if (what == 3) {
            showDisconnectedOverlay(obj)
        } else if (what == 106) {
            clearDisconnected()
            // Re-adds the incoming view that showDisconnectedOverlay removed; nothing happens if
            // it is still attached.
            addViewToWindow(incomingCallView, incomingCallWindowParams)
        }
    }

    private fun showDisconnectedOverlay(reason: Any?) {
        // A repeated disconnect only refreshes the diagnostic code; it creates no second view or
        // home watcher.
        if (disconnected == null) {
            val context = this.context
            if (context != null) {
                // A non-String reason becomes an empty string.
                disconnected =
                    DisconnectedFragment.newInstance(if (reason is String) reason else "", false)

                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                disconnectedView = disconnected!!.onCreateView(inflater, null, null)
                val currentError = AbstractSytetixApplication
                    .getInstance().diagnosticCode
                updateDiagnosticCode(currentError.toString())
                // The disconnected view is added before the incoming view is removed, so at no
                // point is neither overlay showing.
                addViewToWindow(disconnectedView, reconnectionWindowParams)
                removeViewFromWindow(incomingCallView)
                // Home presses are watched only while the disconnected overlay is up;
                // clearDisconnected stops the watcher.
                homeWatcher = HomeWatcher(context)
                homeWatcher?.setOnHomePressedListener(this)
                homeWatcher?.startWatch()
            }
        } else {
            val currentError = AbstractSytetixApplication.getInstance().diagnosticCode
            updateDiagnosticCode(currentError.toString())
        }
    }

    private fun updateDiagnosticCode(diagnosticCode: String) {
        disconnected?.updateDiagnosticCode(diagnosticCode)
    }

    /**
     * Add and remove are guarded by isAttachedToWindow, so repeated calls are harmless;
     * WindowManager throws when adding an attached view or removing a detached one.
     */
    private fun addViewToWindow(view: View?, params: LayoutParams) {
        if (view != null && !view.isAttachedToWindow) {
            val windowManager =
                context?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
            windowManager?.addView(view, params)
        }
    }

    private fun removeViewFromWindow(view: View?) {
        if (view != null && view.isAttachedToWindow) {
            val windowManager =
                context?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
            windowManager?.removeView(view)
        }
    }

    override fun onHomePressed() {
        // Nothing is reported after clear(), since callNotification is then null.
        if (callNotification != null) {
            listener?.onReconnectionOverlayDismissed(callNotification!!, isOverlayForSecondCall)
        }
    }

    override fun onHomeLongPressed() {
        onHomePressed()
    }

    /**
     * Built anew on each read, so every addView gets fresh params.
     */
    private val incomingCallWindowParams: LayoutParams
        get() = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT,
            UiUtil.getOverlayType(),
            LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS or LayoutParams.FLAG_NOT_TOUCH_MODAL,
            PixelFormat.OPAQUE
        )

    private val reconnectionWindowParams: LayoutParams
        get() {
            // Covers the screen plus navigation and status bars, for example 1920 + 126 + 63 =
            // 2109 px; FLAG_LAYOUT_NO_LIMITS lets it extend past the screen bounds.
            val windowHeight = UiUtil.SCREEN_HEIGHT_SIZE + UiUtil.getNavigationBarHeight(
                AbstractSytetixApplication.getInstance()
            ) + AbstractSytetixApplication.getInstance()
                .resources
                .getDimensionPixelSize(R.dimen.status_bar_height)

            return LayoutParams(
                LayoutParams.MATCH_PARENT, windowHeight,
                UiUtil.getOverlayType(),
                LayoutParams.FLAG_NOT_TOUCH_MODAL or LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.OPAQUE
            )
        }

    fun processIncomingMessage(message: Message) {
        when (message.what) {
            // Does nothing unless the disconnected overlay exists.
            7, 8 -> updateDiagnosticCode(
                SytetixOneApplication.getInstance().diagnosticCode.toString()
            )
        }
    }
}
