package com.sytetix.android.ui.notification;

import android.os.Bundle;
import android.view.View;

import com.sytetix.android.R;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.notification.reminder.ReminderManager;

import java.util.logging.Logger;

/**
 * The lock screen the app shows when the screen goes off: while it is up the app counts as locked
 * (AbstractSytetixApplication.isScreenLocked). Unlocking closes it and returns to the screen the
 * user was on; back does not. The app's lock screen says whether it turns reminders on.
 */
public abstract class LockScreenActivity extends AbstractSytetixActivity {

    protected static Logger log = Logger.getLogger(LockScreenActivity.class.getName());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_screen);
        getSytetixApp().setScreenLocked(true);
        if (shouldEnableReminders()) {
            ReminderManager.enableRemindersForNewNotifications();
        }
        findViewById(R.id.lock_screen_unlock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unlock();
            }
        });
    }

    /** The user unlocked: reminders stop and the screen before comes back. */
    protected void unlock() {
        log.info("Lock screen unlocked");
        ReminderManager.disableReminders();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getSytetixApp().setScreenLocked(false);
    }

    @Override
    public void onBackPressed() {
        // only unlocking leaves the lock screen
    }

    @Override
    public boolean canDisplayLockScreen() {
        return false;
    }

    /** Whether showing the lock screen turns reminders on for new notifications. */
    public boolean shouldEnableReminders() {
        return false;
    }
}
