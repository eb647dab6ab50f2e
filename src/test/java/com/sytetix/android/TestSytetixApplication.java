package com.sytetix.android;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Handler;

import com.sytetix.android.one.alarms.SytetixOneActiveEventsActivity;
import com.sytetix.android.one.alarms.SytetixOneActiveEventsNotificationManager;
import com.sytetix.android.one.configuration.SytetixOneConfigManager;
import com.sytetix.android.one.notification.SytetixOneDndManager;
import com.sytetix.android.one.notification.SytetixOneLockScreenActivity;
import com.sytetix.android.one.session.SytetixOneLoginActivity;
import com.sytetix.android.one.session.SytetixOnePinLockActivity;
import com.sytetix.android.ui.alarms.ActiveEventsNotificationManager;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.configuration.SytetixAppConfiguration;
import com.sytetix.android.ui.configuration.SytetixConfigManager;
import com.sytetix.android.ui.menu.settings.PinLockSetActivity;
import com.sytetix.android.ui.notification.AbstractDndManager;
import com.sytetix.android.ui.session.SplashScreenWithShiftSelectionActivity;
import com.sytetix.protocol.vap.datamodel.Pref;

import org.robolectric.Shadows;

/**
 * The application the tests run, until the app's own can: the app's screens that exist so far,
 * a plain splash and a plain home screen.
 */
public class TestSytetixApplication extends AbstractSytetixApplication {

    public static class Splash extends SplashScreenWithShiftSelectionActivity {
    }

    public static class Home extends AbstractSytetixActivity {
    }

    /** A device without a device manager: no managed configuration, an empty bundle. */
    @Override
    public void onCreate() {
        Shadows.shadowOf((RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(new Bundle());
        super.onCreate();
    }

    @Override
    public Class<? extends AbstractSytetixActivity> getLockScreenActivityClass() {
        return SytetixOneLockScreenActivity.class;
    }

    @Override
    protected AbstractDndManager createDoNotDisturbManager() {
        return new SytetixOneDndManager(this, new Handler());
    }

    @Override
    public boolean isNotificationReminders() {
        return SytetixAppConfiguration.isSystemReminders();
    }

    @Override
    public String getReminderToneFile() {
        return SytetixAppConfiguration.getSystemReminderTone();
    }

    @Override
    public int getReminderToneDelay() {
        return SytetixAppConfiguration.getSystemReminderToneDelay();
    }

    @Override
    public int getReminderToneInterval() {
        return SytetixAppConfiguration.getSystemReminderToneInterval();
    }

    @Override
    public int getReminderToneMaxPlays() {
        return SytetixAppConfiguration.getSystemReminderToneMaxPlays();
    }

    @Override
    public boolean canPlayReminder(int reminderType) {
        return true;
    }

    @Override
    public String getAppName() {
        return "Sytetix One";
    }

    @Override
    protected SytetixConfigManager createSytetixConfigManager() {
        return new SytetixOneConfigManager(this, getConfigManagerListener(), alm);
    }

    @Override
    protected ActiveEventsNotificationManager createActiveEventsNotificationManager() {
        return new SytetixOneActiveEventsNotificationManager();
    }

    @Override
    public boolean hasVoiceSupport() {
        return true;
    }

    @Override
    public void initializeComponents() {
        configManager.configure(null, false);
    }

    @Override
    public void processUserPreferences(Pref pref) {
    }

    @Override
    public Class<? extends AbstractSytetixActivity> getSplashScreenActivityClass() {
        return Splash.class;
    }

    @Override
    public Class<? extends AbstractSytetixActivity> getLoginActivityClass() {
        return SytetixOneLoginActivity.class;
    }

    @Override
    public Class<? extends AbstractSytetixActivity> getHomeScreenActivityClass() {
        return Home.class;
    }

    @Override
    public Class<? extends AbstractSytetixActivity> getNavigationActivityClass() {
        return Home.class;
    }

    @Override
    public Class<? extends AbstractSytetixActivity> getPinLockScreenActivityClass() {
        return SytetixOnePinLockActivity.class;
    }

    @Override
    public Class<? extends AbstractSytetixActivity> getPinLockChangeScreenActivityClass() {
        return PinLockSetActivity.class;
    }

    @Override
    public Class<? extends AbstractSytetixActivity> getActiveEventsActivityClass() {
        return SytetixOneActiveEventsActivity.class;
    }
}
