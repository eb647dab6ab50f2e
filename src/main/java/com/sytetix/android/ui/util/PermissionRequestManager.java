package com.sytetix.android.ui.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;

import com.sytetix.android.R;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.util.AndroidOsUtil;

import java.util.Arrays;
import java.util.logging.Logger;

/**
 * Runtime permissions and the battery optimization exemption.
 *
 * Each ask... method requests its permission from the activity. The answer comes back through
 * Activity.onRequestPermissionsResult, which AbstractSytetixActivity forwards to
 * {@link #onRequestPermissionsResult}; that calls the activity's Granted or Denied callback. A
 * permission that is already held answers at once through the same path, so a chain of requests
 * moves on. A request dismissed without an answer (empty results) calls
 * managePermissionRequestDismissal instead.
 *
 * The battery optimization exemption is asked in two steps: a priming dialog that explains it,
 * then the OS prompt, started for result with request code 1321654. The result of the OS prompt
 * is handed back through {@link #onIgnoreBatteryPermissionResult}.
 */
public class PermissionRequestManager {
    private static final Logger log = Logger.getLogger(PermissionRequestManager.class.getName());

    private static final int STORAGE_REQUEST_CODE = 110;
    private static final int CAMERA_REQUEST_CODE = 115;
    // SytetixOneMenuContactsFragment handles the microphone result by this code.
    private static final int MICROPHONE_REQUEST_CODE = 120;
    private static final int LOCATION_REQUEST_CODE = 130;
    private static final int READ_PHONE_STATE_REQUEST_CODE = 140;
    // SytetixOneSplashScreenActivity.onActivityResult expects this code for the OS prompt.
    private static final int IGNORE_BATTERY_OPTIMIZATION_REQUEST_CODE = 1321654;

