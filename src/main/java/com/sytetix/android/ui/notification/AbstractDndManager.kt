package com.sytetix.android.ui.notification

import android.app.Notification
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.Settings

import com.sytetix.android.lib.storage.alarm.Alarm
import com.sytetix.android.ui.app.AbstractSytetixApplication
import com.sytetix.android.ui.util.LocalResourceUtil
import com.sytetix.android.ui.util.SytetixAudioManager
import com.sytetix.android.util.ZenModeObserver

import java.util.logging.Logger

/**
 * Applies the Do Not Disturb policy on an Android device. Implements the override
 * sounds for specific categories of messages, alarms, and incoming call sounds when the phone
 * is in Do Not Disturb mode.
 *
 */
abstract class AbstractDndManager
/**
 * Constructor for any android DndManager.  Specific concrete classes will actually do the work.
 * @param app The instance of the application that DndManager services
 * @param zenHandler The handler for ZenModeObserver thread
 */
(val app: AbstractSytetixApplication, zenHandler: Handler) {

    /**
     * The different sound behaviors for alarms
     */
    enum class AllowedSound {
        /**
         * Do not play the sound
         */
        SILENT,
        /**
         * Only play with a max volume override specified by the enterprise admin
         */
        OVERRIDE,
        /**
         * Play the normal sound at the volume specified by the end user.
         */
        NORMAL
    }

    enum class VolumeEvent {
        /**
         * A normal urgency text.
         */
        TEXT_STANDARD,
        /**
         * An urgent priority text
         */
        TEXT_PRIORITY,
        /**
         * A low priority alarm
         */
        ALARM_LOW,
        /**
         * A normal priority alarm
         */
        ALARM_NORMAL,
        /**
         * A high priority alarm
         */
        ALARM_HIGH,
        /**
         * A missed call
         */
        CALL_INCOMING,
        /**
         * This VolumeEvent has not been configured yet.  For instance an alarm without
         * a low, normal or high priority would result.
         */
        UNKNOWN;

        companion object {

            /**
             * Retrieve the VolumeEvent associated with an Alarm.
             * @param alarm The Alarm to retrieve the volume for.
             * @return A VolumeEvent enum that can be used to look up an Admin configurable volume.
             */
            fun getAlarm(alarm: Alarm): VolumeEvent {
                // A priority other than LOW, NORMAL or HIGH leaves UNKNOWN, which the subclass
                // volume lookup must handle.
                var event = UNKNOWN
                when (alarm.priority) {
                    Alarm.Priority.LOW -> event = ALARM_LOW
                    Alarm.Priority.NORMAL -> event = ALARM_NORMAL
                    Alarm.Priority.HIGH -> event = ALARM_HIGH
                }
                return event
            }

            /**
             * Urgent maps to TEXT_PRIORITY and everything else to TEXT_STANDARD, matching the
             * setting read by isOverrideDoNotDisturbForChat.
             */
            fun getChat(isUrgent: Boolean): VolumeEvent {
                return if (isUrgent) {
                    TEXT_PRIORITY
                } else {
                    TEXT_STANDARD
                }
            }
        }
    }

    private val log = Logger.getLogger(AbstractDndManager::class.java.name)
    private var deviceHasZenSetting: Boolean = true

    init {
        // Probing the setting clears deviceHasZenSetting on devices that lack it
        isPhoneInZenMode
        // The observer is registered only when the probe above succeeded. It watches the global
        // settings tree, where zen_mode lives, descendants included.
        if (deviceHasZenSetting) {
            val instance = AbstractSytetixApplication.getInstance()
            val observer = ZenModeObserver(zenHandler, instance)
            instance.contentResolver.registerContentObserver(Settings.Global.CONTENT_URI, true, observer)
        }
    }

    /**
     * Whether the phone is in Do Not Disturb mode.  Which blocks noise from the speaker and
     * ringer.
     * @return True if phone is on Do Not Disturb settings, otherwise false
     */
    private val isPhoneInZenMode: Boolean
        get() {
            // The flag starts true, so the first read during init does the real lookup.
            if (deviceHasZenSetting) {
                try {
                    val mode = Settings.Global.getInt(
                            AbstractSytetixApplication.getInstance().contentResolver,
                            "zen_mode")
                    // Values 1 to 3 count as Do Not Disturb; 0, negative or larger values count as
                    // off.
                    if (mode > 0 && mode <= 3) {
                        return true
                    } else {
                        return false
                    }
                } catch (e: Settings.SettingNotFoundException) {
                    // The flag is never set back to true, so after one failed lookup every later
                    // read returns false without querying. All sounds then resolve to NORMAL.
                    deviceHasZenSetting = false
                    log.warning("SettingNotFoundException " + e.message)
                    return false
                }

            } else {
                return false
            }
        }

    /**
     * @return true if the admin has turned on the switch to allow the user to override
     * mute switch.
     */
    private val isOverrideDoNotDisturbFeatureOn: Boolean
        get() = app.sharedPrefs.isOverrideMuteSwitchFeatureEnabled

    /**
     * @return whether content has flagged urgency and admin has flagged overriding that urgency.
     */
    fun isOverrideDoNotDisturbForChat(isUrgent: Boolean): Boolean {
        // Urgent chats read the priority-text setting; all others read the standard-text setting.
        // Phone state is not considered here.
        return if (isUrgent) app.sharedPrefs.isOverrideMutePriorityText else app.sharedPrefs.isOverrideMuteStandardText
    }

    /**
     * @return true if the user has allowed the Admin to override the noisy status of the phone.
     */
    abstract val isOverrideDoNotDisturbEnabled: Boolean

    /**
     * Returns the override sound to use when do not disturb is on.
     * @param volumeEvent The type of volume to be played.
     * @return Between 0.0 and 1.0 of how loud the override sound to play should be.
     */
    abstract fun getOverrideDoNotDisturbVolume(volumeEvent: VolumeEvent): Float

    /**
     * Given an alarm, returns whether the admin configuration allows overriding policy for
     * its priority.
     * @param alarm The Alarm to look up status.
     * @return True if the admin has allowed this priority of alarm to override the priority
     * of the phone.
     */
    abstract fun isOverrideDoNotDisturbForAlarm(alarm: Alarm?): Boolean

    /**
     * If the admin has turned on the settings to allow override of Do Not Disturb settings
     * for incoming calls.
     * @return If the admin has turned on the settings to allow override of Do Not Disturb settings
     * for incoming calls.
     */
    abstract val isOverrideDoNotDisturbForIncomingCall: Boolean

    /**
     * Whether or not too allow playing a sound given the current phone mode, and the admin's
     * settings for override mute switch..
     * @param alarm The Alarm that is being raised.
     * @return AllowedSound sound that the alarm is permitted to play.
     */
    private fun getAllowedAlarmSound(alarm: Alarm?): AllowedSound {
        // The phone state is read only when the feature switch is on. If either is off the alarm
        // plays NORMAL, whatever the per-alarm settings say. A null alarm is passed on unchanged
        // to the subclass check.
        if (isOverrideDoNotDisturbFeatureOn && isPhoneInZenMode) {
            if (isOverrideDoNotDisturbEnabled) {
                return if (isOverrideDoNotDisturbForAlarm(alarm)) {
                    AllowedSound.OVERRIDE
                } else {
                    log.info(
                            "Override DND is turned off for alarm, do not play sound")
                    AllowedSound.SILENT
                }
            } else {
                return AllowedSound.SILENT
            }
        } else {
            return AllowedSound.NORMAL
        }
    }

    /**
     * Whether or not too allow a chat priority text given the current phone mode, and the admin's
     * settings for override mute switch.
     * @param isPriority Whether the text is a priority URGENCY.
     * @return AllowedSound sound that chat priority text is permitted to play.
     */
    private fun getAllowedChatSound(isPriority: Boolean): AllowedSound {
        // Same gates and order as the alarm policy, with a log line for each silenced reason.
        // Starts as NORMAL so that a feature switch that is off, or a phone not in Do Not Disturb,
        // leaves it unchanged.
        var allowedSound = AllowedSound.NORMAL
        if (isOverrideDoNotDisturbFeatureOn && isPhoneInZenMode) {
            if (isOverrideDoNotDisturbEnabled) {
                if (isOverrideDoNotDisturbForChat(isPriority)) {
                    allowedSound = AllowedSound.OVERRIDE
                } else {
                    val urgency = if (isPriority) "priority" else "standard"
                    log.info(
                            "reminder User preference set to NOT override $urgency text, do not play sound")
                    allowedSound = AllowedSound.SILENT
                }
            } else {
                log.info("reminder Override DND is turned off, do not play sound")
                allowedSound = AllowedSound.SILENT
            }
        }
        return allowedSound
    }

    /**
     * Given the current state of the admin's override settings, return whether an incoming call
     * can be allowed to play its sound.
     * @return the AllowedSound status of normal, silent, or overriden for an incoming call
     */
    private val allowedMissedCallSound: AllowedSound
        get() {
            // Same gate order as the alarm and chat policies: feature switch, phone state, user
            // consent, then the incoming call setting.
            if (isOverrideDoNotDisturbFeatureOn && isPhoneInZenMode) {
                if (isOverrideDoNotDisturbEnabled) {
                    return if (isOverrideDoNotDisturbForIncomingCall) {
                        AllowedSound.OVERRIDE
                    } else {
                        log.info(
                                "Phone is in mute, and admin had not overridden incoming call sounds, so not playing missed call sound.")
                        AllowedSound.SILENT
                    }
                } else {
                    log.info(
                            "Phone is in mute, and admin has not turned on override mute switch" + "so not playing missed call sound.")
                    return AllowedSound.SILENT
                }
            } else {
                return AllowedSound.NORMAL
            }
        }

    /**
     * @return true if phone is on a Zen mode setting (DND On), and the Volalte policy overrides
     * the settings.  For informational purposes mainly.
     */
    val isZenModeAndOverride: Boolean
        get() = isPhoneInZenMode && isOverrideDoNotDisturbFeatureOn && isOverrideDoNotDisturbEnabled

    /**
     * @return true if the user preference says alarms play at the alarm volume.
     */
    open fun useAlarmVolume(): Boolean = app.sharedPrefs.useAlarmVolume

    /**
     * @return true while not authenticated with the server or while a call is active.
     */
    open fun shouldPauseReminders(): Boolean {
        // The server check comes first, so a disconnected app pauses reminders without looking at
        // call state. Either condition alone is enough to pause.
        if (app.serverConnectionState !== AbstractSytetixApplication.ServerConnectionState.AUTHENTICATED) {
            log.info("Pausing reminder when not in communication with server")
            return true
        }
        // An active, ongoing or still-ringing incoming call each pause reminders.
        if (app.voiceInfo.callInProgress()
                || app.voiceInfo.callOngoing()
                || app.voiceInfo.displayingIncomingCall()) {
            log.info("Pausing reminder when in a call")
            return true
        }
        return false
    }

    //************* Audio Section
    /**
     * plays sound from the message notification stream.
     * @param isUrgent  Identifies whether priority URGENCY. Priority URGENCY implies alarm should
     * override mute settings if the admin has allowed it.
     * @param soundUri The Uri to the sound to be played
     */
    fun playAllowedChatSound(isUrgent: Boolean, soundUri: Uri) {
        val allowedSound = getAllowedChatSound(isUrgent)
        // There is no SILENT branch, so a silenced chat plays nothing.
        when (allowedSound) {
            // The override volume is looked up for the chat's urgency, for example TEXT_PRIORITY
            // for an urgent text.
            AbstractDndManager.AllowedSound.OVERRIDE -> app.sytetixAudioManager.startAlarmChannelInAlarmStream(
                    soundUri,
                    app.dndManager.getOverrideDoNotDisturbVolume(AbstractDndManager.VolumeEvent.getChat(isUrgent)))
            AbstractDndManager.AllowedSound.NORMAL -> app.sytetixAudioManager.startMessageAudioChannel(
                    soundUri)
        }
    }

    /**
     * Plays the resource on the message notification stream if permitted.
     * @param isUrgent  Identifies whether priority URGENCY. Priority URGENCY implies alarm should
     * override mute settings if the admin has allowed it.
     * @param soundResource The R resource identifier of the Android sound to play.
     */
    fun playAllowedChatSound(isUrgent: Boolean, soundResource: Int) {
        // The resource id is turned into a Uri so that both overloads share one policy.
        val soundUri = LocalResourceUtil.getResourceUri(app, soundResource)
        playAllowedChatSound(isUrgent, soundUri)
    }

    /**
     * @param alarm Alarm to set policy based on
     * @param soundResource The R resource identifier of the Android sound to play.
     * @param forceAlarmStream Whether to preference use the alarm stream overriding volume if triggered
     */
    fun playAllowedAlarmSound(alarm: Alarm, soundResource: Int, forceAlarmStream: Boolean) {
        // NORMAL goes to the alarm stream when the user prefers alarm volume or the caller forces
        // it. Otherwise it goes to the ring stream only if ringing is enabled or Bluetooth allows
        // play through vibrate. Failing both, or on SILENT, nothing plays.
        val allowed = app.dndManager.getAllowedAlarmSound(alarm)
        when (allowed) {
            AbstractDndManager.AllowedSound.NORMAL -> if (useAlarmVolume() || forceAlarmStream) {
                app.sytetixAudioManager.startAlarmAudioChannel(soundResource)
            } else if (SytetixAudioManager.isRingingEnabled || app.canPlayThroughVibrateWithBluetooth()) {
                app.sytetixAudioManager.startRingStreamAlarmChannel(soundResource)
            }
            AbstractDndManager.AllowedSound.OVERRIDE -> app.sytetixAudioManager.startAlarmChannelInAlarmStream(
                    soundResource,
                    app.dndManager.getOverrideDoNotDisturbVolume(AbstractDndManager.VolumeEvent.getAlarm(alarm)))
        }
    }

    /**
     * Policy that depending on the settings set by the admin, can override the phone mute switch
     * and play the alternative sound.
     *
     * @param soundFileName The location on disk of the sound to play
     */
    fun playAllowedIncomingCallSound(soundFileName: String) {
        // SILENT has no branch and plays nothing. Incoming and missed calls share the same policy.
        val allowedMissedCallSound = app.dndManager.allowedMissedCallSound
        when (allowedMissedCallSound) {
            AbstractDndManager.AllowedSound.OVERRIDE -> app.sytetixAudioManager.startVoiceAudioChannelInAlarmStream(
                    soundFileName,
                    getOverrideDoNotDisturbVolume(AbstractDndManager.VolumeEvent.CALL_INCOMING))
            AbstractDndManager.AllowedSound.NORMAL -> app.sytetixAudioManager.startVoiceAudioChannel(
                    soundFileName)
        }
    }

    /**
     * Policy that depending on the settings set by the admin, can override the phone mute switch
     * and play the alternative sound.
     *
     * @param soundResourceId The R.raw.* that resolves to the sound to play
     */
    fun playAllowedMissedCallSound(soundResourceId: Int) {
        val allowedMissedCallSound = app.dndManager.allowedMissedCallSound
        when (allowedMissedCallSound) {
            // A missed call plays on the message channel but takes the CALL_INCOMING override
            // volume.
            AbstractDndManager.AllowedSound.OVERRIDE -> app.sytetixAudioManager.startMessageAudioChannelInAlarmStream(
                    soundResourceId,
                    app.dndManager.getOverrideDoNotDisturbVolume(
                            AbstractDndManager.VolumeEvent.CALL_INCOMING))
            AbstractDndManager.AllowedSound.NORMAL -> app.sytetixAudioManager.startMessageAudioChannel(
                    soundResourceId)
        }
    }

    /**
     * Plays the appropriate disconnect sound using policy.
     *
     * @param soundResourceUri The Uri of the resource to play
     */
    fun playAllowedDisconnectedSound(soundResourceUri: Uri) {
        // A disconnect follows the same rules as a priority text. An override plays at
        // overrideMuteVolume rather than a per-event volume and repeats
        // reconnectFailureToneRepeats times.
        val allowedSound = getAllowedChatSound(true)
        when (allowedSound) {
            AbstractDndManager.AllowedSound.OVERRIDE -> {
                app.sytetixAudioManager.startDisconnectAudioChannel(soundResourceUri, app.sharedPrefs.reconnectFailureToneRepeats, app.sharedPrefs.overrideMuteVolume)
                return
            }
            AbstractDndManager.AllowedSound.NORMAL -> {
                app.sytetixAudioManager.playDisconnectAudioFile(soundResourceUri, app.sharedPrefs.reconnectFailureToneRepeats)
                return
            }
        }
    }
    //************* Notifier Section

    /**
     * Using policy, plays the appropriate Notification sound for an incoming chat.
     * @param soundResource The R resource identifier of the Android sound to play.
     * @param isUrgent Identifies whether the chat is priority URGENCY, and whether to override muting.
     * @param notificationBuilder Notification builder to put sound on if policy allows.
     */
    fun playAllowedFcmChatSound(soundResource: Int,
                                      isUrgent: Boolean,
                                      notificationBuilder: Notification.Builder) {
        // The resource id is converted to a Uri and then follows the Uri overload's policy.
        val soundUri = LocalResourceUtil.getResourceUri(app, soundResource)
        playAllowedFcmChatSound(soundUri, isUrgent, notificationBuilder)
    }

    /**
     * Using policy, plays the appropriate Notification sound for an incoming chat.
     * @param soundUri The Locator to the Android sound to play.
     * @param isUrgent Identifies whether the chat is priority URGENCY, and whether to override muting.
     * @param notificationBuilder Notification builder to put sound on if policy allows.
     */
    fun playAllowedFcmChatSound(soundUri: Uri,
                                      isUrgent: Boolean,
                                      notificationBuilder: Notification.Builder) {
        // This path skips the feature switch and the Do Not Disturb check: the per-urgency admin
        // flag alone sends the sound to the alarm stream at overrideMuteVolume. The builder then
        // gets no sound, so the sound is never played twice.
        if (isOverrideDoNotDisturbForChat(isUrgent)) {
            app.sytetixAudioManager.startAlarmChannelInAlarmStream(soundUri, app.sharedPrefs.overrideMuteVolume)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            app.sytetixAudioManager.startMessageAudioChannel(soundUri)
        } else {
            notificationBuilder.setSound(soundUri)
        }
    }

    /**
     * Using policy, the appropriate Notification sound for an incoming alarm.
     *
     * @param soundUri The Uri to a local app resource/alarm file representing the sound to play
     * @param notificationBuilder Notification builder to put sound on if policy allows.
     */
    fun playAllowedFcmAlarmSound(soundUri: Uri,
                                       notificationBuilder: Notification.Builder) {
        // Only the user's override consent is checked here, not the feature switch or the phone's
        // Do Not Disturb state. When it holds, the alarm plays at overrideMuteVolume.
        if (isOverrideDoNotDisturbEnabled) {
            log.info("reminder overriding dnd for this chat so playing on alarm channel")
            app.sytetixAudioManager.startAlarmChannelInAlarmStream(soundUri,
                    app.sharedPrefs.overrideMuteVolume)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // With no alarm-volume preference and ringing disabled, nothing plays on API 26 and
            // later.
            if (useAlarmVolume()) {
                // NO_VOLUME_MODIFIER leaves the alarm-stream volume as the user set it.
                app.sytetixAudioManager.startAlarmChannelInAlarmStream(
                        soundUri,
                        SytetixAudioManager.NO_VOLUME_MODIFIER)
            } else if (SytetixAudioManager.isRingingEnabled) {
                app.sytetixAudioManager.startRingStreamAlarmChannel(soundUri)
            }
        } else {
            notificationBuilder.setSound(soundUri)
        }
    }
}
