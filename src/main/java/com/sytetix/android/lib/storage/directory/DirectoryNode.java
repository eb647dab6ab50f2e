package com.sytetix.android.lib.storage.directory;

import com.sytetix.protocol.vap.datamodel.Assignment;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.Location;
import com.sytetix.protocol.vap.datamodel.Person;
import com.sytetix.protocol.vap.datamodel.Presence;
import com.sytetix.protocol.vap.datamodel.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A directory object as the directory cache keeps it and the screens show it: any kind of object
 * (unit, room, role, patient, user ...) held as a {@link User}, its children as nodes too, with
 * what the app adds: where it was removed from, whether it is reachable, a phone number and a
 * work location for parties that are no directory user, the role it stands for in a list of
 * roles, and whether it is the load-more row of a list.
 */
public class DirectoryNode extends User implements Serializable {

    private DirectoryObject removedFrom;
    private boolean connected = true;
    private String phoneNum;
    private String workLocation;
    private String tag;
    private boolean loadMoreNode;

    public DirectoryNode() {
        super();
    }

    /**
     * A node for a party that is no directory object, such as a phone number or a role at a
     * location: it has the placeholder id "-1".
     */
    public DirectoryNode(String displayName) {
        super(new DirectoryObjectId(USER_TYPE, "-1"));
        setDisplayName(displayName);
    }

    public DirectoryNode(DirectoryObject object) {
        super();
        update(object);
    }

    /** The object's node, for the logged-in account's session (not kept). */
    public DirectoryNode(DirectoryObject object, String sessionToken) {
        this(object);
    }

    /**
     * Takes every field of the object, and of a node what the app added. Its children are kept as
     * nodes.
     */
    public void update(DirectoryObject object) {
        if (object instanceof User) {
            reset((User) object);
        } else if (object instanceof Person) {
            reset((Person) object);
        } else {
            reset(object.getObjId(), object.getDisplayName(), object.getParent(), null, object.getAvailableCount(),
                    object.getBusyCount(), object.getPrev(), object.getCurrent(), object.getNext());
            if (object instanceof Location) {
                setSubtype(((Location) object).getSubtype());
            }
        }
        if (object instanceof DirectoryNode) {
            DirectoryNode node = (DirectoryNode) object;
            removedFrom = node.removedFrom;
            connected = node.connected;
            phoneNum = node.phoneNum;
            workLocation = node.workLocation;
            tag = node.tag;
            loadMoreNode = node.loadMoreNode;
        }
        List<DirectoryObject> children = object.getChildren();
        if (children != null) {
            List<DirectoryObject> nodes = new ArrayList<DirectoryObject>();
            for (DirectoryObject child : children) {
                nodes.add(child instanceof DirectoryNode ? child : new DirectoryNode(child));
            }
            setChildren(nodes);
        } else {
            setChildren(null);
        }
    }

    /** The row at the end of a list that asks for the next page, showing the label. */
    public static DirectoryNode createLoadMoreNode(String label) {
        DirectoryNode node = new DirectoryNode();
        node.setObjId(new DirectoryObjectId("load_more", "load_more"));
        node.setDisplayName(label);
        node.loadMoreNode = true;
        return node;
    }

    public boolean isLoadMoreNode() {
        return loadMoreNode;
    }

    /** The role this node stands for in a list of roles, or null. */
    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public boolean hasPatientViewingPermission() {
        return hasPermission(PATIENT_VIEW_PERMISSION);
    }

    public boolean hasPatientAssignPermission() {
        return hasPermission(PATIENT_ASSIGN_PERMISSION);
    }

    /** The assignment of the named role to the named location, or null. */
    public Assignment getAssignmentByRoleAndLocationNames(String roleName, String locationName) {
        for (Assignment a : getSafeAssignments()) {
            if (a.getRole() != null && roleName != null && roleName.equals(a.getRole().getDisplayName())
                    && a.getTarget() != null && locationName != null && locationName.equals(a.getTarget().getDisplayName())) {
                return a;
            }
        }
        return null;
    }

    /** The children of the given object type. */
    public List<User> getChildrenOfType(String objType) {
        List<User> result = new ArrayList<User>();
        if (getChildren() != null) {
            for (DirectoryObject child : getChildren()) {
                if (child.getObjId() != null && objType.equals(child.getObjId().getObjType())) {
                    result.add((User) child);
                }
            }
        }
        return result;
    }

    /** The available and the busy people in this object. */
    public int getOnlineCount() {
        return (getAvailableCount() != null ? getAvailableCount() : 0) + (getBusyCount() != null ? getBusyCount() : 0);
    }

    public DirectoryObject getRemovedFrom() {
        return removedFrom;
    }

    public void setRemovedFrom(DirectoryObject removedFrom) {
        this.removedFrom = removedFrom;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setOfflinePresence() {
        setPresence(Presence.OFFLINE);
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public void setWorkLocation(String workLocation) {
        this.workLocation = workLocation;
    }

    /** The assignments, or an empty list when there are none. */
    public List<Assignment> getSafeAssignments() {
        return getAssignments() != null ? getAssignments() : Collections.<Assignment>emptyList();
    }

    /** The name of the role of the first assignment that has one, or null. */
    public String getUserMainRoleName() {
        for (Assignment a : getSafeAssignments()) {
            if (a.getRole() != null) {
                return a.getRole().getDisplayName();
            }
        }
        return null;
    }

    /** The work location set for this party, else the location of its first location assignment. */
    public String getUserLocation() {
        if (workLocation != null) {
            return workLocation;
        }
        for (Assignment a : getSafeAssignments()) {
            if (a.getTarget() != null && a.getTarget().isLocation()) {
                return a.getTarget().getDisplayName();
            }
        }
        return null;
    }

    /** The name of the department of the first department assignment, or null. */
    public String getUserDepartmentName() {
        for (Assignment a : getSafeAssignments()) {
            if (a.getTarget() != null && a.getTarget().getObjId() != null
                    && DEPARTMENT_TYPE.equals(a.getTarget().getObjId().getObjType())) {
                return a.getTarget().getDisplayName();
            }
        }
        return null;
    }

    /** The unit of the first assignment to a unit, or null. */
    public DirectoryObject getDefaultUnit() {
        for (Assignment a : getSafeAssignments()) {
            if (a.getTarget() instanceof Location && ((Location) a.getTarget()).isUnit()) {
                return a.getTarget();
            }
        }
        return null;
    }

    /** The assignments of the named role to a location. */
    public List<Assignment> getLocationAssignmentsByRoleName(String roleName) {
        List<Assignment> result = new ArrayList<Assignment>();
        for (Assignment a : getSafeAssignments()) {
            if (a.getRole() != null && roleName != null && roleName.equals(a.getRole().getDisplayName())
                    && a.getTarget() != null && a.getTarget().isLocation()) {
                result.add(a);
            }
        }
        return result;
    }
}
