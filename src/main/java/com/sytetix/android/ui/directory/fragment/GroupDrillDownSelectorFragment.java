package com.sytetix.android.ui.directory.fragment;

import android.os.Bundle;

import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.directory.GroupMessageAction;
import com.sytetix.android.ui.navigation.AbstractNavigationFragment;
import com.sytetix.android.ui.navigation.BaseNavigationActivity;
import com.sytetix.android.ui.search.AbstractSearchFragment;

/**
 * Picks recipients of a group message inside a place (the payload's node): a place opens its own
 * picker, a user is picked or unpicked. Picking ends the search the picker was opened from.
 */
public class GroupDrillDownSelectorFragment extends DirectoryItemsFragment {

    private AbstractSearchFragment cancelSearchListener;

    @Override
    public AbstractNavigationFragment newInstance() {
        return new GroupDrillDownSelectorFragment();
    }

    /** The search fragment the picker was opened from. */
    public void setCancelSearchListener(AbstractSearchFragment cancelSearchListener) {
        this.cancelSearchListener = cancelSearchListener;
    }

    @Override
    protected boolean isNodeTypeValid(DirectoryNode node) {
        return node.isUser() || node.isLocation();
    }

    @Override
    protected void openNextScreen(int groupPosition, int childPosition) {
        DirectoryNode node = itemsList.get(childPosition);
        if (node.isUser()) {
            if (GroupMessageAction.getInstance().getSelectedUsers().contains(node.getObjId().getId())) {
                navigationListener.removeUserFromGroupMessage(node);
            } else {
                navigationListener.addUserToGroupMessage(node);
            }
            if (cancelSearchListener != null) {
                cancelSearchListener.cancelSearch();
                cancelSearchListener = null;
            }
        } else {
            Bundle payload = new Bundle();
            payload.putString("key.one.payload", node.getDisplayName());
            payload.putSerializable("key.two.payload", node.getObjId());
            navigationListener.pushDirectoryFragment(BaseNavigationActivity.DIRECTORY_GROUP_DRILL_DOWN, payload);
        }
    }

    @Override
    public String getAnalyticsDirectoryName() {
        return "Group Drill Down";
    }
}
