package com.sytetix.android.lib.storage.preference;

import com.sytetix.android.lib.service.app.SytetixServiceProxy;
import com.sytetix.protocol.vap.datamodel.Pref;

/**
 * Sends one changed user preference to the server. Only that preference is set in the update;
 * the others are left null, so the server keeps them.
 */
public class PrefUpdateUtil {

    private PrefUpdateUtil() {
    }

    public static void sendInCallNotificationVibrate(SytetixServiceProxy proxy, boolean vibrate) {
        proxy.updatePreferences(new Pref(vibrate, null));
    }

    public static void sendInCallNotificationVolume(SytetixServiceProxy proxy, int volume) {
        proxy.updatePreferences(new Pref(null, volume));
    }
}
