package com.sytetix.android.ui.util;

import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.Assignment;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.Presence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Groups users by the roles they hold at a place: one row per role, in the order of the roles'
 * names. A role held by one user is that user, tagged with the role; a role held by several is a
 * node of the role with them as children. Either counts its available and busy holders and has
 * the place as its work location.
 */
public class DirectoryRoleUtil {

    /**
     * The roles the users hold at the location of that name; with no name, all their roles.
     */
    public List<DirectoryNode> groupRoles(List<DirectoryNode> users, String locationName) {
        return groupRoles(users, locationName, null);
    }

    /**
     * The roles the users hold at the location with that id; with no id, as
     * {@link #groupRoles(List, String)}.
     */
    public List<DirectoryNode> groupRoles(List<DirectoryNode> users, String locationName, String locationId) {
        Map<String, DirectoryObject> roles = new TreeMap<String, DirectoryObject>(String.CASE_INSENSITIVE_ORDER);
        Map<String, List<DirectoryNode>> holders = new LinkedHashMap<String, List<DirectoryNode>>();
        for (DirectoryNode user : users) {
            for (Assignment a : user.getSafeAssignments()) {
                if (a.getRole() == null || a.getRole().getDisplayName() == null || !isAt(a, locationName, locationId)) {
                    continue;
                }
                String role = a.getRole().getDisplayName();
                roles.put(role, a.getRole());
                List<DirectoryNode> list = holders.get(role.toLowerCase());
                if (list == null) {
                    list = new ArrayList<DirectoryNode>();
                    holders.put(role.toLowerCase(), list);
                }
                if (!list.contains(user)) {
                    list.add(user);
                }
            }
        }
        List<DirectoryNode> result = new ArrayList<DirectoryNode>();
        for (Map.Entry<String, DirectoryObject> role : roles.entrySet()) {
            result.add(roleNode(role.getValue(), holders.get(role.getKey().toLowerCase()), locationName));
        }
        return result;
    }

    private static boolean isAt(Assignment a, String locationName, String locationId) {
        if (locationId != null) {
            return a.getTarget() != null && a.getTarget().getObjId() != null && locationId.equals(a.getTarget().getObjId().getId());
        }
        return StringUtil.isNullOrEmpty(locationName) || (a.getTarget() != null && locationName.equals(a.getTarget().getDisplayName()));
    }

    private static DirectoryNode roleNode(DirectoryObject role, List<DirectoryNode> users, String locationName) {
        int available = 0;
        int busy = 0;
        for (DirectoryNode user : users) {
            if (user.getPresence() == Presence.AVAILABLE) {
                available++;
            } else if (user.getPresence() == Presence.BUSY) {
                busy++;
            }
        }
        DirectoryNode node;
        if (users.size() == 1) {
            node = new DirectoryNode(users.get(0));
            node.reset(node.getObjId(), node.getDisplayName(), node.getParent(), node.getChildren(), available, busy,
                    node.getPrev(), node.getCurrent(), node.getNext());
        } else {
            node = new DirectoryNode();
            node.reset(role.getObjId(), role.getDisplayName(), null, new ArrayList<DirectoryObject>(users), available, busy, null, null, null);
        }
        node.setTag(role.getDisplayName());
        if (!StringUtil.isNullOrEmpty(locationName)) {
            node.setWorkLocation(locationName);
        }
        return node;
    }
}
