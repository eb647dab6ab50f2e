package com.sytetix.android.ui.util;

import android.content.Context;

import com.sytetix.android.lib.storage.directory.DirectoryCache;
import com.sytetix.android.lib.storage.directory.DirectoryCacheMessageHandler;
import com.sytetix.android.lib.storage.directory.DirectoryListener;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.lib.storage.directory.DirectoryNotificationManager;
import com.sytetix.android.ui.directory.fragment.RoomUpdateListener;
import com.sytetix.protocol.util.LangUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.VapObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A room as its screen shows it: the room's patient, the patient's care team (the users the
 * patient holds) and the room team (the users the room holds). It asks the directory for the room
 * with its patients and users, then for the patient with its care team; the screen hears the
 * answers as its directory listener and hands them here. A virtual room is a patient shown on its
 * own: it is its own patient and has no room team.
 */
public class DirectoryRoomUtil {

    private DirectoryNode room;
    private final DirectoryListener directoryListener;
    private final Context context;
    private final RoomUpdateListener roomListener;
    private DirectoryObjectId patientId;
    private boolean careTeamRequested;

    public DirectoryRoomUtil(DirectoryNode room, DirectoryListener directoryListener, Context context, RoomUpdateListener roomListener) {
        this.room = room;
        this.directoryListener = directoryListener;
        this.context = context;
        this.roomListener = roomListener;
    }

    private DirectoryCacheMessageHandler getDir() {
        return DirectoryCache.getDirectory();
    }

    /** @param activate whether to ask for the room at once */
    public void setRoom(DirectoryNode room, boolean activate) {
        this.room = room;
        if (activate) {
            activateRoomAndPatientsWithChildren();
        }
    }

    /**
     * Asks for the room with its patients and users (a virtual room: the patient with its care
     * team), the screen being the parent that hears of their changes; the care team is asked for
     * again once the room answers.
     */
    public void activateRoomAndPatientsWithChildren() {
        careTeamRequested = false;
        DirectoryNotificationManager.getInstance().registerActiveParentListener(directoryListener);
        if (DirectoryNodeUtil.isVirtualRoom(room)) {
            careTeamRequested = true;
            getDir().getUpdatedNode(room.getObjId(), Collections.singleton(VapObject.USER_TYPE), directoryListener);
        } else {
            getDir().getUpdatedNode(room.getObjId(), StringUtil.getSetFromStrings(VapObject.USER_TYPE, VapObject.PERSON_TYPE), directoryListener);
        }
    }

    /** The room's patient, or null. */
    public DirectoryNode getPatient() {
        if (DirectoryNodeUtil.isVirtualRoom(room)) {
            DirectoryNode patient = getDir().getCachedNode(room.getObjId());
            return patient != null ? patient : room;
        }
        for (DirectoryNode child : getDir().getCachedChildren(room.getObjId(), Collections.singleton(VapObject.PERSON_TYPE))) {
            if (child.isPatient()) {
                return child;
            }
        }
        return null;
    }

    public List<DirectoryNode> getCareTeam() {
        DirectoryNode patient = getPatient();
        if (patient == null) {
            return new ArrayList<DirectoryNode>();
        }
        return getDir().getCachedChildren(patient.getObjId(), Collections.singleton(VapObject.USER_TYPE));
    }

    public List<DirectoryNode> getRoomTeam() {
        if (DirectoryNodeUtil.isVirtualRoom(room)) {
            return new ArrayList<DirectoryNode>();
        }
        return getDir().getCachedChildren(room.getObjId(), Collections.singleton(VapObject.USER_TYPE));
    }

    /** The users of both teams, each once. */
    public int getTotalUserCount() {
        List<DirectoryNode> users = new ArrayList<DirectoryNode>(getCareTeam());
        for (DirectoryNode user : getRoomTeam()) {
            if (!users.contains(user)) {
                users.add(user);
            }
        }
        return users.size();
    }

    public void nodesAdded(List<DirectoryNode> nodes) {
        checkPatient();
    }

    public void nodesUpdated(List<DirectoryNode> nodes) {
        for (DirectoryNode node : nodes) {
            if (DirectoryNodeUtil.isVirtualRoom(room) && node.equals(room)) {
                roomListener.virtualRoomUpdated(node);
            }
        }
        checkPatient();
    }

    public void nodeRemoved(DirectoryNode node) {
        checkPatient();
    }

    /** A patient that came or left is told to the screen; a patient's care team is asked for. */
    private void checkPatient() {
        DirectoryNode patient = getPatient();
        DirectoryObjectId id = patient == null ? null : patient.getObjId();
        if (patient != null && !careTeamRequested) {
            careTeamRequested = true;
            getDir().getUpdatedNode(id, Collections.singleton(VapObject.USER_TYPE), directoryListener);
        }
        if (!LangUtil.safeEquals(id, patientId)) {
            patientId = id;
            roomListener.patientChanged();
        }
    }
}
