package com.sytetix.android.ui.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.notification.reminder.ReminderManager;
import com.sytetix.android.ui.session.AbstractSplashScreenActivity;

import java.util.logging.Logger;

/**
 * Hears the screen go off and on, and the proximity lock that a call takes and releases (the
 * screen goes off at the ear), and has the app show its lock screen. The screen going off on a
 * screen that allows the lock screen shows it; on the splash screen it is left for the next screen;
 * on any other screen the app may turn reminders on. The screen coming on with no lock screen up
 * means the user is back, and the reminders stop.
 */
public class UnlockScreenReceiver extends BroadcastReceiver {

    private static final Logger log = Logger.getLogger(UnlockScreenReceiver.class.getName());

    public static final String ACTION_PROXIMITY_LOCK_ACQUIRED = "com.sytetix.library.ProximityLockAcquired";
    public static final String ACTION_PROXIMITY_LOCK_RELEASED = "com.sytetix.library.ProximityLockReleased";

    /** What the app does when the screen goes off. */
    public interface ScreenOffListener {
        /** The screen went off on the splash screen: the lock screen is due on the next screen. */
        void onSplashScreenDetected();

        /** The screen went off on a screen that allows the lock screen: show it. */
        void onDisplayLockScreen();

        /** The screen went off on a screen that does not allow the lock screen. */
        void checkToEnableRemindersOnScreenOff();
    }

    private ScreenOffListener screenOffListener;

    public void setScreenOffListener(ScreenOffListener screenOffListener) {
        this.screenOffListener = screenOffListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        AbstractSytetixApplication app = AbstractSytetixApplication.getInstance();
        if (Intent.ACTION_SCREEN_OFF.equals(action) || ACTION_PROXIMITY_LOCK_ACQUIRED.equals(action)) {
            AbstractSytetixActivity activity = app.getCurrentActivity();
            if (screenOffListener == null || activity == null) {
                return;
            }
            log.info("Screen off (" + action + ") on " + activity.getClass().getSimpleName());
            if (activity instanceof AbstractSplashScreenActivity) {
                screenOffListener.onSplashScreenDetected();
            } else if (activity.canDisplayLockScreen() && !app.isScreenLocked()) {
                screenOffListener.onDisplayLockScreen();
            } else {
                screenOffListener.checkToEnableRemindersOnScreenOff();
            }
        } else if (Intent.ACTION_SCREEN_ON.equals(action) || ACTION_PROXIMITY_LOCK_RELEASED.equals(action)) {
            if (!app.isScreenLocked()) {
                ReminderManager.disableReminders();
            }
        }
    }
}
