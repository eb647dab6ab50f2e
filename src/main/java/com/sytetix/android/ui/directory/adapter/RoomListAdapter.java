package com.sytetix.android.ui.directory.adapter;

import android.content.Context;

import com.sytetix.android.lib.storage.directory.DirectoryCache;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.protocol.vap.datamodel.VapObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The rows of a list of rooms: each room with the patient in it, as the directory knows it; a
 * patient row shows the patient.
 */
public class RoomListAdapter extends LocationListAdapter {

    public RoomListAdapter(Context context, List<String> listHeaders, Map<String, List<DirectoryNode>> headerToItemsMap,
                           int iconResId, boolean showOnlineCount, Listener listener) {
        super(context, listHeaders, headerToItemsMap, iconResId, showOnlineCount, listener);
    }

    @Override
    protected String getDetail(DirectoryNode node) {
        if (node.isRoom()) {
            for (DirectoryNode child : DirectoryCache.getDirectory().getCachedChildren(node.getObjId(), Collections.singleton(VapObject.PERSON_TYPE))) {
                if (child.isPatient()) {
                    return child.getDisplayName();
                }
            }
        }
        return super.getDetail(node);
    }
}
