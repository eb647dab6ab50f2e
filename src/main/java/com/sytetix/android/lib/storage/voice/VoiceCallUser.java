package com.sytetix.android.lib.storage.voice;

import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.Contact;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.sip.SIPCallId;

/**
 * The other party of a call: a directory node plus what the call needs, namely how the party is
 * called (its {@link CallByField}) and the number that follows from it, the server's uuid of an
 * incoming call, the pause actions to dial after the call is up, and the call being transferred
 * when this party is the target of an attended transfer.
 *
 * A uuid is set only for a call that is answered rather than placed; an empty uuid counts as none.
 * Parties that are no directory user have the object id "-1". The session token the callers pass
 * is the logged-in account's, which the SIP client already holds, so it is not kept here.
 */
public class VoiceCallUser extends DirectoryNode {

    /**
     * Which number of the party is dialed, see {@link #getCallByNumber()}.
     */
    public enum CallByField {
        CALL_BY_PHONE,
        CALL_BY_EXTENSION,
        CALL_BY_VIRTUAL_EXTENSION,
        CALL_BY_PREFERRED
    }

    private String uuid;
    private CallByField callBy;
    private String preferredNumber;
    private String virtualExtension;
    private String callDisplayName;
    private String pauseActions;
    private SIPCallId attendedTransferSipCallId;

    /**
     * A user called, or calling, with the given uuid (null for a call placed by this phone). A
     * user with a sub-extension is a number dialed: its number is called and the sub-extension
     * is the extension dialed after the pause actions.
     */
    public VoiceCallUser(User user, String sessionToken, String uuid) {
        super(user);
        if (!StringUtil.isNullOrEmpty(user.getSubExtension())) {
            setExtension(user.getSubExtension());
            setPhoneNum(user.getNumber());
        }
        setUuid(uuid);
    }

    /**
     * A directory user called on the given preferred number ({@link CallByField#CALL_BY_PREFERRED}).
     */
    public VoiceCallUser(DirectoryNode node, String sessionToken, String preferredNumber) {
        super(node);
        this.preferredNumber = preferredNumber;
    }

    /**
     * A user reached through the given extension or, without one, the given number (a DID).
     */
    public VoiceCallUser(User user, String sessionToken, String extension, String phoneNum, String uuid) {
        super(user);
        setExtension(extension);
        setPhoneNum(phoneNum);
        setUuid(uuid);
    }

    /**
     * A bare number, called by phone, shown under the given name.
     */
    public VoiceCallUser(String displayName, String number, String sessionToken, String uuid) {
        super(displayName);
        setPhoneNum(number);
        setUuid(uuid);
        this.callBy = CallByField.CALL_BY_PHONE;
    }

    /**
     * A personal contact, called by phone on its number.
     */
    public VoiceCallUser(Contact contact) {
        this(contact.getDisplayName(), contact.getPhoneNum(), null, null);
    }

    /**
     * The directory node of a caller, with the uuid of its call.
     */
    public VoiceCallUser(DirectoryNode node, String uuid) {
        super(node);
        setUuid(uuid);
    }

    /**
     * The party of a call refreshed from its directory node: the node's data with the call's own
     * fields kept, and the dialed number kept when the call is by phone.
     */
    public VoiceCallUser(VoiceCallUser bParty, DirectoryNode node) {
        super(node);
        uuid = bParty.uuid;
        callBy = bParty.callBy;
        preferredNumber = bParty.preferredNumber;
        virtualExtension = bParty.virtualExtension;
        callDisplayName = bParty.callDisplayName;
        pauseActions = bParty.pauseActions;
        attendedTransferSipCallId = bParty.attendedTransferSipCallId;
        if (callBy == CallByField.CALL_BY_PHONE) {
            setPhoneNum(bParty.getPhoneNum());
        }
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = (uuid == null || uuid.isEmpty()) ? null : uuid;
    }

    public CallByField getCallBy() {
        return callBy;
    }

    public void setCallBy(CallByField callBy) {
        this.callBy = callBy;
    }

    /**
     * How the party is called, for the logs.
     */
    public CallByField getCallByType() {
        return callBy;
    }

    /**
     * The number to dial: the phone number by phone, the virtual extension for a role, the
     * preferred number, or else the extension and, without one, the phone number.
     */
    public String getCallByNumber() {
        if (callBy == CallByField.CALL_BY_PHONE) {
            return getPhoneNum() != null ? getPhoneNum() : getExtension();
        } else if (callBy == CallByField.CALL_BY_VIRTUAL_EXTENSION) {
            return virtualExtension;
        } else if (callBy == CallByField.CALL_BY_PREFERRED) {
            return preferredNumber;
        }
        String extension = getExtension();
        return (extension != null && !extension.isEmpty()) ? extension : getPhoneNum();
    }

    public void setVirtualExtension(String virtualExtension) {
        this.virtualExtension = virtualExtension;
    }

    /**
     * A name shown for this call instead of the party's own, such as a role's name.
     */
    public void setCallDisplayName(String callDisplayName) {
        this.callDisplayName = callDisplayName;
    }

    @Override
    public String getDisplayName() {
        return callDisplayName != null ? callDisplayName : super.getDisplayName();
    }

    /**
     * A name set later, such as the caller id after a transfer, replaces the call's own name.
     */
    @Override
    public void setDisplayName(String displayName) {
        callDisplayName = null;
        super.setDisplayName(displayName);
    }

    /**
     * The pause (',') and wait (';') symbols dialed before the extension once the call is up.
     */
    public String getPauseActions() {
        return pauseActions;
    }

    public void setPauseActions(String pauseActions) {
        this.pauseActions = pauseActions;
    }

    public SIPCallId getAttendedTransferSipCallId() {
        return attendedTransferSipCallId;
    }

    public void setAttendedTransferSipCallId(SIPCallId attendedTransferSipCallId) {
        this.attendedTransferSipCallId = attendedTransferSipCallId;
    }
}
