/*
 * Keeps the active-events screen in front of the user. It wakes the screen for each new intent,
 * shows over the lock screen and ignores Back. Navigation buttons follow the server connection and
 * visibility: they are enabled when the screen pauses or the server drops, and disabled when the
 * session returns or when the screen resumes while connected.
 */
package com.sytetix.android.one.alarms;

import android.content.Intent;
import android.view.Window;
import android.view.WindowManager;

import com.sytetix.android.ui.alarms.AbstractActiveEventsActivity;
import com.sytetix.android.ui.util.ApplicationUtil;
import com.sytetix.android.util.SystemUtil;

public class SytetixOneActiveEventsActivity extends AbstractActiveEventsActivity {

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Wakes the screen for each intent delivered to the existing activity, tagging the request
        // with this class's simple name.
        ApplicationUtil.turnScreenOn(this, getClass().getSimpleName());
    }

    @Override
    public void disconnectedFromServer(String errorMessage) {
        super.disconnectedFromServer(errorMessage);
        enableNavigationButtons(true);
    }

    @Override
    public void sessionReestablished() {
        super.sessionReestablished();
        enableNavigationButtons(false);
    }

    @Override
    public void onBackPressed() {
        // Back is intentionally ignored
    }

    @Override
    public void onAttachedToWindow() {
        Window window = getWindow();
        int flags = (WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        // Passing the same value as both flags and mask sets these three flags and leaves every
        // other window flag as it was.
        window.setFlags(flags, flags);
    }

    @Override
    protected void onPause() {
        super.onPause();
        enableNavigationButtons(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from elsewhere with the server still gone, the buttons stay enabled.
        enableNavigationButtons(!getSytetixApp().isServerConnectionReady());
        if (SystemUtil.isSpectralink()) {
            ApplicationUtil.enableNavigationButtonsWithDelay(this);
        }
    }
}
