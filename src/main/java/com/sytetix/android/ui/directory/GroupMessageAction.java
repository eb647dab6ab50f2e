package com.sytetix.android.ui.directory;

import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.protocol.vap.datamodel.Assignment;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The group message being put together across the directory screens: whether group message mode
 * is on, and the users (by id), roles and rooms picked as its recipients.
 */
public class GroupMessageAction {

    private static final GroupMessageAction instance = new GroupMessageAction();

    private boolean groupMessageMode;
    private final Set<String> selectedUsers = new HashSet<String>();
    private final Set<DirectoryObjectId> selectedRoles = new HashSet<DirectoryObjectId>();
    private final Set<DirectoryObjectId> selectedRooms = new HashSet<DirectoryObjectId>();

    public static GroupMessageAction getInstance() {
        return instance;
    }

    public boolean isGroupMessageMode() {
        return groupMessageMode;
    }

    /** Leaving the mode forgets the recipients. */
    public void setGroupMessageMode(boolean on) {
        groupMessageMode = on;
        if (!on) {
            selectedUsers.clear();
            selectedRoles.clear();
            selectedRooms.clear();
        }
    }

    /** The ids of the users picked. */
    public Set<String> getSelectedUsers() {
        return selectedUsers;
    }

    /** The ids of the recipients: the users, the roles and the rooms picked. */
    public List<String> getRecipients() {
        List<String> ids = new ArrayList<String>(selectedUsers);
        for (DirectoryObjectId id : selectedRoles) {
            ids.add(id.getId());
        }
        for (DirectoryObjectId id : selectedRooms) {
            ids.add(id.getId());
        }
        return ids;
    }

    /** Whether the role or the room is picked. */
    public boolean isPicked(DirectoryObjectId id) {
        return selectedRoles.contains(id) || selectedRooms.contains(id);
    }

    public void addUser(DirectoryNode user) {
        selectedUsers.add(user.getObjId().getId());
    }

    public void removeUser(DirectoryNode user) {
        selectedUsers.remove(user.getObjId().getId());
    }

    public void addRole(DirectoryObjectId role) {
        selectedRoles.add(role);
    }

    public void removeRole(DirectoryObjectId role) {
        selectedRoles.remove(role);
    }

    public void addRoom(DirectoryObjectId room) {
        selectedRooms.add(room);
    }

    public void removeRoom(DirectoryObjectId room) {
        selectedRooms.remove(room);
    }

    /** Users who now hold a picked role become recipients too. */
    public void updateUsersFromRoleSelection(List<DirectoryNode> users) {
        for (DirectoryNode user : users) {
            for (Assignment a : user.getSafeAssignments()) {
                if (a.getRole() != null && selectedRoles.contains(a.getRole().getObjId())) {
                    addUser(user);
                }
            }
        }
    }

    /** Users who are now assigned to a picked room become recipients too. */
    public void updateUsersFromRoomSelection(List<DirectoryNode> users) {
        for (DirectoryNode user : users) {
            for (Assignment a : user.getSafeAssignments()) {
                if (a.getTarget() != null && selectedRooms.contains(a.getTarget().getObjId())) {
                    addUser(user);
                }
            }
        }
    }
}
