/*
 * Only on Android 5.0 and 5.1 (API 21 and 22), this lock screen listens for a broadcast sent when
 * the navigation activity finishes. It answers by scheduling a restart broadcast two seconds ahead
 * and then killing its own process. The receiver is registered in onCreate. It is dropped by
 * finish, by onDestroy, or by the splash screen before it starts the navigation activity.
 * Reminders are always enabled.
 */
package com.sytetix.android.one.notification;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.sytetix.android.ui.notification.LockScreenActivity;
import com.sytetix.android.util.AndroidOsUtil;

public class SytetixOneLockScreenActivity extends LockScreenActivity {

	/**
	 * Non-null only from registration in onCreate until the first unregister call; the null check
	 * in unregisterNavigationDestroyedListener relies on this.
	 */
	private BroadcastReceiver navigationActivityDestroyedReceiver;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (isTaskRemoveBugVersion()) { // Register receiver to find out when the navigation activity is finishing.
			IntentFilter navigationActivityDestroyedFilter = new IntentFilter("com.sytetix.android.one.navigation.ON_ROOT_FINISHING");
			navigationActivityDestroyedReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					log.info("Sytetix One lock screen activity received notification from navigation activity's onDestroy. Restarting Sytetix One.");

					// Request that the app be restarted in 2 seconds, then kill the current process.
					Intent restartIntent = new Intent("android.intent.action.service.RESTART_SYTETIX");
					// Request code 0 with FLAG_UPDATE_CURRENT means a matching pending broadcast
					// is updated in place rather than duplicated.
					PendingIntent pendingIntent = PendingIntent.getBroadcast(SytetixOneLockScreenActivity.this, 0, restartIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					// The alarm must be set before the kill, because nothing after killProcess
					// runs in this process; it fires 2000 ms from now.
					AndroidOsUtil.setAlarm(SytetixOneLockScreenActivity.this, System.currentTimeMillis() + 2000, pendingIntent);
					AndroidOsUtil.killProcess(android.os.Process.myPid());
				}
			};
			// Only a sender holding the app's own signature permission is heard.
			registerReceiver(navigationActivityDestroyedReceiver, navigationActivityDestroyedFilter, "com.sytetix.android.one.permission.ROOT_FINISHING", null);
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Both finish and onDestroy call this; the second call does nothing because the field was
		// already nulled.
		unregisterNavigationDestroyedListener();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterNavigationDestroyedListener();
	}

	/**
	 * Public so SytetixOneSplashScreenActivity can drop the receiver before it starts
	 * SytetixNavigationActivity, so that activity finishing then no longer triggers the restart.
	 */
	public void unregisterNavigationDestroyedListener() {
		if (isTaskRemoveBugVersion()) {
			if (navigationActivityDestroyedReceiver != null) {
				unregisterReceiver(navigationActivityDestroyedReceiver);
				navigationActivityDestroyedReceiver = null;
			}
		}
	}

	/**
	 * True only for API 21 and 22; on any other version no receiver is registered and
	 * unregistering is a no-op.
	 */
	private boolean isTaskRemoveBugVersion() {
		return Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1;
	}

	@Override
	public boolean shouldEnableReminders() {
		return true;
	}

	@Override
	public boolean shouldDisableReminders() {
		return false;
	}

}
