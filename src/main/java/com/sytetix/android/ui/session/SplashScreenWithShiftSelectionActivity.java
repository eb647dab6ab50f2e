package com.sytetix.android.ui.session;

import com.sytetix.android.ui.app.AbstractSytetixActivity;

import java.io.Serializable;

/**
 * The launcher's splash screen: it waits for the service, the server and a resumed session (see
 * {@link AbstractSplashScreenActivity}), then goes on to the navigation screen when logged in,
 * else to the login screen. This app offers no shift choice, so no shift selection is started.
 */
public abstract class SplashScreenWithShiftSelectionActivity extends AbstractSplashScreenActivity {

    @Override
    protected Class<? extends AbstractSytetixActivity> getNextActivity(String trigger) {
        if (LOGIN_TRIGGER.equals(trigger)) {
            return getSytetixApp().getLoginActivityClass();
        } else if (NAVIGATION_TRIGGER.equals(trigger)) {
            return getSytetixApp().getNavigationActivityClass();
        }
        return super.getNextActivity(trigger);
    }

    @Override
    protected int getNotificationType() {
        return getIntent() != null ? getIntent().getIntExtra(EXTRA_NOTIFICATION_TYPE, 0) : 0;
    }

    @Override
    protected Serializable getNextActivityPayload() {
        return loginErrorMessage;
    }

    @Override
    protected String getSplashCompletedTrigger() {
        return getSytetixApp().isLoggedIn() ? NAVIGATION_TRIGGER : LOGIN_TRIGGER;
    }

    /** A link from another app skips the minimum time on the splash screen. */
    @Override
    protected boolean shouldBypassMinDuration() {
        return getInterAppActionInfo() != null;
    }

    @Override
    protected boolean isShiftSelectionTriggered() {
        return false;
    }

    /** Waits while the configuration is being fetched. */
    @Override
    protected boolean shouldWaitMore() {
        return getSytetixApp().getConfigManager().isConfiguring();
    }
}
