/*
 * Turns the system broadcast that closes system dialogs into home-key callbacks. startWatch
 * registers one receiver on the context and stopWatch unregisters it; between them, each
 * broadcast's reason is read and passed to whichever listener is set at that moment.
 */
package com.sytetix.android.ui.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.logging.Logger;

/**
 * Tells its listener when the user presses the home key (or long-presses it for the recent apps),
 * which Android announces by closing the system dialogs with that reason.
 */
public class HomeWatcher {

    private static Logger log = Logger.getLogger(HomeWatcher.class.getName());

    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";

    private final Context context;
    private OnHomePressedListener listener;
    private BroadcastReceiver receiver;

    public HomeWatcher(Context context) {
        this.context = context;
    }

    public void setOnHomePressedListener(OnHomePressedListener listener) {
        this.listener = listener;
    }

    public void startWatch() {
        // A repeated startWatch returns here, so only one receiver is ever registered.
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                // Broadcasts that arrive before a listener is set, or that carry no reason, are
                // ignored; other reasons match neither branch.
                if (listener == null || reason == null) {
                    return;
                }
                if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                    log.info("Home key pressed");
                    listener.onHomePressed();
                } else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
                    listener.onHomeLongPressed();
                }
            }
        };
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    public void stopWatch() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            // Clearing the field lets startWatch register again and keeps a second stopWatch from
            // unregistering twice, which Android rejects.
            receiver = null;
        }
    }
}
