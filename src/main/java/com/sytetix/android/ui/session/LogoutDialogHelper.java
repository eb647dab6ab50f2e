package com.sytetix.android.ui.session;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

import com.sytetix.android.R;
import com.sytetix.android.ui.app.AbstractSytetixActivity;

/**
 * The "log out?" confirmation of a screen. It can be shown through a handler (after the screen's
 * current work), dismissed when the screen pauses, and tell the screen when the user kept the
 * session.
 */
public class LogoutDialogHelper {

    /** A screen that wants to know when the user dismissed the confirmation. */
    public interface Listener {
        void onLogoutDialogDismissed();
    }

    private final AbstractSytetixActivity activity;
    private final Handler handler = new Handler();
    private AlertDialog dialog;
    private boolean showWithHandler;
    private boolean autoDismissOnPause;
    private boolean callActivityOnDismiss;
    private boolean loggingOut;

    public LogoutDialogHelper(AbstractSytetixActivity activity) {
        this.activity = activity;
    }

    public void setShowWithHandler(boolean showWithHandler) {
        this.showWithHandler = showWithHandler;
    }

    public void setAutoDismissOnPause(boolean autoDismissOnPause) {
        this.autoDismissOnPause = autoDismissOnPause;
    }

    /** Whether the screen hears that the dialog was dismissed without logging out. */
    public void setCallActivityOnDismiss(boolean callActivityOnDismiss) {
        this.callActivityOnDismiss = callActivityOnDismiss;
    }

    /**
     * Shows the confirmation.
     *
     * @param cancelable whether the user may dismiss it without answering
     */
    public void show(final boolean cancelable) {
        Runnable show = new Runnable() {
            @Override
            public void run() {
                build(cancelable);
            }
        };
        if (showWithHandler) {
            handler.post(show);
        } else {
            show.run();
        }
    }

    private void build(boolean cancelable) {
        if (activity.isFinishing() || (dialog != null && dialog.isShowing())) {
            return;
        }
        loggingOut = false;
        dialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.logout_confirmation)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        loggingOut = true;
                        activity.performLogout(null);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        dialog = null;
                        if (callActivityOnDismiss && !loggingOut && activity instanceof Listener) {
                            ((Listener) activity).onLogoutDialogDismissed();
                        }
                    }
                })
                .show();
    }

    public void onPause() {
        if (autoDismissOnPause && dialog != null) {
            dialog.dismiss();
        }
    }
}
