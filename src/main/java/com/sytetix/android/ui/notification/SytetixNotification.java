package com.sytetix.android.ui.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.alarm.Alarm;
import com.sytetix.android.lib.storage.alarm.AlarmStorage;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.notification.reminder.ReminderManager;

import java.util.logging.Logger;

/**
 * The app's notifications in the status bar: missed calls, the incoming call's (which the voice
 * part posts under {@link #INCOMING_CALL_NOTIFICATION_ID}), whether an alarm's notification
 * vibrates, and the count of alarms still waiting for an answer. A notification opens the
 * launch screen with its type in {@link AbstractSytetixActivity#EXTRA_NOTIFICATION_TYPE}, which the
 * screens pass on to the one that handles it. Sounds play through the do-not-disturb manager, so
 * the channels themselves are silent.
 */
public class SytetixNotification {

    private static final Logger log = Logger.getLogger(SytetixNotification.class.getName());

    /** The notification type of the missed-call notification: the navigation screen shows the call history. */
    public static final int NOTIFICATION_TYPE_MISSED_CALL = 1313;

    public static final int MISSED_CALLS_NOTIFICATION_ID = 1;
    public static final int INCOMING_CALL_NOTIFICATION_ID = 2;

    private static final String MISSED_CALLS_CHANNEL_ID = "missed_calls";

    /** Whether an alarm's notification vibrates: not at all, or with the alarm notification's pattern. */
    public enum VibrationPattern {
        NONE,
        DEFAULT
    }

    /** How an alarm's notification behaves. */
    public static class AlarmNotificationData {
        private final VibrationPattern vibrationPattern;

        public AlarmNotificationData(VibrationPattern vibrationPattern) {
            this.vibrationPattern = vibrationPattern;
        }

        public VibrationPattern getVibrationPattern() {
            return vibrationPattern;
        }
    }

    private SytetixNotification() {
    }

    /**
     * Posts (or updates) the missed-call notification with the number of missed calls not yet seen,
     * plays the missed-call sound as the do-not-disturb rules allow and starts the reminders.
     */
    public static void notifyForMissedCalls() {
        AbstractSytetixApplication app = AbstractSytetixApplication.getInstance();
        int count = app.getVoiceInfo().getNumMissedCalls();
        String title = count > 1
                ? app.getString(R.string.notification_missed_calls, count)
                : app.getString(R.string.notification_missed_call);
        log.info("Missed call notification: " + title);

        Intent intent = new Intent(app, app.getSplashScreenActivityClass());
        intent.putExtra(AbstractSytetixActivity.EXTRA_NOTIFICATION_TYPE, NOTIFICATION_TYPE_MISSED_CALL);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(app, MISSED_CALLS_NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = getNotificationManager(app);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(MISSED_CALLS_CHANNEL_ID,
                    app.getString(R.string.notification_channel_missed_calls), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(app, MISSED_CALLS_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(app);
        }
        builder.setSmallIcon(android.R.drawable.stat_notify_missed_call)
                .setContentTitle(title)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        manager.notify(MISSED_CALLS_NOTIFICATION_ID, builder.build());

        app.getDndManager().playAllowedMissedCallSound(R.raw.missed_call);
        ReminderManager.onNewNotification(ReminderManager.REMINDER_TYPE_MISSED_CALL);
    }

    /** Removes the missed-call notification, once the user has seen the missed calls. */
    public static void cancelExistingMissedCallsNotifications(Context context) {
        getNotificationManager(context).cancel(MISSED_CALLS_NOTIFICATION_ID);
    }

    /** Removes the incoming call's notification, once the call is answered, declined or gone. */
    public static void cancelIncomingCallsNotifications(Context context) {
        getNotificationManager(context).cancel(INCOMING_CALL_NOTIFICATION_ID);
    }

    /** Whether the intent was started from one of these notifications. */
    public static boolean hasExtrasSytetixNotificationKeys(Intent intent) {
        return intent != null && intent.hasExtra(AbstractSytetixActivity.EXTRA_NOTIFICATION_TYPE);
    }

    /**
     * An alarm's notification vibrates, except during a call when the user's in-call notification
     * settings turn vibration off.
     */
    public static AlarmNotificationData getAlarmNotificationData(Alarm alarm, Context context) {
        AbstractSytetixApplication app = AbstractSytetixApplication.getInstance();
        boolean vibrate = !app.getVoiceInfo().callInProgress() || app.getSharedPrefs().getInCallNotificationVibrate();
        return new AlarmNotificationData(vibrate ? VibrationPattern.DEFAULT : VibrationPattern.NONE);
    }

    /** The alarms still active that have no answer yet. */
    public static int getUnrespondedActiveEventsCount() {
        int count = 0;
        for (Alarm alarm : AlarmStorage.getInstance().getAlarms()) {
            if (alarm.isActive() && !alarm.hasReply()) {
                count++;
            }
        }
        return count;
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
