package com.sytetix.android.ui.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.sytetix.android.R;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.util.AndroidOsUtil;
import com.sytetix.android.util.SystemUtil;

import java.util.logging.Logger;

/**
 * Application-wide helpers: the version shown to the user, the screen and the device's
 * navigation buttons.
 */
public class ApplicationUtil {
    private static final Logger log = Logger.getLogger(ApplicationUtil.class.getName());

    // How long the navigation buttons stay disabled on devices that re-enable them after a delay.
    private static final long NAVIGATION_BUTTONS_ENABLE_DELAY_MILLIS = 3000;
    // The screen is held on this long; the activity's window flags keep it on after that.
    private static final long TURN_SCREEN_ON_WAKE_MILLIS = 5000;

    private ApplicationUtil() {
    }

    /**
     * The version name; a build that is not a release build adds its version code.
     */
    public static String getVersionForDisplay(Context context, boolean releaseBuild) {
        String versionName;
        long versionCode;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
            versionCode = AndroidOsUtil.isAtLeast(Build.VERSION_CODES.P) ? info.getLongVersionCode() : info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            log.warning("Own package not found: " + e.getMessage());
            return "";
        }
        if (releaseBuild) {
            return context.getString(R.string.util_version_display, versionName);
        }
        return context.getString(R.string.util_version_display_build, versionName, versionCode);
    }

    /**
     * Only Spectralink and MC40 devices have buttons that the app handles (see
     * enableNavigationButtonsWithDelay and VoiceActivity's MC40 proximity delay); nothing on them
     * needs setting up at start, so this records which handling applies to this device.
     */
    public static void initializeDeviceButtons(Context context) {
        if (SystemUtil.isSpectralink()) {
            log.info("Spectralink device: navigation buttons come back after a delay on alert screens");
        } else if (SystemUtil.isMc40()) {
            log.info("MC40 device: call buttons wait for the proximity sensor");
        } else {
            log.info("No device-specific buttons on " + Build.MANUFACTURER + " " + Build.MODEL);
        }
    }

    /**
     * Wakes the screen, for a screen that is already showing when a new alert arrives.
     */
    public static void turnScreenOn(Context context, String tag) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) {
            return;
        }
        @SuppressWarnings("deprecation")
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Sytetix:" + tag);
        wakeLock.acquire(TURN_SCREEN_ON_WAKE_MILLIS);
        log.info("Screen turned on for " + tag);
    }

    /**
     * Enables the activity's navigation buttons again after a delay, unless it is finishing by then.
     */
    public static void enableNavigationButtonsWithDelay(final AbstractSytetixActivity activity) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!activity.isFinishing()) {
                activity.enableNavigationButtons(true);
            }
        }, NAVIGATION_BUTTONS_ENABLE_DELAY_MILLIS);
    }
}
