package com.sytetix.android.ui.app;

import com.sytetix.android.lib.service.app.SytetixServiceProxy;
import com.sytetix.protocol.vap.datamodel.Presence;

/**
 * The logged-in user's presence as the user chose it. Setting it sends a profile update, which
 * the server acknowledges as code 601.
 */
public class PresenceManager {

    private final SytetixServiceProxy proxy;
    private Presence presence;

    public PresenceManager(SytetixServiceProxy proxy) {
        this.proxy = proxy;
    }

    /** True when the user chose to be offline. */
    public boolean isUserOffline() {
        return presence == Presence.OFFLINE;
    }

    /**
     * Sets the presence the server knew for the user at login; offline counts as available, since
     * a user who logs in is there.
     */
    public void setNonOfflinePresence(Presence presence) {
        setPresence(presence == null || presence == Presence.OFFLINE ? Presence.AVAILABLE : presence);
    }

    public void setPresence(Presence presence) {
        this.presence = presence;
        proxy.updatePresence(presence);
    }

    public Presence getPresence() {
        return presence;
    }
}
