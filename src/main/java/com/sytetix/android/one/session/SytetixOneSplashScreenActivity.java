/*
 * Splash screen that holds back closing and starting the next activity until a chain of permission
 * requests is handled. If overlay permission is missing, onCreate opens its settings screen after
 * one second, and onResume does nothing until it is granted. onResume then asks for the step named
 * by permissionToAsk. Result callbacks move the chain along: storage, camera, microphone,
 * location, read phone state (only when isVersion(P) holds), then battery-optimization exemption.
 * The last step sets permissionsInOrder and completes the splash. The last inter-app action is
 * also kept across new intents.
 */
package com.sytetix.android.one.session;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.sytetix.android.one.navigation.SytetixNavigationActivity;
import com.sytetix.android.one.notification.SytetixOneLockScreenActivity;
import com.sytetix.android.one.voice.VoiceActivity;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.interapp.actions.ActionInfo;
import com.sytetix.android.ui.notification.SytetixNotification;
import com.sytetix.android.ui.session.AbstractSplashScreenActivity;
import com.sytetix.android.ui.session.SplashScreenWithShiftSelectionActivity;
import com.sytetix.android.ui.util.PermissionRequestManager;
import com.sytetix.android.util.AndroidOsUtil;
import com.sytetix.protocol.util.LangUtil;

import java.util.Timer;
import java.util.TimerTask;

public class SytetixOneSplashScreenActivity extends SplashScreenWithShiftSelectionActivity {
	/**
	 * Set when the chain ends; it makes finishedHandlingPermissions and isPhonePermissionsInOrder
	 * true even if some permissions were denied.
	 */
	private boolean permissionsInOrder = false;
	/**
	 * True while a request is outstanding, so onResume does not ask again until
	 * managePermissionRequestDismissal clears it.
	 */
	private boolean permissionRequested = false;
	/**
	 * Names the next step; an empty or unknown value falls through to the final branch in
	 * onResume, which ends the chain.
	 */
	private String permissionToAsk = "android.permission.WRITE_EXTERNAL_STORAGE";
	/**
	 * Set when an earlier battery prompt is judged orphaned; it makes the stack clear for the next
	 * non-notification activity.
	 */
	private boolean clearStackToClearPreviousOsPrompt;
	/**
	 * Set when the battery prompt result arrived while backgrounded, so the next onResume
	 * re-checks instead.
	 */
	private boolean checkToShowIgnoreBatteryOsPromptAgain;
	private ActionInfo lastInterappAction;

