package com.sytetix.android;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.sytetix.android.one.app.SytetixOneApplication;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.session.SplashScreenWithShiftSelectionActivity;

import org.robolectric.Shadows;

/**
 * The app with a plain splash and a plain home screen, for tests of single screens.
 */
public class TestSytetixApplication extends SytetixOneApplication {

    public static class Splash extends SplashScreenWithShiftSelectionActivity {
    }

    public static class Home extends AbstractSytetixActivity {
        @Override
        protected Class<? extends AbstractSytetixActivity> getNextActivity(String trigger) {
            return "voice.trigger".equals(trigger) ? getSytetixApp().getActiveVoiceActivityClass() : super.getNextActivity(trigger);
        }
    }

    @Override
    public Class<? extends AbstractSytetixActivity> getSplashScreenActivityClass() {
        return Splash.class;
    }

    @Override
    public Class<? extends AbstractSytetixActivity> getHomeScreenActivityClass() {
        return Home.class;
    }

    @Override
    public Class<? extends AbstractSytetixActivity> getNavigationActivityClass() {
        return Home.class;
    }
}
