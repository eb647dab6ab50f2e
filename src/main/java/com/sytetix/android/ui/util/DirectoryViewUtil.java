package com.sytetix.android.ui.util;

import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.protocol.vap.datamodel.Assignment;
import com.sytetix.protocol.vap.datamodel.Presence;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The users of the directory node a screen shows: all of them, those online (available or busy)
 * and those offline, and the order users are listed in.
 */
public class DirectoryViewUtil {

    /** By display name, ignoring case. */
    public static final Comparator<DirectoryNode> userNameComparator = new Comparator<DirectoryNode>() {
        @Override
        public int compare(DirectoryNode a, DirectoryNode b) {
            return name(a).compareToIgnoreCase(name(b));
        }

        private String name(DirectoryNode node) {
            String name = node.backupDisplayName();
            return name != null ? name : "";
        }
    };

    private final List<DirectoryNode> users = new ArrayList<DirectoryNode>();

    /** The users among the nodes become the users shown. */
    public void setUsers(List<DirectoryNode> nodes) {
        users.clear();
        for (DirectoryNode node : nodes) {
            if (node.isUser()) {
                users.add(node);
            }
        }
    }

    public List<DirectoryNode> getUsers() {
        return new ArrayList<DirectoryNode>(users);
    }

    /** A new list of the users available or busy. */
    public List<DirectoryNode> getOnlineUsers() {
        List<DirectoryNode> online = new ArrayList<DirectoryNode>();
        for (DirectoryNode user : users) {
            if (isOnline(user)) {
                online.add(user);
            }
        }
        return online;
    }

    /** A new list of the users offline. */
    public List<DirectoryNode> getOfflineUsers() {
        List<DirectoryNode> offline = new ArrayList<DirectoryNode>();
        for (DirectoryNode user : users) {
            if (!isOnline(user)) {
                offline.add(user);
            }
        }
        return offline;
    }

    /** The updated nodes replace the users with their ids. */
    public void updateUsers(List<DirectoryNode> nodes) {
        for (DirectoryNode node : nodes) {
            int index = users.indexOf(node);
            if (index >= 0) {
                users.set(index, node);
            }
        }
    }

    public void removeUser(DirectoryNode node) {
        users.remove(node);
    }

    /** The users assigned to the room with that id. */
    public List<DirectoryNode> selectAssignedToRoom(List<DirectoryNode> candidates, String roomId) {
        List<DirectoryNode> assigned = new ArrayList<DirectoryNode>();
        for (DirectoryNode user : candidates) {
            for (Assignment a : user.getSafeAssignments()) {
                if (a.getTarget() != null && a.getTarget().getObjId() != null && a.getTarget().getObjId().getId().equals(roomId)) {
                    assigned.add(user);
                    break;
                }
            }
        }
        return assigned;
    }

    public static boolean isOnline(DirectoryNode user) {
        return user.getPresence() == Presence.AVAILABLE || user.getPresence() == Presence.BUSY;
    }
}
