package com.sytetix.android.ui.notification.reminder;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.sytetix.android.R;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.util.LocalResourceUtil;

import java.io.File;
import java.util.logging.Logger;

/**
 * Reminds the user of notifications that arrive while they are away (the screen off or the lock
 * screen up): once enabled, a new notification plays the reminder tone after the app's reminder
 * delay, then every reminder interval, up to the app's maximum number of plays. Reminders stop when
 * the user comes back. A reminder is skipped while the do-not-disturb manager pauses reminders or
 * the app does not allow that type of reminder; the tone follows the rules of a standard text.
 */
public class ReminderManager {

    private static final Logger log = Logger.getLogger(ReminderManager.class.getName());

    public static final int REMINDER_TYPE_MISSED_CALL = 1;

    private static final Handler handler = new Handler(Looper.getMainLooper());

    private static boolean enabled;
    private static int reminderType;
    private static int plays;

    private static final Runnable reminder = new Runnable() {
        @Override
        public void run() {
            AbstractSytetixApplication app = AbstractSytetixApplication.getInstance();
            if (app.getDndManager().shouldPauseReminders() || !app.canPlayReminder(reminderType)) {
                log.info("reminder skipped");
            } else {
                plays++;
                log.info("reminder " + plays + " of " + app.getReminderToneMaxPlays());
                app.getDndManager().playAllowedChatSound(false, getReminderTone(app));
            }
            int interval = app.getReminderToneInterval();
            if (plays < app.getReminderToneMaxPlays() && interval > 0) {
                handler.postDelayed(this, interval * 1000L);
            }
        }
    };

    private ReminderManager() {
    }

    /** Notifications that arrive from now on are reminded of, until {@link #disableReminders()}. */
    public static void enableRemindersForNewNotifications() {
        enabled = true;
    }

    /** The user is back: no more reminders. */
    public static void disableReminders() {
        enabled = false;
        handler.removeCallbacks(reminder);
    }

    /** A notification of this type arrived: its reminders start over, when reminders are on. */
    public static void onNewNotification(int type) {
        AbstractSytetixApplication app = AbstractSytetixApplication.getInstance();
        if (enabled && app.isNotificationReminders()) {
            reminderType = type;
            plays = 0;
            handler.removeCallbacks(reminder);
            handler.postDelayed(reminder, app.getReminderToneDelay() * 1000L);
        }
    }

    /** The app's reminder tone file, or the default tone. */
    private static Uri getReminderTone(AbstractSytetixApplication app) {
        String file = app.getReminderToneFile();
        return file != null ? Uri.fromFile(new File(file)) : LocalResourceUtil.getResourceUri(app, R.raw.reminder);
    }
}
