/*
 * PIN lock screen that, when a user is logged in, shows a logout label with that user's display
 * name; otherwise the label is hidden. Tapping the label opens the inherited logout dialog helper.
 * The helper is set to show through a handler and to auto-dismiss on pause. Its callback to the
 * activity on dismissal is enabled only between onResume and onPause.
 */
package com.sytetix.android.one.session;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.ui.session.PinLockActivity;

public class SytetixOnePinLockActivity extends PinLockActivity {

    protected Handler handler = new Handler();

    @Override
    protected void initUi() {
        super.initUi();
        TextView logoutTextView = (TextView) findViewById(R.id.label_logout);
        if (getSytetixApp().isLoggedIn()) {
            logoutTextView.setVisibility(View.VISIBLE);
            logoutTextView.setText(getString(R.string.pin_logout, getSytetixApp().getLoggedInUser().getDisplayName()));
            logoutTextView.findViewById(R.id.label_logout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Login state is checked again at click time, since it can change after the
                    // label was set up.
                    if (getSytetixApp().isLoggedIn()) {
                        showLogoutDialog();
                    }
                }
            });
        } else {
            logoutTextView.setVisibility(View.GONE);
        }
        logoutDialogHelper.setShowWithHandler(true);
        logoutDialogHelper.setAutoDismissOnPause(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        logoutDialogHelper.setCallActivityOnDismiss(true);
    }

    @Override
    public void onPause() {
        // Callbacks are disabled before the helper's own onPause runs, so a pause-driven dismissal
        // does not call back into the activity.
        logoutDialogHelper.setCallActivityOnDismiss(false);
        logoutDialogHelper.onPause();
        super.onPause();
    }

    private void showLogoutDialog() {
        logoutDialogHelper.show(true);
    }

    @Override
    protected boolean isPinOverIncomingCallScreen() {
        // True exactly when the voice info reports an incoming-call display.
        if (getVoiceInfo().displayingIncomingCall()) {
            return true;
        } else {
            return false;
        }
    }

}
