package com.sytetix.android.one.alarms

import android.content.Context
import android.os.Message

import com.sytetix.android.lib.storage.alarm.Alarm
import com.sytetix.android.lib.storage.alarm.AlarmStorage
import com.sytetix.android.lib.system.ErrorReport
import com.sytetix.android.ui.alarms.ActiveEventsNotificationManager
import com.sytetix.android.ui.alarms.EventUtil
import com.sytetix.android.ui.app.AbstractSytetixApplication
import com.sytetix.android.ui.notification.SytetixNotification
import com.sytetix.protocol.vap.message.Ack
import com.sytetix.protocol.vap.message.WctpReply
import com.sytetix.protocol.vap.message.WctpStatus

import java.util.LinkedHashMap
import java.util.logging.Logger

/**
 * Sytetix One-specific additions to the base alarm notification manager
 */
class SytetixOneActiveEventsNotificationManager : ActiveEventsNotificationManager() {
    private val log = Logger.getLogger(javaClass.name)
    /**
     * This holds a status for each alarm id until the alarm's work is done, its retries run out,
     * or the alarms are cleared.
     */
    private val serverMessageManager = ActiveEventsServerMessageManager()

    override fun shouldNotificationChannelVibrate(): Boolean {
        // The notification channel never vibrates
        return false
    }

    override fun checkCanStillVibrate(alarm: Alarm): Boolean {
        // Vibration is still possible as long as the alarm has a vibration pattern
        val context = AbstractSytetixApplication.getInstance()
        val data = SytetixNotification.getAlarmNotificationData(alarm, context)

        return data.vibrationPattern !== SytetixNotification.VibrationPattern.NONE
    }

    /**
     * An alarm counts as handled while its entry exists, even after its work is done and before
     * the entry is pruned.
     */
    override fun isAlarmBeingHandled(alarmId: String) =
        serverMessageManager.alarmIdMessageStatusMap.containsKey(alarmId)

    /**
     * Processes the choice the user selected for the alarm.
     * Handles forcible user log out, handles action specific uri if available, and finally handles sending messages to the server.
     *
     * @param context       The context
     * @param alarm         The alarm for which the user made a choice
     * @param actionIndex   The index of the choice the user selected
     */
    override fun onUserAlarmChoice(context: Context, alarm: Alarm, actionIndex: Int) {
        if (!handleForcedLogoutChoice(context, alarm, actionIndex)) {
            // Check whether the choice at the given action index has a uri that needs handling.
            val choices = EventUtil.getChoices(
                    context,
                    AbstractSytetixApplication.getInstance().hasVoiceSupport(),
                    alarm
            )

            // The index is range-checked here. An out-of-range index skips only the URI handling
            // and is still recorded below.
            if (actionIndex >= 0 && choices.size > actionIndex) {
                val choice = choices[actionIndex]
                val actionUri = choice.actionUri

                if (actionUri != null && actionUri.isNotEmpty()) {
                    EventUtil.handleChoiceUri(AbstractSytetixApplication.getInstance().currentActivity,
                            choices[actionIndex].actionUri)
                }
            }
        }
        // The choice is queued and sent even when the forced-logout handler took the choice.
        serverMessageManager.addAlarmChoice(alarm, actionIndex)
        serverMessageManager.sendMessages(context)
    }

    override fun onInitialAlarmsReady(context: Context) {
        // Send any pending read receipts and alarm choices
        serverMessageManager.sendMessages(context)
    }

    override fun processIncomingMessage(context: Context, message: Message) {
        // The base class processes the message before the Sytetix One handling.
        super.processIncomingMessage(context, message)

        when (message.what) {
            // Codes 12 and 100 take the same failure path.
            12, 100 -> {
                onSendError(context, message)
            }
            106 -> serverMessageManager.sendMessages(context)
            304 -> onChoiceAckResponse(context, message)
            // A WctpStatus object refreshes from storage. An Ack object is treated as a read
            // receipt acknowledgement.
            301 -> {
                when (message.obj) {
                    is WctpStatus -> refreshData(context)
                    is Ack -> onStatusAckResponse(context, message)
                }
            }
        }
    }

    public fun onSendError(context: Context, message: Message) {
        serverMessageManager.handleFailure(context, message)
        checkIfDoneSendingMessages(context)
    }

    /**
     * Handle the response for the given ack message.  The ack should correspond to a message for the choice that the user made.
     *
     * @param message      Message received from the server.
     */
    public fun onChoiceAckResponse(context: Context, message: Message) {
        val msgKey = (message.obj as Ack).msgKey
        updateActiveEventCount(context)

        serverMessageManager.alarmIdMessageStatusMap.forEach { (alarmId, status) ->
            val unsentAlarm = AlarmStorage.getInstance().getAlarm(alarmId)
            val unsentMsgKey = unsentAlarm?.request?.msgKey

            // Every entry whose stored request shares this msgKey is marked, not just the first.
            if (unsentMsgKey == msgKey) {
                log.info("A successful alarm reply was received for a retry alarm: $alarmId")
                status.choiceSuccess = true
            }
        }

        checkIfDoneSendingMessages(context)
    }

