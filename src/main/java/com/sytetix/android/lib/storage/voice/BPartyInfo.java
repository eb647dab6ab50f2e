package com.sytetix.android.lib.storage.voice;

import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.RoleLocation;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.datamodel.VapObject;
import com.sytetix.protocol.vap.message.CallNotification;

import java.io.Serializable;
import java.util.Objects;

/**
 * The other party of a call in the call history: a directory user, a role at a location, or a
 * phone number with the name that came with it. Two infos are equal when they name the same party:
 * the same user id, the same role and location, or the same number.
 */
public class BPartyInfo implements Serializable {

    public enum partyType {
        BPARTY_USER,
        BPARTY_ROLE,
        BPARTY_PHONE_NUMBER
    }

    private static final String NO_USER_ID = "-1";

    private final partyType type;
    private DirectoryNode userData;
    private RoleLocation roleData;
    private String phoneNumberData;
    private String displayName;

    public BPartyInfo(DirectoryNode user) {
        this.type = partyType.BPARTY_USER;
        this.userData = user;
    }

    public BPartyInfo(RoleLocation role) {
        this.type = partyType.BPARTY_ROLE;
        this.roleData = role;
    }

    public BPartyInfo(String phoneNumber, String displayName) {
        this.type = partyType.BPARTY_PHONE_NUMBER;
        this.phoneNumberData = phoneNumber;
        this.displayName = displayName;
    }

    /**
     * The party of a call: its directory node when it is a directory user, otherwise the number
     * it is called on with its displayed name.
     */
    public BPartyInfo(VoiceCallUser bParty) {
        DirectoryObjectId objId = bParty.getObjId();
        if (objId != null && objId.getId() != null && !NO_USER_ID.equals(objId.getId())) {
            this.type = partyType.BPARTY_USER;
            this.userData = new DirectoryNode(bParty);
        } else {
            this.type = partyType.BPARTY_PHONE_NUMBER;
            this.phoneNumberData = bParty.getCallByNumber();
            this.displayName = bParty.getDisplayName();
        }
    }

    /**
     * The caller of an announced call: a directory user when the notification names one,
     * otherwise the caller's number and name.
     */
    public BPartyInfo(CallNotification callNotif) {
        if (callNotif.getCallerId() != null) {
            this.type = partyType.BPARTY_USER;
            User user = new User(new DirectoryObjectId(VapObject.USER_TYPE, callNotif.getCallerId()));
            user.setExtension(callNotif.getCallerNumber());
            this.userData = new DirectoryNode(user);
            this.userData.setDisplayName(callNotif.getCallerName());
        } else {
            this.type = partyType.BPARTY_PHONE_NUMBER;
            this.phoneNumberData = callNotif.getCallerNumber();
            this.displayName = callNotif.getCallerName();
        }
    }

    public partyType getType() {
        return type;
    }

    public DirectoryNode getUserData() {
        return userData;
    }

    public void setUserData(DirectoryNode userData) {
        this.userData = userData;
    }

    public RoleLocation getRoleData() {
        return roleData;
    }

    public String getPhoneNumberData() {
        return phoneNumberData;
    }

    /**
     * The user's name for a user; for a number the caller id name, null when none came with it.
     */
    public String getDisplayName() {
        return type == partyType.BPARTY_USER && userData != null ? userData.getDisplayName() : displayName;
    }

    /**
     * False for a number that cannot be shown, such as an anonymous or withheld one: a number
     * without any digit.
     */
    public boolean canDisplayNumber() {
        return phoneNumberData != null && phoneNumberData.matches(".*\\d.*");
    }

    private Object key() {
        switch (type) {
            case BPARTY_USER:
                return userData != null ? userData.getObjId() : null;
            case BPARTY_ROLE:
                return roleData != null ? roleData.getRole() + "@" + roleData.getLocation() : null;
            default:
                return phoneNumberData;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BPartyInfo)) {
            return false;
        }
        BPartyInfo other = (BPartyInfo) o;
        return type == other.type && Objects.equals(key(), other.key());
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, key());
    }
}
