package com.sytetix.android.ui.util;

import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.lib.storage.voice.VoiceCallUser;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.Assignment;

/**
 * How a user or a role can be called: by the extension, else by the user's phone number (a DID),
 * else not at all.
 */
public class CallInfoUtil {

    /**
     * The number that reaches a user or a role, and of what kind it is.
     */
    public static class CallableInfo {

        public enum CallableNumberType {
            /** The user's own extension. */
            EXTENSION,
            /** The extension of the user holding the role, dialed as the role's. */
            ROLE_EXTENSION,
            /** The user's phone number, without an extension. */
            DID_NUMBER,
            /** Nothing to dial. */
            NONE
        }

        private final String extension;
        private final String didNumber;
        private final CallableNumberType callableNumberType;

        CallableInfo(String extension, String didNumber, boolean role) {
            this.extension = StringUtil.isNullOrEmpty(extension) ? null : extension;
            this.didNumber = StringUtil.isNullOrEmpty(didNumber) ? null : didNumber;
            if (this.extension != null) {
                callableNumberType = role ? CallableNumberType.ROLE_EXTENSION : CallableNumberType.EXTENSION;
            } else {
                callableNumberType = this.didNumber != null ? CallableNumberType.DID_NUMBER : CallableNumberType.NONE;
            }
        }

        public boolean isCallable() {
            return callableNumberType != CallableNumberType.NONE;
        }

        /** The extension, else the DID; null when not callable. */
        public String getCallableNumber() {
            return extension != null ? extension : didNumber;
        }

        /** Null when there is none. */
        public String getExtension() {
            return extension;
        }

        /** Null when there is none. */
        public String getDidNumber() {
            return didNumber;
        }

        public CallableNumberType getCallableNumberType() {
            return callableNumberType;
        }

        /** The party of a call to the node: by its extension, else by phone on the DID. */
        public VoiceCallUser createVoiceCallUser(DirectoryNode node) {
            VoiceCallUser user = new VoiceCallUser(node, AbstractSytetixApplication.getInstance().getSessionToken(), extension,
                    didNumber, null);
            user.setCallBy(extension != null ? VoiceCallUser.CallByField.CALL_BY_EXTENSION : VoiceCallUser.CallByField.CALL_BY_PHONE);
            return user;
        }
    }

    public static CallableInfo getCallableInfoForUser(DirectoryNode user) {
        return new CallableInfo(user.getExtension(), user.getPhoneNum(), false);
    }

    /**
     * The role the user holds in the assignment: reached through the holder's extension, else the
     * holder's phone number.
     */
    public static CallableInfo getCallableInfoForAssignment(DirectoryNode user, Assignment assignment) {
        return new CallableInfo(user.getExtension(), user.getPhoneNum(), true);
    }

    /**
     * A number as the dialer takes it: an extension written after the number ("5551234 ext. 12",
     * "5551234x12") follows a pause instead ("5551234,12").
     */
    public static String convertExtensionToDialer(String number) {
        return number == null ? null : number.replaceAll("(?i)\\s*(ext\\.?|x)\\s*", ",");
    }
}
