package com.sytetix.android.lib.storage.directory;

import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;

/**
 * What {@link DirectoryNotificationManager} delivers. The types: 0 node removed, 1 nodes added,
 * 2 nodes updated, each for the listeners of the object; 3 nodes added, 4 node removed and 5 nodes
 * updated for the active parent listener; 6 search results, 7 more search results, 8 departments.
 */
public class DirectoryNotificationMessage {

    public static final int NODE_REMOVED = 0;
    public static final int NODES_ADDED = 1;
    public static final int NODES_UPDATED = 2;
    public static final int PARENT_NODE_REMOVED = 4;
    public static final int PARENT_NODES_UPDATED = 5;
    public static final int SEARCH_RESULTS = 6;
    public static final int MORE_SEARCH_RESULTS = 7;

    private final int type;
    private final DirectoryObjectId objectId;
    private final Object message;

    public DirectoryNotificationMessage(int type, DirectoryObjectId objectId, Object message) {
        this.type = type;
        this.objectId = objectId;
        this.message = message;
    }

    public int getType() {
        return type;
    }

    public DirectoryObjectId getObjectId() {
        return objectId;
    }

    public Object getMessage() {
        return message;
    }
}
