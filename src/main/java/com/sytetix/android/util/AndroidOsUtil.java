package com.sytetix.android.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import java.util.logging.Logger;

/**
 * Android version checks and small operating-system services.
 */
public class AndroidOsUtil {
    private static final Logger log = Logger.getLogger(AndroidOsUtil.class.getName());

    private AndroidOsUtil() {
    }

    /**
     * Whether the device runs the given API level or a later one.
     */
    public static boolean isAtLeast(int versionCode) {
        return Build.VERSION.SDK_INT >= versionCode;
    }

    /**
     * Whether the device runs exactly the given API level.
     */
    public static boolean isVersion(int versionCode) {
        return Build.VERSION.SDK_INT == versionCode;
    }

    /**
     * Whether the device is awake for the user (the screen is on).
     */
    public static boolean isInteractive(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isInteractive();
    }

    /**
     * Fires the pending intent at the given wall-clock time, waking the device and also in doze.
     * Where exact alarms are not allowed (S and later without the permission) the alarm is inexact.
     */
    public static void setAlarm(Context context, long triggerAtMillis, PendingIntent pendingIntent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (isAtLeast(Build.VERSION_CODES.S) && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        } else if (isAtLeast(Build.VERSION_CODES.M)) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        }
    }

    public static void killProcess(int pid) {
        log.info("Killing process " + pid);
        android.os.Process.killProcess(pid);
    }

    /**
     * Starts the activity of this application named by its fully qualified class name, in a new task.
     */
    public static void launchActivity(Context context, String activityClassName) {
        Intent intent = new Intent();
        intent.setClassName(context, activityClassName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
