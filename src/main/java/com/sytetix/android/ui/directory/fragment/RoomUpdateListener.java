package com.sytetix.android.ui.directory.fragment;

import com.sytetix.android.lib.storage.directory.DirectoryNode;

/**
 * Hears what changes in a room with a patient.
 */
public interface RoomUpdateListener {

    void virtualRoomUpdated(DirectoryNode node);

    void patientChanged();

    void sessionReestablished();
}
