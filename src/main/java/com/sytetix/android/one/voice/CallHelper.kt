/*
 * Tracks the other party of one voice call and the device state around it while the call screen is
 * shown. getOtherParty builds bParty from a call URI, a VoiceCallUser or a CallNotification. For a
 * directory caller it registers this object with DirectoryCache, so later directory updates reach
 * handleNodeChange, which swaps in a richer user and tells the CallHelperEvents listener.
 * Declining, cancelling and volume keys silence the ringing through application services, and the
 * wake-lock methods and onSensorChanged share screenWakelock and the proximity state.
 */
package com.sytetix.android.one.voice

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.os.PowerManager
import android.telephony.PhoneNumberUtils
import android.text.SpannableStringBuilder
import android.view.KeyEvent
import android.widget.Toast

import com.sytetix.android.R
import com.sytetix.android.lib.storage.directory.DirectoryCache
import com.sytetix.android.lib.storage.directory.DirectoryListener
import com.sytetix.android.lib.storage.directory.DirectoryNode
import com.sytetix.android.lib.storage.voice.VoiceCallUser
import com.sytetix.android.ui.app.AbstractSytetixApplication
import com.sytetix.android.ui.notification.SytetixNotification
import com.sytetix.protocol.util.LangUtil
import com.sytetix.protocol.util.StringUtil
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId
import com.sytetix.protocol.vap.datamodel.User
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString
import com.sytetix.protocol.vap.message.CallCancelNotification
import com.sytetix.protocol.vap.message.CallNotification

import java.io.Serializable
import java.util.logging.Logger

class CallHelper(private val listener: CallHelperEvents?) : DirectoryListener, SensorEventListener {
    private val log = Logger.getLogger(CallHelper::class.java.name)
    /**
     * The other party of the call; getOtherParty and handleNodeChange replace it, and declining
     * reads its uuid.
     */
    var bParty: VoiceCallUser? = null
    var app: AbstractSytetixApplication =
        AbstractSytetixApplication.getInstance()
    var screenWakelock: PowerManager.WakeLock? = null
    private var proximityNear: Boolean = false
    private var proximityNearTimestamp: Long = 0
    val isProximityNear: Boolean
        get() = proximityNear
    /**
     * The wake lock level used by acquireIncallWakeLock; this default stays in place when the
     * reflective lookup fails.
     */
    private var proximityScreenOffWakeLockLevel = 32
    /** Use to delay button handling if too early proximity sensor get changed  */
    private var blockButtonsForEarlyProximityNear = true

    /**
     * Frees the prepared call resources and rejects the call by bParty's uuid before silencing the
     * ringer and clearing the incoming-call notifications; any lock screen activity is finished
     * last.
     */
    fun incomingCallDeclined() {
        log.info("Declined call with ${bParty?.uuid}")
        app.serviceProxy.releasePreparedCallResources()
        app.serviceProxy.voiceRejectCall(bParty?.uuid)
        Toast.makeText(app,
                AbstractSytetixApplication.getInstance()
                    .getString(R.string.voice_call_declined),
                Toast.LENGTH_SHORT).show()
        app.incomingCallNotifSvc.stopPlaying(false)
        SytetixNotification.cancelIncomingCallsNotifications(app)
        if (null != app.lockScreenActivity) {
            app.lockScreenActivity.finish()
        }
    }

    /**
     * Returns bParty, which keeps its earlier value when obj is null without a matching call URI,
     * or when obj is of any other type.
     */
    fun getOtherParty(obj: Serializable?, intent: Intent?): VoiceCallUser? {
        if (obj == null) {
            val data = intent?.data
            if (data != null && data.scheme == app.getString(R.string.sytetix_scheme_call_action)) {
                val host = data.host ?: data.schemeSpecificPart
                val ext = data.fragment
                // The number is formatted in place with the North American pattern, and any
                // fragment is appended after the extension symbol; the formatted text and the raw
                // host are passed to VoiceCallUser separately.
                val phone = SpannableStringBuilder(host)
                PhoneNumberUtils.formatNumber(phone, PhoneNumberUtils.FORMAT_NANP)
                if (!StringUtil.isNullOrEmpty(ext)) {
                    phone.append(app.getString(R.string.voice_call_phone_ext_symbol) + ext)
                }
                bParty = VoiceCallUser(phone.toString(), host, app.sessionToken, null)
            }
        } else if (obj is VoiceCallUser) {
            bParty = obj
        } else if (obj is CallNotification) {
            if (obj.callerId != null) {
                val userObjectId: DirectoryObjectId = DirectoryObjectId.createUserObjId(obj.callerId)
                // Registering this object as the listener for the caller's node makes later
                // directory loads reach nodesAdded and nodesUpdated.
                DirectoryCache.getDirectory().setActiveNode(userObjectId, this)
                val caller =
                    DirectoryCache.getDirectory().getSafeCachedNode(userObjectId)
                // A node not yet filled by the directory has no username, so the notification's
                // caller name and number are copied in to give it something to show.
                if (caller.username == null) {
                    // we need a valid and displayable name here
                    val callerName = obj.callerName
                    caller.username = SytetixCaseInsensitiveString(callerName)
                    caller.displayName = callerName
                    caller.extension = obj.callerNumber
                }
                bParty =
                    VoiceCallUser(caller, obj.callerUuid)
                bParty?.phoneNum = obj.callerNumber
                bParty?.callBy = VoiceCallUser.CallByField.CALL_BY_PHONE
            } else {
                // Without a caller id there is no directory node, so a User is built from the
                // notification's name and number alone.
                val number: String? = obj.callerNumber
                val name: String? = obj.callerName
                val username = SytetixCaseInsensitiveString(name)
                val user = User(null, username, number, number, name, number, number)
                bParty =
                    VoiceCallUser(user, AbstractSytetixApplication.getInstance().sessionToken,
                            obj.callerUuid)
                bParty?.callBy = VoiceCallUser.CallByField.CALL_BY_PHONE
            }
        }
        return bParty
    }

