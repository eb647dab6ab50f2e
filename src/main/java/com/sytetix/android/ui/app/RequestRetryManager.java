/*
 * Requests the initial call history on login and keeps retrying until a 405 answer arrives.
 * requestInitialCallHistory stores the count, resets the retry state and sends. Each send asks the
 * proxy for the history and schedules the retry runnable on the main looper. That runnable either
 * sends again or gives up, and processIncomingMessage stops the cycle when a 405 comes.
 */
package com.sytetix.android.ui.app;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.logging.Logger;

/**
 * Asks for the first page of call history after a login and asks again, a few times, while no
 * answer (code 405) comes.
 */
public class RequestRetryManager {

    private static Logger log = Logger.getLogger(RequestRetryManager.class.getName());

    public static final RequestRetryManager INSTANCE = new RequestRetryManager();

    private static final long RETRY_DELAY_MILLIS = 10000;
    private static final int MAX_RETRIES = 3;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean handlingInitialCallHistory;
    private int retries;
    private int count;

    private final Runnable retry = new Runnable() {
        @Override
        public void run() {
            // With MAX_RETRIES at 3, the requests go out at 0, 10, 20 and 30 seconds; the run at
            // 40 seconds clears the flag instead of sending.
            if (handlingInitialCallHistory && retries < MAX_RETRIES) {
                retries++;
                log.info("No call history yet: asking again (" + retries + ")");
                send();
            } else {
                handlingInitialCallHistory = false;
            }
        }
    };

    private RequestRetryManager() {
    }

    public void requestInitialCallHistory(int count) {
        this.count = count;
        handlingInitialCallHistory = true;
        retries = 0;
        send();
    }

    private void send() {
        AbstractSytetixApplication.getProxy().voiceRequestCallHistory(count, true);
        // Removing the pending retry first keeps at most one timer, so a new login restarts the
        // ten-second wait rather than adding a second one.
        handler.removeCallbacks(retry);
        handler.postDelayed(retry, RETRY_DELAY_MILLIS);
    }

    /** True from the first request until its answer arrives or the retries run out. */
    public boolean isHandlingInitialCallHistory() {
        return handlingInitialCallHistory;
    }

    public void processIncomingMessage(Message msg) {
        // A 405 that arrives when no initial request is pending is ignored.
        if (msg.what == 405 && handlingInitialCallHistory) {
            handlingInitialCallHistory = false;
            handler.removeCallbacks(retry);
        }
    }
}