	@Override
	protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
		// The cached action is re-attached to the current intent only for plain relaunches: no
		// data URI and no notification extras.
		if (lastInterappAction != null && intent.getData() == null && !SytetixNotification.hasExtrasSytetixNotificationKeys(intent)) {
			getIntent().putExtra("com.sytetix.android.ui.InterAppIntentAction", lastInterappAction);
		}
	}

	@Override
	protected void closeSplashScreen(long delayMillis, String callerMethodName) {
		// Close requests are dropped rather than queued while permissions are pending;
		// onFinalPermissionCompleted calls splashComplete later.
		if (finishedHandlingPermissions()) {
			super.closeSplashScreen(delayMillis, callerMethodName);
		}
	}

	@Override
	public void startNextActivity() {
		if (finishedHandlingPermissions()) {
			// Before navigation starts, the lock screen's restart-on-finish receiver is removed so
			// that this navigation activity finishing does not kill the process.
			if (getNextActivity(getSplashCompletedTrigger()).isAssignableFrom(SytetixNavigationActivity.class)) {
				SytetixOneLockScreenActivity lockScreenActivity = (SytetixOneLockScreenActivity) getSytetixApp().getLockScreenActivity();
				if (lockScreenActivity != null) {
					lockScreenActivity.unregisterNavigationDestroyedListener();
				}
			}
			super.startNextActivity();
		}
	}

	@Override
	public ActionInfo getInterAppActionInfo() {
		lastInterappAction = super.getInterAppActionInfo();
		return lastInterappAction;
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (!PermissionRequestManager.hasDrawOverlayPermission(this)) {
			return;
		}
			if (manageStorageDialog == null && !permissionRequested) {

				// A step whose dialog was dismissed is asked again here on the next resume,
				// because dismissal clears permissionRequested.
				if (LangUtil.safeEquals(permissionToAsk, "android.permission.WRITE_EXTERNAL_STORAGE")) {
					PermissionRequestManager.askStoragePermission(this);
				} else if (LangUtil.safeEquals(permissionToAsk, "android.permission.CAMERA")) {
					PermissionRequestManager.askCameraPermission(this);
				} else if (LangUtil.safeEquals(permissionToAsk, "android.permission.RECORD_AUDIO")) {
					PermissionRequestManager.askMicrophonePermission(this);
				} else if (LangUtil.safeEquals(permissionToAsk, "android.permission.ACCESS_COARSE_LOCATION")) {
					PermissionRequestManager.askLocationPermission(this);
				} else if (LangUtil.safeEquals(permissionToAsk, "android.permission.READ_PHONE_STATE")) {
					PermissionRequestManager.askReadPhoneStatePermission(this);
				} else if (LangUtil.safeEquals(permissionToAsk, "ignore_battery_optimization")) {
					handleIgnoringBatteryOptimization();
				} else {

					// Reached with permissionToAsk "" after the battery step, or with any
					// unrecognised value; it marks the chain done.
					permissionRequested = true;

					permissionsInOrder = true;
					splashComplete();
				}
			} else if (checkToShowIgnoreBatteryOsPromptAgain) {
				checkToShowIgnoreBatteryOsPromptAgain = false;
				if (PermissionRequestManager.isIgnoringBatteryOptimizations(this)) {
					PermissionRequestManager.onIgnoreBatteryPermissionResult(this, RESULT_OK);
				} else {
					PermissionRequestManager.showIgnoreBatteryOptimizationActivity(this);
				}
			}
		}

    @Override
    protected void onCreate(Bundle bundle) {
        // A backgrounded voice call screen is brought forward before this activity is created.
        if (getSytetixApp().getAppLifecycleMonitor().isBackgrounded() && getSytetixApp().getCurrentActivity() instanceof VoiceActivity) {
			getSytetixApp().getCurrentActivity().bringMeToFront();
		}
        super.onCreate(bundle);
		if (!PermissionRequestManager.hasDrawOverlayPermission(this)) {
            final Timer timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
					// the timer's thread ends with its one task
					timer.cancel();
					Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
					Uri.parse("package:" + getPackageName()));
					startActivity(intent);
                }
            };
            // Runs once, 1000 ms after creation.
            timer.schedule(timerTask, 1000);
        }
    }

	@Override
	public void onStoragePermissionGranted() {
		permissionRequested = true;
		permissionToAsk = "android.permission.CAMERA";
		PermissionRequestManager.askCameraPermission(this);
	}

	@Override
	public void onCameraPermissionDenied() {
		permissionRequested = true;
		permissionToAsk = "android.permission.RECORD_AUDIO";
		PermissionRequestManager.askMicrophonePermission(this);
	}

	@Override
	public void onCameraPermissionGranted() {
		permissionRequested = true;
		permissionToAsk = "android.permission.RECORD_AUDIO";
		PermissionRequestManager.askMicrophonePermission(this);
	}

	@Override
	public void onMicrophonePermissionDenied() {
		permissionRequested = true;
		permissionToAsk = "android.permission.ACCESS_COARSE_LOCATION";
		PermissionRequestManager.askLocationPermission(this);
	}

	@Override
	public void onMicrophonePermissionGranted() {
		permissionRequested = true;
		permissionToAsk = "android.permission.ACCESS_COARSE_LOCATION";
		PermissionRequestManager.askLocationPermission(this);
	}

	@Override
	public void onLocationPermissionDenied() {
		onLocationPermissionResult();
	}

	@Override
	public void onLocationPermissionGranted() {
		onLocationPermissionResult();
	}

	@Override
	public void onReadPhoneStatePermissionGranted() {
		onReadPhoneStatePermissionResult();
	}

	@Override
	public void onReadPhoneStatePermissionDenied() {
		onReadPhoneStatePermissionResult();
	}

	@Override
	public void onIgnoreBatteryPermissionDenied() {
		onFinalPermissionCompleted();
	}

	@Override
	public void onIgnoreBatteryPermissionGranted() {
		onFinalPermissionCompleted();
	}

	private void onLocationPermissionResult() {

		// For example, if isVersion(P) is false, location's result goes straight to the battery
		// step and read phone state is never asked.
		if (AndroidOsUtil.isVersion(Build.VERSION_CODES.P)) {
			permissionRequested = true;
			permissionToAsk = "android.permission.READ_PHONE_STATE";
			PermissionRequestManager.askReadPhoneStatePermission(this);
		} else {
			onReadPhoneStatePermissionResult();
		}
	}

	private void onReadPhoneStatePermissionResult() {
		permissionToAsk = "ignore_battery_optimization";
		permissionRequested = true;
		handleIgnoringBatteryOptimization();
	}


	@Override
	protected boolean shouldClearStackForNonNotificationActivity() {
		return clearStackToClearPreviousOsPrompt;
	}

	/**
	 * Only IGNORING_BATTERY_OPTIMIZATION or CANNOT_CHECK finish the chain here. Any other result
	 * leaves permissionToAsk at the battery step until a later result arrives through
	 * onActivityResult or the battery callbacks.
	 */
	private void handleIgnoringBatteryOptimization() {
		permissionRequested = true;
		if (wasOsBatteryOptimizationOrphaned()) {
			clearStackToClearPreviousOsPrompt = true;
			PermissionRequestManager.resetBatteryOptimization();
		}
		switch (PermissionRequestManager.checkForBatteryOptimization(this)) {
			case IGNORING_BATTERY_OPTIMIZATION:
			case CANNOT_CHECK:
				permissionToAsk = "";
				onFinalPermissionCompleted();
				break;
			default:
				break;
		}
	}

	private boolean wasOsBatteryOptimizationOrphaned() {
		Class<?> next = getNextActivity(getSplashCompletedTrigger());
		AbstractSytetixActivity from = PermissionRequestManager.getActivityOsBatteryPromptStartedFrom();
		// True only when navigation is next, the battery prompt was started from an instance of
		// that same class, and the state is ACTUAL_PERMISSION.
		return next == SytetixNavigationActivity.class
				&& from != null
				&& from.getClass() == next
				&& PermissionRequestManager.getBatteryOptimizationPermissionState() == PermissionRequestManager.BatteryOptimizationPermissionState.ACTUAL_PERMISSION;
	}

	private void onFinalPermissionCompleted() {
		permissionsInOrder = true;
		// Moves out of WAITING_FOR_PERMISSIONS; splashComplete runs only if the splash is
		// completed by then.
		if (isInState(AbstractSplashScreenActivity.SplashActivityState.WAITING_FOR_PERMISSIONS)) {
			setState(AbstractSplashScreenActivity.SplashActivityState.COMPLETED);
		}
		if (isCompleted()) {
			splashComplete();
		}
	}

	@Override
	protected boolean isPhonePermissionsInOrder() {
		// Example: when isVersion(P) holds, the chain is unfinished and read phone state is
		// granted, the result is true; when isVersion(LOLLIPOP_MR1) holds, it is always true.
		boolean phonePermissionsInOrder = permissionsInOrder;
		if (AndroidOsUtil.isVersion(Build.VERSION_CODES.P)) {
			phonePermissionsInOrder |= PermissionRequestManager.hasReadPhoneStatePermission(this);
		} else if (AndroidOsUtil.isVersion(Build.VERSION_CODES.LOLLIPOP_MR1)){
			phonePermissionsInOrder = true;
		}
		return phonePermissionsInOrder;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This request code is treated as the battery-optimization prompt's result.
		if (requestCode == 1321654) {
			// A result received while backgrounded is not applied now; onResume re-checks the live
			// state later.
			if (AbstractSytetixApplication.getInstance().getAppLifecycleMonitor().isBackgrounded()) {
				checkToShowIgnoreBatteryOsPromptAgain = true;
			} else {
				PermissionRequestManager.onIgnoreBatteryPermissionResult(this, resultCode);
			}
		}
	}

	private boolean finishedHandlingPermissions() {
		// Example: all permissions granted gives true; a denied camera still gives true once
		// permissionsInOrder is set.
		boolean wereAllPermissionsHandled = PermissionRequestManager.hasDrawOverlayPermission(this) && PermissionRequestManager.hasStoragePermission(this)
				&& PermissionRequestManager.hasCameraPermission(this)
				&& PermissionRequestManager.hasLocationPermission(this)
				&& PermissionRequestManager.hasMicrophonePermission(this)
				&& PermissionRequestManager.isIgnoringBatteryOptimizations(this);
		if (AndroidOsUtil.isVersion(Build.VERSION_CODES.P)) {
			wereAllPermissionsHandled &= PermissionRequestManager.hasReadPhoneStatePermission(this);
		}
		wereAllPermissionsHandled = wereAllPermissionsHandled || permissionsInOrder;
		return wereAllPermissionsHandled;
	}

	@Override
	public void managePermissionRequestDismissal() {
		// Clearing this lets the next onResume ask for the current step again.
		permissionRequested = false;
	}

}
