package com.sytetix.android.ui.util;

import com.sytetix.android.lib.storage.directory.DirectoryCache;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.protocol.vap.datamodel.Assignment;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;

import java.util.ArrayList;
import java.util.List;

/**
 * What the screens ask of directory nodes: a user's teams, rooms and patients' care teams.
 */
public class DirectoryNodeUtil {

    /** The object type of teams. */
    public static final String TEAM_TYPE = "team";

    /** How a user is in a patient's care team. */
    public static class PatientAssignment {
        private final boolean selfAssigned;

        PatientAssignment(boolean selfAssigned) {
            this.selfAssigned = selfAssigned;
        }

        /** True when the user joined the care team; false when the EHR assigned them. */
        public boolean isSelfAssigned() {
            return selfAssigned;
        }
    }

    /** The teams the user is assigned to, each once. */
    public static List<DirectoryNode> getTeams(DirectoryNode user) {
        List<DirectoryNode> teams = new ArrayList<DirectoryNode>();
        for (Assignment a : user.getSafeAssignments()) {
            if (a.getTarget() != null && a.getTarget().getObjId() != null && TEAM_TYPE.equals(a.getTarget().getObjId().getObjType())) {
                DirectoryNode team = new DirectoryNode(a.getTarget());
                if (!teams.contains(team)) {
                    teams.add(team);
                }
            }
        }
        return teams;
    }

    /** A node that stands for a room without being a room: a patient shown on its own. */
    public static boolean isVirtualRoom(DirectoryNode room) {
        return !room.isRoom();
    }

    public static boolean isAssignedToPatient(DirectoryNode user, DirectoryObjectId patientId) {
        return getPatientAssignment(user, patientId) != null;
    }

    /**
     * The user's place in the patient's care team as the directory knows it, or null when not in
     * it. An assignment of the user to the patient was made by the EHR; a care team membership
     * without one, by the user.
     */
    public static PatientAssignment getPatientAssignment(DirectoryNode user, DirectoryObjectId patientId) {
        for (Assignment a : user.getSafeAssignments()) {
            if (a.getTarget() != null && patientId.equals(a.getTarget().getObjId())) {
                return new PatientAssignment(false);
            }
        }
        DirectoryNode patient = DirectoryCache.getDirectory().getCachedNode(patientId);
        if (patient == null) {
            return null;
        }
        boolean inCareTeam;
        if (patient.getChildren() != null) {
            inCareTeam = false;
            for (DirectoryObject member : patient.getChildren()) {
                inCareTeam |= user.getObjId().equals(member.getObjId());
            }
        } else {
            inCareTeam = patient.getChildrenIds() != null && patient.getChildrenIds().contains(user.getObjId());
        }
        return inCareTeam ? new PatientAssignment(true) : null;
    }
}
