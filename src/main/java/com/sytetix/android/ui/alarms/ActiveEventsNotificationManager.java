package com.sytetix.android.ui.alarms;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.alarm.Alarm;
import com.sytetix.android.lib.storage.alarm.AlarmStorage;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.util.AndroidOsUtil;
import com.sytetix.protocol.vap.message.Ack;
import com.sytetix.protocol.vap.message.WctpHistoryResponse;
import com.sytetix.protocol.vap.message.WctpRequest;
import com.sytetix.protocol.vap.message.WctpStatus;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * The app's alarms ("active events") as they come from the service: it keeps the alarm storage up
 * to date (300 alarm, 301 status or the ack of a read receipt, 302 history, 304 the ack of a
 * reply), posts a notification for each new alarm with its choices as actions, opens the active
 * events screen, and takes the user's choice from the screen or from a notification action.
 * Here a choice sends the read receipt and the reply at once; an app's own manager may queue and
 * retry them.
 */
public class ActiveEventsNotificationManager {

    private static Logger log = Logger.getLogger(ActiveEventsNotificationManager.class.getName());

    /** The broadcast of a notification's choice action. */
    public static final String ACTION_ALARM_CHOICE = "com.sytetix.android.ui.alarms.ALARM_CHOICE";
    public static final String EXTRA_ALARM_ID = "com.sytetix.android.ui.alarms.AlarmId";
    public static final String EXTRA_CHOICE_INDEX = "com.sytetix.android.ui.alarms.ChoiceIndex";

    /** Alarm notifications have this id, and the alarm's id as their tag. */
    public static final int ALARM_NOTIFICATION_ID = 300;
    public static final String NOTIFICATION_CHANNEL_ID = "sytetix_alarms";

    private static final long[] VIBRATION_PATTERN = {0, 600, 400, 600};

    /** The alarms whose notification is up. */
    private final Set<String> notifiedAlarmIds = new LinkedHashSet<String>();
    private int activeEventCount;