    private fun onStatusAckResponse(context: Context, message: Message) {
        val msgKey = (message.obj as Ack).msgKey
        updateActiveEventCount(context)
        serverMessageManager.onReadReceiptAcked(context, msgKey)
        checkIfDoneSendingMessages(context)
    }

    /**
     * Updates the message queue to match the alarm storage, then updates the active event count.
     *
     * @param context       The context
     */
    public override fun refreshData(context: Context) {
        // Remove successful messages from the queue
        serverMessageManager.removeSuccessfulMessages()
        checkIfDoneSendingMessages(context)
        updateActiveEventCount(context)
    }

    /**
     * With no work remaining, the base alarms are cleared, and clearAlarms also empties the queue.
     */
    private fun checkIfDoneSendingMessages(context: Context) {
        if (!serverMessageManager.hasWorkRemaining()) {
            log.info("No pending alarm choices left. Clearing data")
            clearAlarms(context)
        }
    }

    public override fun clearAlarms(context: Context) {
        super.clearAlarms(context)
        serverMessageManager.clearQueue()
    }

    private class ActiveEventsServerMessageManager {
        var alarmIdMessageStatusMap: MutableMap<String, MessageStatus> = LinkedHashMap()
        private val log = Logger.getLogger(javaClass.name)

        fun hasWorkRemaining(): Boolean {
            alarmIdMessageStatusMap.forEach { (_, status) ->
                if (status.hasWorkRemaining()) {
                    return true
                }
            }
            return false
        }

        fun clearQueue() {
            alarmIdMessageStatusMap.clear()
        }

        fun addAlarmChoice(alarm: Alarm, choice: Int) {
            // Record the choice together with the read state of the stored copy of the alarm,
            // replacing any earlier entry for the same alarm.
            val retrievedAlarm = AlarmStorage.getInstance().getAlarm(alarm.id)
            val id = retrievedAlarm.id
            // A new MessageStatus starts its sent counters at zero, so a repeated choice for the
            // same alarm restarts its retries.
            alarmIdMessageStatusMap[id] = MessageStatus(choice, retrievedAlarm.isRead)
        }

        /**
         * Sends the read receipts and choices for the alarms in the map, removing alarms whose read receipt retries are used up.
         */
        fun sendMessages(context: Context) {
            val currentApplication = AbstractSytetixApplication.getInstance()
            // Only send when a user is logged in
            val userId = currentApplication.loggedInUserId
            if (userId != null) {
                val keysToRemove = mutableSetOf<String>()
                alarmIdMessageStatusMap.forEach { (alarmId, status) ->
                    val alarm = AlarmStorage.getInstance().getAlarm(alarmId)

                    if (alarm != null) {
                        // The order matters. A choice is only sent once the read receipt has
                        // succeeded. When the receipt sends are exhausted, the entry is dropped
                        // without any choice being sent.
                        when {
                            status.readSuccess -> sendChoice(context, alarm)
                            status.readReceiptSentCount >= MAX_RETRY_COUNT -> keysToRemove.add(alarmId)
                            else -> sendReadReceipt(alarm)
                        }
                    }
                }
                // Keys are removed after the loop because removing them from a LinkedHashMap while
                // iterating it with forEach would throw ConcurrentModificationException.
                keysToRemove.forEach { alarmIdMessageStatusMap.remove(it) }
            } else {
                log.info("No logged in user. Waiting until reconnection to send alarm choices")
            }
        }

        /**
         * Sends read receipt for alarm.  Ensures that the server connection is ready.
         */
        private fun sendReadReceipt(alarm: Alarm) {
            val currentApplication = AbstractSytetixApplication.getInstance()
            if (currentApplication.isServerConnectionReady) {
                log.info("Server connection ready, sending read receipt")
                val status = alarmIdMessageStatusMap[alarm.id]!!
                // The count rises only when the connection is ready, so sends deferred for a
                // missing connection never count against MAX_RETRY_COUNT.
                status.readReceiptSentCount++

                EventUtil.sendReadReceiptForAlarm(alarm)
            } else {
                log.info("Server connection not ready. Will send read receipt on connection resumed")
            }
        }

