package com.sytetix.android.lib.storage.directory;

/**
 * Hears what changes in a room with a patient.
 */
public interface RoomUpdateListener {

    void virtualRoomUpdated(DirectoryNode node);

    void patientChanged();

    void sessionReestablished();
}
