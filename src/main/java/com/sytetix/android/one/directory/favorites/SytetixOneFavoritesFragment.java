/*
 * Decides how rows in the favorites list may be swiped, based on the current call state. The swipe
 * option index and whether left swipes are enabled follow the transfer and call-limit flags. In
 * edit mode any row can swipe left and none can swipe right. Outside edit mode a row swipes either
 * way only when the shared row check passes.
 */
package com.sytetix.android.one.directory.favorites;

import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.directory.adapter.UsersListAdapter;
import com.sytetix.android.ui.directory.favorites.FavoritesFragment;

public class SytetixOneFavoritesFragment extends FavoritesFragment {
    @Override
    protected int getSwipeOptIndex() {
        if (getVoiceInfo().transferringCall()) {
            return UsersListAdapter.SWIPE_OPTION.SWIPE_INDEX_1.ordinal();
        } else {
            return UsersListAdapter.SWIPE_OPTION.SWIPE_INDEX_0.ordinal();
        }
    }

    @Override
    protected boolean isSwipeLeftOptEnabled() {
        return !getVoiceInfo().maxCallsReached();
    }

    private boolean isSwipeEnabled(int groupPosition, int rowPosition) {
        DirectoryNode node = usersListAdapter.getChild(groupPosition, rowPosition);
        // A row passes only if it exists, no transfer is running and it is not a load-more row.
        // While searching it must also be favoritable or a user, and outside search that condition
        // is always met.
        return (null != node && !getVoiceInfo().transferringCall() &&
                (!inSearchMode() || canSetToFavorite(node) || node.isUser()) && !node.isLoadMoreNode());
    }

    @Override
    public boolean canSwipeLeft(int groupPosition, int rowPosition) {
        return editMode || isSwipeEnabled(groupPosition, rowPosition);
    }

    @Override
    public boolean canSwipeRight(int groupPosition, int rowPosition) {
        return !editMode && isSwipeEnabled(groupPosition, rowPosition);
    }

    @Override
    public SytetixOneFavoritesFragment newInstance() {
        return new SytetixOneFavoritesFragment();
    }
}