        /**
         * Sends alarm choice.  Ensures that the server connection is ready.
         */
        fun sendChoice(context: Context, alarm: Alarm) {
            val currentApplication = AbstractSytetixApplication.getInstance()
            if (currentApplication.isServerConnectionReady) {
                log.info("Server connection ready, sending user choice")

                val status = alarmIdMessageStatusMap[alarm.id]

                if (status != null) {
                    // Choices are rebuilt from a copy made from the alarm's request. choiceIndex
                    // must index this list the same way it indexed the list the user picked from;
                    // an index outside it sends nothing.
                    val alarmCopy = Alarm(alarm.request)
                    val choice = EventUtil.getChoices(
                            context,
                            AbstractSytetixApplication.getInstance().hasVoiceSupport(),
                            alarmCopy
                    ).getOrNull(status.choiceIndex)
                    if (choice == null) {
                        log.severe("No choice ${status.choiceIndex} for alarm: ${alarm.id}")
                        return
                    }

                    // choiceSentCount grows only when an activity exists. A deferred send
                    // therefore uses up no retry.
                    if (currentApplication.currentActivity != null) {
                        status.choiceSentCount++
                        EventUtil.sendAlarmResponse(context, alarm, choice)
                    } else {
                        log.info("App not ready, no activity. Will send alarm choice on connection resumed")
                    }
                }
            } else {
                log.info("Server connection not ready. Will send alarm choice on connection resumed")
            }
        }

        /**
         * For a failure message (WCTP_REPLY or WCTP_STATUS), removes the alarm id from map if alert has exceeded retries
         *
         * @param context Context
         * @param message Message containing the failure
         */
        fun handleFailure(context: Context, message: Message) {
            var messageId: String? = null
            val status: MessageStatus?

            when (val obj = message.obj) {
                is ErrorReport -> {
                    when (val extra = obj.extraInfo) {
                        is WctpStatus -> messageId = extra.messageId
                        is WctpReply -> messageId = extra.messageId
                    }
                }
            }

            // If no message id could be taken from the ErrorReport, the lookup finds no entry and
            // the failure is ignored.
            status = alarmIdMessageStatusMap[messageId]
            if (status != null) {
                var retryCount = status.choiceSentCount
                var description = "alarm choice"
                // The failed request is the ErrorReport's extra: a WctpStatus is a read receipt.
                when ((message.obj as ErrorReport).extraInfo) {
                    is WctpStatus -> {
                        retryCount = status.readReceiptSentCount
                        description = "read receipt"
                    }
                }

                // Below the limit the whole queue is resent, not only the failed alarm.
                if (retryCount < MAX_RETRY_COUNT) {
                    log.info("Retrying failed $description for alarm: $messageId")
                    sendMessages(context)
                } else {
                    log.severe("Max retries, failed to send $description for alarm: $messageId")
                    alarmIdMessageStatusMap.remove(messageId)
                }
            }
        }

        /**
         * Removes messages that have been successfully read and replied to as well as messages that do not exist or are not active anymore.
         */
        fun removeSuccessfulMessages() {
            val keysToRemove = mutableSetOf<String>()
            alarmIdMessageStatusMap.forEach { (alarmId, status) ->
                val alarm = AlarmStorage.getInstance().getAlarm(alarmId)
                // An alarm missing from storage or no longer active is dropped regardless of
                // pending retries.
                if (alarm == null || !alarm.isActive) {
                    keysToRemove.add(alarmId)
                } else {
                    // Both flags are overwritten from storage, so a status can go back to false if
                    // the stored alarm no longer reads as read or replied.
                    status.readSuccess = alarm.isRead
                    status.choiceSuccess = alarm.hasReply()
                    if (!status.hasWorkRemaining()) {
                        keysToRemove.add(alarmId)
                    }
                }
            }
            keysToRemove.forEach { alarmIdMessageStatusMap.remove(it) }
        }

        fun onReadReceiptAcked(context: Context, msgKey: String) {
            for ((alarmId, status) in alarmIdMessageStatusMap) {
                val unsentAlarm = AlarmStorage.getInstance().getAlarm(alarmId)
                val unsentMsgKey = unsentAlarm?.request?.msgKey

                if (unsentMsgKey == msgKey) {
                    log.info("A successful alarm read receipt was received for a retry alarm: $alarmId")
                    status.readSuccess = true

                    if (!status.choiceSuccess) {
                        sendChoice(context, unsentAlarm)
                    }
                    // Unlike the choice ack, this stops at the first entry whose msgKey matches.
                    break
                }
            }
        }

        inner class MessageStatus(var choiceIndex: Int, var readSuccess: Boolean) {
            var choiceSuccess: Boolean = false
            var choiceSentCount: Int = 0
            var readReceiptSentCount: Int = 0

            /**
             * A read receipt still counts as pending while it has failed and has fewer than
             * MAX_RETRY_COUNT sends. Once those sends are used up, only the choice decides. For
             * example, readReceiptSentCount 10, choiceSentCount 3 and choiceSuccess false still
             * returns true.
             */
            fun hasWorkRemaining(): Boolean {
                if (!readSuccess) {
                    if (readReceiptSentCount < MAX_RETRY_COUNT) {
                        return true
                    }
                }
                return if (!choiceSuccess) {
                    choiceSentCount < MAX_RETRY_COUNT
                } else {
                    false
                }
            }
        }
    }

    companion object {
        /**
         * This is the maximum number of sends for each kind of message, applied separately to read
         * receipts and choices.
         */
        const val MAX_RETRY_COUNT = 10
    }
}
