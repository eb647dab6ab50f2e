package com.sytetix.android.ui.configuration;

import android.content.SharedPreferences;

import com.sytetix.android.lib.service.SytetixSharedPreferences;

/**
 * The app's settings from the auto-configuration: AutoConfigurator stores each entry of the
 * configuration's "settings" as a string under its own name in {@link SytetixSharedPreferences}.
 * A setting the configuration does not give has its default here.
 */
public class SytetixAppConfiguration {
    public static final String SYSTEM_REMINDERS = "system_reminders";
    public static final String SYSTEM_REMINDER_TONE = "system_reminder_tone";
    public static final String SYSTEM_REMINDER_TONE_DELAY = "system_reminder_tone_delay";
    public static final String SYSTEM_REMINDER_TONE_INTERVAL = "system_reminder_tone_interval";
    public static final String SYSTEM_REMINDER_TONE_MAX_PLAYS = "system_reminder_tone_max_plays";

    /** Whether reminders of unread notifications are on; off by default. */
    public static boolean isSystemReminders() {
        return Boolean.parseBoolean(getSetting(SYSTEM_REMINDERS));
    }

    /** The file of the reminder tone; null for the default tone. */
    public static String getSystemReminderTone() {
        return getSetting(SYSTEM_REMINDER_TONE);
    }

    /** Seconds before the first reminder; 30 by default. */
    public static int getSystemReminderToneDelay() {
        return getInt(SYSTEM_REMINDER_TONE_DELAY, 30);
    }

    /** Seconds between reminders; 60 by default. */
    public static int getSystemReminderToneInterval() {
        return getInt(SYSTEM_REMINDER_TONE_INTERVAL, 60);
    }

    /** How many times the reminder plays at most; 3 by default. */
    public static int getSystemReminderToneMaxPlays() {
        return getInt(SYSTEM_REMINDER_TONE_MAX_PLAYS, 3);
    }

    private static String getSetting(String name) {
        SharedPreferences prefs = SytetixSharedPreferences.getInstance().getSharedPrefs();
        return prefs.getString(name, null);
    }

    private static int getInt(String name, int defaultValue) {
        String value = getSetting(name);
        return value == null ? defaultValue : Integer.parseInt(value);
    }
}