    private static final String[] STORAGE_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA};
    private static final String[] MICROPHONE_PERMISSIONS = {Manifest.permission.RECORD_AUDIO};
    // Coarse and fine are asked together; either one counts as location permission.
    private static final String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final String[] READ_PHONE_STATE_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE};

    /**
     * Where the battery optimization request stands: nothing asked, the priming dialog showing, or
     * the OS prompt started and its result not yet handed back.
     */
    public enum BatteryOptimizationPermissionState {
        NONE,
        PRIMING,
        ACTUAL_PERMISSION
    }

    /**
     * Answer of {@link #checkForBatteryOptimization}. Only the first two are final; after the
     * others the answer arrives later through onIgnoreBatteryPermissionResult.
     */
    public enum BatteryOptimizationCheck {
        IGNORING_BATTERY_OPTIMIZATION,
        CANNOT_CHECK,
        PRIMING_SHOWN,
        REQUEST_IN_PROGRESS
    }

    private static BatteryOptimizationPermissionState batteryOptimizationPermissionState = BatteryOptimizationPermissionState.NONE;
    private static AbstractSytetixActivity activityOsBatteryPromptStartedFrom;
    private static AlertDialog primingDialog;
    private static AbstractSytetixActivity primingActivity;

    private PermissionRequestManager() {
    }

    public static boolean hasStoragePermission(Context context) {
        return hasAll(context, STORAGE_PERMISSIONS);
    }

    public static boolean hasCameraPermission(Context context) {
        return hasAll(context, CAMERA_PERMISSIONS);
    }

    public static boolean hasMicrophonePermission(Context context) {
        return hasAll(context, MICROPHONE_PERMISSIONS);
    }

    public static boolean hasLocationPermission(Context context) {
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static boolean hasReadPhoneStatePermission(Context context) {
        return hasAll(context, READ_PHONE_STATE_PERMISSIONS);
    }

    /**
     * The phone permission the app uses is read phone state.
     */
    public static boolean hasPhonePermission(Context context) {
        return hasReadPhoneStatePermission(context);
    }

    /**
     * Drawing over other apps needs a user setting from M on; before that the manifest grants it.
     */
    public static boolean hasDrawOverlayPermission(Context context) {
        return !AndroidOsUtil.isAtLeast(Build.VERSION_CODES.M) || Settings.canDrawOverlays(context);
    }

    public static void askStoragePermission(Activity activity) {
        ask(activity, STORAGE_PERMISSIONS, STORAGE_REQUEST_CODE);
    }

    public static void askCameraPermission(Activity activity) {
        ask(activity, CAMERA_PERMISSIONS, CAMERA_REQUEST_CODE);
    }

    public static void askMicrophonePermission(Activity activity) {
        ask(activity, MICROPHONE_PERMISSIONS, MICROPHONE_REQUEST_CODE);
    }

    public static void askLocationPermission(Activity activity) {
        if (hasLocationPermission(activity)) {
            activity.onRequestPermissionsResult(LOCATION_REQUEST_CODE, LOCATION_PERMISSIONS, grantedResults(LOCATION_PERMISSIONS));
        } else {
            activity.requestPermissions(LOCATION_PERMISSIONS, LOCATION_REQUEST_CODE);
        }
    }

    public static void askReadPhoneStatePermission(Activity activity) {
        ask(activity, READ_PHONE_STATE_PERMISSIONS, READ_PHONE_STATE_REQUEST_CODE);
    }

    /**
     * The answer goes to the fragment's own onRequestPermissionsResult, with request code 120.
     */
    public static void askMicrophonePermissionInFragment(Fragment fragment) {
        if (hasMicrophonePermission(fragment.getActivity())) {
            fragment.onRequestPermissionsResult(MICROPHONE_REQUEST_CODE, MICROPHONE_PERMISSIONS, grantedResults(MICROPHONE_PERMISSIONS));
        } else {
            fragment.requestPermissions(MICROPHONE_PERMISSIONS, MICROPHONE_REQUEST_CODE);
        }
    }

    /**
     * Called by AbstractSytetixActivity.onRequestPermissionsResult. Empty results mean the request
     * was dismissed without an answer. A result with any permission granted counts as granted.
     */
    public static void onRequestPermissionsResult(AbstractSytetixActivity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults == null || grantResults.length == 0) {
            log.info("Permission request " + requestCode + " dismissed");
            activity.managePermissionRequestDismissal();
            return;
        }
        boolean granted = false;
        for (int result : grantResults) {
            granted |= result == PackageManager.PERMISSION_GRANTED;
        }
        log.info("Permission request " + requestCode + " for " + Arrays.toString(permissions) + (granted ? " granted" : " denied"));
        switch (requestCode) {
            case STORAGE_REQUEST_CODE:
                if (granted) {
                    activity.onStoragePermissionGranted();
                } else {
                    activity.onStoragePermissionDenied();
                }
                break;
            case CAMERA_REQUEST_CODE:
                if (granted) {
                    activity.onCameraPermissionGranted();
                } else {
                    activity.onCameraPermissionDenied();
                }
                break;
            case MICROPHONE_REQUEST_CODE:
                if (granted) {
                    activity.onMicrophonePermissionGranted();
                } else {
                    activity.onMicrophonePermissionDenied();
                }
                break;
            case LOCATION_REQUEST_CODE:
                if (granted) {
                    activity.onLocationPermissionGranted();
                } else {
                    activity.onLocationPermissionDenied();
                }
                break;
            case READ_PHONE_STATE_REQUEST_CODE:
                if (granted) {
                    activity.onReadPhoneStatePermissionGranted();
                } else {
                    activity.onReadPhoneStatePermissionDenied();
                }
                break;
            default:
                // not a request of this class
                break;
        }
    }

    /**
     * Before M there is no battery optimization, which counts as being exempt from it.
     */
    public static boolean isIgnoringBatteryOptimizations(Context context) {
        if (!AndroidOsUtil.isAtLeast(Build.VERSION_CODES.M)) {
            return true;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * Shows the priming dialog when the app is not yet exempt and no request is under way. Its
     * Continue button starts the OS prompt; its Not now button answers denied at once.
     */
    public static BatteryOptimizationCheck checkForBatteryOptimization(AbstractSytetixActivity activity) {
        if (!AndroidOsUtil.isAtLeast(Build.VERSION_CODES.M) || activity.getSystemService(Context.POWER_SERVICE) == null) {
            return BatteryOptimizationCheck.CANNOT_CHECK;
        }
        if (isIgnoringBatteryOptimizations(activity)) {
            batteryOptimizationPermissionState = BatteryOptimizationPermissionState.NONE;
            activityOsBatteryPromptStartedFrom = null;
            return BatteryOptimizationCheck.IGNORING_BATTERY_OPTIMIZATION;
        }
        if (batteryOptimizationPermissionState != BatteryOptimizationPermissionState.NONE) {
            return BatteryOptimizationCheck.REQUEST_IN_PROGRESS;
        }
        showPriming(activity);
        return BatteryOptimizationCheck.PRIMING_SHOWN;
    }

    private static void showPriming(final AbstractSytetixActivity activity) {
        batteryOptimizationPermissionState = BatteryOptimizationPermissionState.PRIMING;
        primingActivity = activity;
        primingDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.util_battery_optimization_priming_title)
                .setMessage(R.string.util_battery_optimization_priming_message)
                .setCancelable(false)
                .setPositiveButton(R.string.util_battery_optimization_priming_continue, (dialog, which) -> {
                    clearPriming();
                    showIgnoreBatteryOptimizationActivity(activity);
                })
                .setNegativeButton(R.string.util_battery_optimization_priming_not_now, (dialog, which) -> {
                    clearPriming();
                    onIgnoreBatteryPermissionResult(activity, Activity.RESULT_CANCELED);
                })
                .create();
        primingDialog.show();
    }

    private static void clearPriming() {
        primingDialog = null;
        primingActivity = null;
    }

    /**
     * Dismisses a showing priming dialog without an answer; its activity is told through
     * managePermissionRequestDismissal so that it can ask again.
     */
    public static void dismissBatteryOptimizationPriming() {
        if (batteryOptimizationPermissionState != BatteryOptimizationPermissionState.PRIMING) {
            return;
        }
        AbstractSytetixActivity activity = primingActivity;
        if (primingDialog != null && primingDialog.isShowing()) {
            primingDialog.dismiss();
        }
        clearPriming();
        batteryOptimizationPermissionState = BatteryOptimizationPermissionState.NONE;
        if (activity != null) {
            activity.managePermissionRequestDismissal();
        }
    }

    /**
     * Starts the OS prompt for the exemption. The result arrives in the activity's
     * onActivityResult with request code 1321654.
     */
    public static void showIgnoreBatteryOptimizationActivity(AbstractSytetixActivity activity) {
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + activity.getPackageName()));
        batteryOptimizationPermissionState = BatteryOptimizationPermissionState.ACTUAL_PERMISSION;
        activityOsBatteryPromptStartedFrom = activity;
        log.info("Starting the battery optimization prompt from " + activity.getClass().getSimpleName());
        activity.startActivityForResult(intent, IGNORE_BATTERY_OPTIMIZATION_REQUEST_CODE);
    }

    /**
     * Ends the request and calls the activity's Granted callback when the result is OK or the app
     * is exempt by now, its Denied callback otherwise.
     */
    public static void onIgnoreBatteryPermissionResult(AbstractSytetixActivity activity, int resultCode) {
        batteryOptimizationPermissionState = BatteryOptimizationPermissionState.NONE;
        activityOsBatteryPromptStartedFrom = null;
        if (resultCode == Activity.RESULT_OK || isIgnoringBatteryOptimizations(activity)) {
            activity.onIgnoreBatteryPermissionGranted();
        } else {
            activity.onIgnoreBatteryPermissionDenied();
        }
    }

    /**
     * Forgets any request under way, so that the next check asks again.
     */
    public static void resetBatteryOptimization() {
        if (primingDialog != null && primingDialog.isShowing()) {
            primingDialog.dismiss();
        }
        clearPriming();
        batteryOptimizationPermissionState = BatteryOptimizationPermissionState.NONE;
        activityOsBatteryPromptStartedFrom = null;
    }

    /**
     * The activity that started the OS prompt still waiting for its result, or null.
     */
    public static AbstractSytetixActivity getActivityOsBatteryPromptStartedFrom() {
        return activityOsBatteryPromptStartedFrom;
    }

    public static BatteryOptimizationPermissionState getBatteryOptimizationPermissionState() {
        return batteryOptimizationPermissionState;
    }

    /**
     * The priming dialog does not stay behind when the app goes to the background. A started OS
     * prompt is kept: its result still comes back.
     */
    public static void onAppBackgrounded() {
        dismissBatteryOptimizationPriming();
    }

    private static void ask(Activity activity, String[] permissions, int requestCode) {
        if (hasAll(activity, permissions)) {
            activity.onRequestPermissionsResult(requestCode, permissions, grantedResults(permissions));
        } else {
            activity.requestPermissions(permissions, requestCode);
        }
    }

    private static boolean hasAll(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (!isGranted(context, permission)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isGranted(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    private static int[] grantedResults(String[] permissions) {
        int[] results = new int[permissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        return results;
    }
}