    override fun nodesAdded(nodes: List<DirectoryNode>?) {
        nodesUpdated(nodes)
    }

    override fun nodesUpdated(nodes: List<DirectoryNode>?) {
        handleNodeChange(nodes)
    }

    override fun nodeRemoved(node: DirectoryNode?) {
    }

    private fun handleNodeChange(nodes: List<DirectoryNode>?) {
        if (nodes != null) {
            for (node in nodes) {
                // A node matches on its extension or phone number, or when bParty's number equals
                // the node's number with +1 in front; for example, bParty "+15551234567" matches
                // node "5551234567". The first match wins.
                if (LangUtil.safeEqualsNotNull(bParty?.extension, node.extension)
                    || LangUtil.safeEqualsNotNull(bParty?.phoneNum, node.phoneNum)
                    || LangUtil.safeEqualsNotNull(bParty?.phoneNum, "+1" + node.phoneNum)
                ) {
                    bParty?.displayName = node.displayName
                    val user = VoiceCallUser(node, bParty?.uuid)
                    // A call placed by phone carries its number and CALL_BY_PHONE mode over to the
                    // replacement user.
                    if (bParty?.callBy === VoiceCallUser.CallByField.CALL_BY_PHONE) {
                        user.phoneNum = bParty?.phoneNum
                        user.callBy = VoiceCallUser.CallByField.CALL_BY_PHONE
                    }
                    bParty = user
                    listener?.onBPartyUpdate(user)
                    // only need to update once
                    break
                }
            }
        }
    }

    /**
     * Picks the timed-out or the cancelled message, passes it to the listener, then releases the
     * prepared resources and stops the incoming-call sound.
     */
    fun onCallCancelled(callCancelNotification: CallCancelNotification) {
        val cause =
                if (callCancelNotification.isTimedOut)
                    app.getString(R.string.voice_incoming_call_timed_out)
                else
                    app.getString(R.string.voice_incoming_call_cancelled)
        log.info(cause)
        listener?.onCallCancelled(callCancelNotification, cause)
        AbstractSytetixApplication.getInstance().serviceProxy.releasePreparedCallResources()
        AbstractSytetixApplication.getInstance().incomingCallNotifSvc.stopPlaying(true)
    }

    @SuppressLint("InvalidWakeLockTag")
    fun acquireWakeLock(context: Context) {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // A full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on for the incoming call,
        // and ON_AFTER_RELEASE keeps it on briefly after release; this replaces whatever lock
        // screenWakelock held before.
        screenWakelock = powerManager.newWakeLock(
                PowerManager.FULL_WAKE_LOCK or
                        PowerManager.ACQUIRE_CAUSES_WAKEUP or
                        PowerManager.ON_AFTER_RELEASE, "IncomingCall")
        screenWakelock?.acquire()
    }

    fun releaseWakeLock(): Boolean {
        val wakelockRef = screenWakelock

        if (wakelockRef != null) {
            if (wakelockRef.isHeld) {
                // Returns true only when a held lock was released;
                // RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY keeps the screen off until the proximity
                // sensor no longer reports near.
                wakelockRef.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
                return true
            }
        }
        return false
    }

    /**
     * Stops ringing and vibration if the user presses a volume key
     *
     * @param keyCode code of the pressed key
     * @param event the key event
     * @return true if a volume key was pressed
     */
    fun handleKeyPress(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN -> {
                AbstractSytetixApplication.getInstance()
                    .incomingCallNotifSvc
                    .stopRingingAndVibration()
                return true
            }
        }
        return false
    }

    fun acquireIncallWakeLock(context: Context, logId: String) {
        try {
            // The level is read by reflection from PowerManager's public static field; any failure
            // is logged and the current level is kept.
            val clsPowerManager = PowerManager::class.java
            val fieldPS = clsPowerManager
                .getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK")
            proximityScreenOffWakeLockLevel = fieldPS.getInt(null)
        } catch (th: Throwable) {
            log.warning("${logId}Impossible to get PROXIMITY_SCREEN_OFF_WAKE_LOCK")
        }
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Like acquireWakeLock, this overwrites screenWakelock, so releaseWakeLock affects only
        // the lock acquired last.
        screenWakelock =
                powerManager.newWakeLock(proximityScreenOffWakeLockLevel, this.javaClass.name)
        // not reference counted, so a single release frees it
        screenWakelock!!.setReferenceCounted(false)
        if (screenWakelock != null) {
            screenWakelock!!.acquire()
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Once one far reading has passed the delay check, the flag is cleared and every later
        // event returns here.
        if (!blockButtonsForEarlyProximityNear) {
            return
        }
        val newProximity = event.values[0]
        val newTimestamp = System.currentTimeMillis()
        // A reading of exactly 0 counts as near and records its time; any other value counts as
        // far.
        if (0.0f == newProximity) {
            proximityNear = true
            proximityNearTimestamp = newTimestamp
        } else {
            if (proximityNear && null != screenWakelock) {
                // For example, near at 1000 ms and far at 1015 ms gives 15, so the far reading is
                // dropped and proximityNear stays set; far at 1030 ms gives 30 and clears the
                // flag. Without a wake lock or an earlier near reading, a far reading goes
                // straight to the listener.
                val delay = newTimestamp - proximityNearTimestamp
                //Ignore if this event is too early
                if (delay < 20) {
                    return
                }
                //Not ignored, don't take it into account in the future
                blockButtonsForEarlyProximityNear = false
            }
            listener?.onMc40ProximityDelayOver()
            proximityNear = false
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }
}
