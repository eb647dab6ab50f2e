/*
 * Handles a restart broadcast. When nothing is on screen, it relaunches the app at its splash
 * screen in a new task, then clears the restarting flag in shared preferences.
 */
package com.sytetix.android.one.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.util.AndroidOsUtil;

public class RestartSytetixBroadcastReceiver extends BroadcastReceiver {

    // From Android O (API 26) on, relaunch the app through its splash screen when no activity is showing
    @Override
    public void onReceive(Context context, Intent intent) {
        AbstractSytetixApplication application = AbstractSytetixApplication.getInstance();
        if (AndroidOsUtil.isAtLeast(Build.VERSION_CODES.O) && application.getCurrentActivity() == null) {
            Intent appLaunchIntent = new Intent(context, application.getSplashScreenActivityClass());
            // NEW_TASK is required because the receiver's context is not an activity.
            appLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(appLaunchIntent);
        }
        // The flag is cleared whether or not a relaunch happened, including on versions below API
        // 26.
        application.getSharedPrefs().setIsRestarting(false);
    }

}
