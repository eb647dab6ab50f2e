/*
 * Supplies Sytetix One's answers to the do-not-disturb override questions that AbstractDndManager
 * asks, reading each one from the app's stored preferences. The alarm and volume lookups branch on
 * alarm priority or event type, map each case to its own stored setting, and fall back to a
 * neutral value for anything unmapped.
 */
package com.sytetix.android.one.notification

import android.os.Handler

import com.sytetix.android.lib.storage.alarm.Alarm
import com.sytetix.android.ui.app.AbstractSytetixApplication
import com.sytetix.android.ui.notification.AbstractDndManager
import com.sytetix.android.ui.util.SytetixAudioManager

/**
 * A class to handle device DND settings for Sytetix One.
 */
class SytetixOneDndManager(application: AbstractSytetixApplication, zenHandler: Handler) :
        AbstractDndManager(application, zenHandler) {

    override val isOverrideDoNotDisturbEnabled: Boolean get() {
        return app.sharedPrefs.isOverrideMuteSwitchFeatureEnabled()
    }

    override val isOverrideDoNotDisturbForIncomingCall: Boolean get() {
        return app.preferenceStorage.isSysOverrideMuteIncoming()
    }

    /**
     * A null alarm gives a null priority, so it lands in the else branch and returns false, as
     * does any priority other than LOW, NORMAL or HIGH.
     */
    override fun isOverrideDoNotDisturbForAlarm(alarm: Alarm?): Boolean {
        return when (alarm?.priority) {
            Alarm.Priority.LOW ->  app.preferenceStorage.isSysOverrideMuteAlarmLow()
            Alarm.Priority.NORMAL -> app.preferenceStorage.isSysOverrideMuteAlarmMed()
            Alarm.Priority.HIGH -> app.preferenceStorage.isSysOverrideMuteAlarmHigh()
            else -> false
        }
    }

    /**
     * Each listed volume event reads its own stored float; any other event yields
     * SytetixAudioManager.NO_VOLUME_MODIFIER.
     */
    override fun getOverrideDoNotDisturbVolume(volumeChoice: AbstractDndManager.VolumeEvent): Float {
        return when (volumeChoice) {
            AbstractDndManager.VolumeEvent.TEXT_STANDARD -> app.preferenceStorage.getSysOverrideMuteTextVolume()
            AbstractDndManager.VolumeEvent.TEXT_PRIORITY -> app.preferenceStorage.getSysOverrideMutePriorityTextVolume()
            AbstractDndManager.VolumeEvent.ALARM_LOW -> app.preferenceStorage.getSysOverrideMuteAlarmLowVolume()
            AbstractDndManager.VolumeEvent.ALARM_NORMAL -> app.preferenceStorage.getSysOverrideMuteAlarmMedVolume()
            AbstractDndManager.VolumeEvent.ALARM_HIGH -> app.preferenceStorage.getSysOverrideMuteAlarmHighVolume()
            AbstractDndManager.VolumeEvent.CALL_INCOMING -> app.preferenceStorage.getSysOverrideMuteIncomingVolume()
            else -> SytetixAudioManager.NO_VOLUME_MODIFIER
        }
    }



}
