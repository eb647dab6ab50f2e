package com.sytetix.android.util;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

import java.util.logging.Logger;

/**
 * Watches Android's Do Not Disturb ("zen mode") for the do-not-disturb manager and logs each time
 * it turns on or off. Zen mode 0 is off; 1 to 3 (priority only, total silence, alarms only) are on.
 */
public class ZenModeObserver extends ContentObserver {

    private static final Logger log = Logger.getLogger(ZenModeObserver.class.getName());

    private final Context context;
    private int zenMode;

    public ZenModeObserver(Handler handler, Context context) {
        super(handler);
        this.context = context;
        this.zenMode = readZenMode();
    }

    @Override
    public void onChange(boolean selfChange) {
        int mode = readZenMode();
        if (mode != zenMode) {
            zenMode = mode;
            log.info("Do Not Disturb is " + (mode > 0 && mode <= 3 ? "on" : "off") + " (zen mode " + mode + ")");
        }
    }

    /** The zen mode setting, or 0 (off) on a device without it. */
    private int readZenMode() {
        return Settings.Global.getInt(context.getContentResolver(), "zen_mode", 0);
    }
}
