/*
 * Maps a user's presence to the text, color and icon the screens show, and joins the user's main
 * role and location into one line. AVAILABLE and BUSY each have their own resource, and every
 * other presence, null included, falls back to the offline one. The methods keep no state and do
 * not call one another.
 */
package com.sytetix.android.ui.util;

import android.content.Context;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.protocol.vap.datamodel.Presence;

/**
 * How the screens show a user: the presence, and the role and place under the name.
 */
public class UserDisplayUtil {

    /**
     * Any presence other than AVAILABLE or BUSY, null included, reads as offline.
     */
    public static String getPresenceText(Context context, Presence presence) {
        if (presence == Presence.AVAILABLE) {
            return context.getString(R.string.presence_available);
        } else if (presence == Presence.BUSY) {
            return context.getString(R.string.presence_busy);
        }
        return context.getString(R.string.presence_offline);
    }

    /**
     * Makes the same three-way choice as the text but returns the resolved color value, not a
     * resource id.
     */
    public static int getPresenceColor(Context context, Presence presence) {
        if (presence == Presence.AVAILABLE) {
            return context.getResources().getColor(R.color.presence_available);
        } else if (presence == Presence.BUSY) {
            return context.getResources().getColor(R.color.presence_busy);
        }
        return context.getResources().getColor(R.color.presence_offline);
    }

    /** The icon of the user's presence. */
    public static int getPresenceResource(DirectoryNode user) {
        if (user.getPresence() == Presence.AVAILABLE) {
            return R.drawable.shape_presence_available;
        } else if (user.getPresence() == Presence.BUSY) {
            return R.drawable.shape_presence_busy;
        }
        return R.drawable.shape_presence_offline;
    }

    /** The user's main role, with the place when asked: "Nurse - 4 West"; empty when none. */
    public static String getRoleAndLocation(DirectoryNode user, boolean withLocation) {
        String role = user.getUserMainRoleName();
        String location = withLocation ? user.getUserLocation() : null;
        // Without a role, only the location is shown, or "" when withLocation is false or no
        // location is set. For example, role "Nurse" with no location gives "Nurse".
        if (role == null) {
            return location != null ? location : "";
        }
        return location != null ? role + " - " + location : role;
    }
}
