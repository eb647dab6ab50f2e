package com.sytetix.android.ui.util;

import android.content.Context;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.protocol.util.DateUtil;

/**
 * The texts a group message about a room or a patient starts with.
 */
public class ChatUiUtil {

    /** The subject of a message to a room's people: the room. */
    public static String computeAdvancedGroupMessagingSubject(DirectoryNode room) {
        return room.getDisplayName();
    }

    /** The subject of a message to a patient's care team: the room and the patient. */
    public static String computeAdvancedGroupMessagingSubject(Context context, DirectoryNode room, DirectoryNode patient) {
        return context.getString(R.string.patient_conversation_subject, room.getDisplayName(), patient.getFamilyName() + ", " + patient.getGivenName());
    }

    /** The first text of a message to a patient's care team: the patient's data. */
    public static String computeAutoAddPatientInfo(Context context, DirectoryNode room, DirectoryNode patient) {
        String dob = patient.getDob() != null ? DateUtil.dateFormatterNoTime.format(patient.getDob()) : "";
        return context.getString(R.string.patient_conversation_info, patient.getFamilyName() + ", " + patient.getGivenName(), dob, room.getDisplayName());
    }
}