    /** Hears the choice actions of the alarm notifications. */
    private final BroadcastReceiver userActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Alarm alarm = AlarmStorage.getInstance().getAlarm(intent.getStringExtra(EXTRA_ALARM_ID));
            if (alarm == null) {
                log.info("Choice for an alarm no longer stored: " + intent.getStringExtra(EXTRA_ALARM_ID));
                return;
            }
            onUserAlarmChoice(context, alarm, intent.getIntExtra(EXTRA_CHOICE_INDEX, -1));
            updateActiveEventCount(context);
        }
    };

    /** Lets the choice actions of the alarm notifications reach this manager. */
    public void registerUserActionBroadcastReceivers(Context context) {
        IntentFilter filter = new IntentFilter(ACTION_ALARM_CHOICE);
        if (AndroidOsUtil.isAtLeast(Build.VERSION_CODES.TIRAMISU)) {
            context.registerReceiver(userActionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(userActionReceiver, filter);
        }
    }

    /** Takes a service message; the codes other than the alarms' are left alone. */
    public void processIncomingMessage(Context context, Message message) {
        switch (message.what) {
            case 300:
                Alarm alarm = AlarmStorage.getInstance().processWctpRequest((WctpRequest) message.obj);
                log.info("Alarm " + alarm.getId() + " received");
                notifyAlarm(context, alarm);
                updateActiveEventCount(context);
                displayActiveEvents();
                break;
            case 301:
                if (message.obj instanceof WctpStatus) {
                    AlarmStorage.getInstance().processWctpStatus((WctpStatus) message.obj);
                } else if (message.obj instanceof Ack) {
                    acknowledged((Ack) message.obj, WctpStatus.Status.READ);
                }
                updateActiveEventCount(context);
                break;
            case 302:
                AlarmStorage.getInstance().processWctpHistoryResponse((WctpHistoryResponse) message.obj);
                onInitialAlarmsReady(context);
                updateActiveEventCount(context);
                break;
            case 304:
                acknowledged((Ack) message.obj, WctpStatus.Status.REPLIED);
                updateActiveEventCount(context);
                break;
            default:
                break;
        }
    }

    /**
     * The server acknowledged a read receipt or a reply: it carries the msg_key of the alarm's
     * request, and the stored alarm takes the status that was sent.
     */
    private void acknowledged(Ack ack, WctpStatus.Status status) {
        for (Alarm alarm : AlarmStorage.getInstance().getAlarms()) {
            if (ack.getMsgKey() != null && ack.getMsgKey().equals(alarm.getRequest().getMsgKey())) {
                AlarmStorage.getInstance().processWctpStatus(new WctpStatus(alarm.getId(), status));
            }
        }
    }

    /** The alarms that wait for the user's answer, newest first: active, unanswered and not being handled. */
    public List<Alarm> getActiveEvents() {
        List<Alarm> waiting = new ArrayList<Alarm>();
        for (Alarm alarm : AlarmStorage.getInstance().getAlarms()) {
            if (alarm.isActive() && !alarm.hasReply() && !isAlarmBeingHandled(alarm.getId())) {
                waiting.add(alarm);
            }
        }
        return waiting;
    }

    /** How many alarms waited for an answer at the last count. */
    public int getActiveEventCount() {
        return activeEventCount;
    }

    /** Whether the user's choice for the alarm is still on its way to the server. */
    public boolean isAlarmBeingHandled(String alarmId) {
        return false;
    }

    /**
     * The user chose the choice at actionIndex of {@link EventUtil#getChoices}: a forced logout
     * logs out, a link opens, and the read receipt and the reply go to the server.
     */
    public void onUserAlarmChoice(Context context, Alarm alarm, int actionIndex) {
        List<EventUtil.Choice> choices = EventUtil.getChoices(context, AbstractSytetixApplication.getInstance().hasVoiceSupport(), alarm);
        if (actionIndex < 0 || actionIndex >= choices.size()) {
            log.warning("No choice " + actionIndex + " for alarm " + alarm.getId());
            return;
        }
        EventUtil.Choice choice = choices.get(actionIndex);
        if (!handleForcedLogoutChoice(context, alarm, actionIndex) && choice.getActionUri() != null) {
            EventUtil.handleChoiceUri(AbstractSytetixApplication.getInstance().getCurrentActivity(), choice.getActionUri());
        }
        EventUtil.sendReadReceiptForAlarm(alarm);
        EventUtil.sendAlarmResponse(context, alarm, choice);
    }

    /**
     * A choice whose link is the app's forced logout logs the user out.
     *
     * @return whether the choice was a forced logout
     */
    protected boolean handleForcedLogoutChoice(Context context, Alarm alarm, int actionIndex) {
        List<EventUtil.Choice> choices = EventUtil.getChoices(context, AbstractSytetixApplication.getInstance().hasVoiceSupport(), alarm);
        if (actionIndex < 0 || actionIndex >= choices.size() || !EventUtil.isForcedLogoutUri(choices.get(actionIndex).getActionUri())) {
            return false;
        }
        log.info("Alarm " + alarm.getId() + ": the choice logs the user out");
        AbstractSytetixApplication.getInstance().logOut();
        return true;
    }

    /** The server's alarms arrived after login (302); nothing waits to be sent here. */
    protected void onInitialAlarmsReady(Context context) {
    }

    /** Brings the manager up to date with the alarm storage. */
    protected void refreshData(Context context) {
        updateActiveEventCount(context);
    }

    /**
     * Counts the alarms that wait for an answer and takes down the notifications of those that no
     * longer wait.
     */
    protected void updateActiveEventCount(Context context) {
        Set<String> waiting = new LinkedHashSet<String>();
        for (Alarm alarm : getActiveEvents()) {
            waiting.add(alarm.getId());
        }
        activeEventCount = waiting.size();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (String id : new ArrayList<String>(notifiedAlarmIds)) {
            if (!waiting.contains(id)) {
                notificationManager.cancel(id, ALARM_NOTIFICATION_ID);
                notifiedAlarmIds.remove(id);
            }
        }
    }

    /**
     * Clears the alarms whose work is over: the vibration stops and the alarms that no longer wait
     * lose their notification. At logout, with the storage emptied, that is every alarm.
     */
    public void clearAlarms(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.cancel();
        }
        updateActiveEventCount(context);
    }

    /** Whether the alarm notification channel vibrates by itself. */
    protected boolean shouldNotificationChannelVibrate() {
        return true;
    }

    /** Whether the alarm may still make the device vibrate, where the channel does not. */
    protected boolean checkCanStillVibrate(Alarm alarm) {
        return true;
    }

    /** Shows the active events screen over the current one, where the app uses it. */
    private void displayActiveEvents() {
        AbstractSytetixApplication app = AbstractSytetixApplication.getInstance();
        AbstractSytetixActivity activity = app.getCurrentActivity();
        if (app.useActiveEventScreen() && activity != null) {
            activity.displayActiveEvents();
        }
    }

    /**
     * Posts the alarm's notification: its priority and text, a tap opens the active events
     * screen, and each choice is an action. Where the channel does not vibrate, the manager does.
     */
    private void notifyAlarm(Context context, Alarm alarm) {
        AbstractSytetixApplication app = AbstractSytetixApplication.getInstance();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (AndroidOsUtil.isAtLeast(Build.VERSION_CODES.O)) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    context.getString(R.string.alarm_notification_channel), NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(shouldNotificationChannelVibrate());
            // the alarm's sound follows the do-not-disturb rules, not the channel's
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        int immutable = AndroidOsUtil.isAtLeast(Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0;
        Intent open = new Intent(context, app.getActiveEventsActivityClass());
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        builder.setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle(getPriorityText(context, alarm))
                .setContentText(alarm.getRequest().getText())
                .setCategory(Notification.CATEGORY_ALARM)
                .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | immutable));
        List<EventUtil.Choice> choices = EventUtil.getChoices(context, app.hasVoiceSupport(), alarm);
        for (int i = 0; i < choices.size(); i++) {
            Intent choice = new Intent(ACTION_ALARM_CHOICE);
            choice.setPackage(context.getPackageName());
            choice.putExtra(EXTRA_ALARM_ID, alarm.getId());
            choice.putExtra(EXTRA_CHOICE_INDEX, i);
            // one request code per alarm and choice, so that each action keeps its own extras
            int requestCode = 31 * alarm.getId().hashCode() + i;
            builder.addAction(0, choices.get(i).getText(),
                    PendingIntent.getBroadcast(context, requestCode, choice, PendingIntent.FLAG_UPDATE_CURRENT | immutable));
        }
        notificationManager.notify(alarm.getId(), ALARM_NOTIFICATION_ID, builder.build());
        notifiedAlarmIds.add(alarm.getId());
        app.getDndManager().playAllowedAlarmSound(alarm, R.raw.reminder, false);
        if (!shouldNotificationChannelVibrate() && checkCanStillVibrate(alarm)) {
            vibrate(context);
        }
    }

    private void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        if (AndroidOsUtil.isAtLeast(Build.VERSION_CODES.O)) {
            vibrator.vibrate(VibrationEffect.createWaveform(VIBRATION_PATTERN, -1));
        } else {
            vibrator.vibrate(VIBRATION_PATTERN, -1);
        }
    }

    /** The alarm's priority as the user reads it, or the plain title when it names none. */
    public static String getPriorityText(Context context, Alarm alarm) {
        Alarm.Priority priority = alarm.getPriority();
        if (priority == null) {
            return context.getString(R.string.alarm_title);
        }
        switch (priority) {
            case HIGH:
                return context.getString(R.string.alarm_priority_high);
            case LOW:
                return context.getString(R.string.alarm_priority_low);
            default:
                return context.getString(R.string.alarm_priority_normal);
        }
    }
}
