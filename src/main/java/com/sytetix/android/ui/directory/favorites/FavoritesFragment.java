/*
 * Shows the favorites the server returns, or the search results while searching, as a single group
 * in a users list built on UsersListAdapter. The fragment is both the adapter's Listener and its
 * swipe Delegate: SwipeRowTouchListener passes swipes on rows here, and these methods check the
 * row and edit mode before calling, transferring, opening a chat or removing a favorite. Favorites
 * are kept in a local list that handleVapMessage rebuilds and showList pushes into the adapter;
 * onResume shows what is known and asks the server again.
 */
package com.sytetix.android.ui.directory.favorites;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.directory.DirectoryListView;
import com.sytetix.android.ui.directory.adapter.SwipeRowTouchListener;
import com.sytetix.android.ui.directory.adapter.UsersListAdapter;
import com.sytetix.android.ui.navigation.AbstractNavigationFragment;
import com.sytetix.android.ui.search.AbstractSearchFragment;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.message.OptionResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's favorites, as the server keeps them (its options, 614), as a users list: a tap opens
 * a profile, a swipe calls or writes (as {@link #getSwipeOptIndex} says). "Edit" turns edit mode
 * on, in which a left swipe takes one out, on the server too.
 */
public class FavoritesFragment extends AbstractSearchFragment implements UsersListAdapter.Listener, UsersListAdapter.Delegate {

    protected UsersListAdapter usersListAdapter;
    /** In edit mode a left swipe removes the favorite. */
    protected boolean editMode;

    /**
     * The favorites in the order the server gave them; kept during a search so cancelSearch can
     * put them back.
     */
    private final List<DirectoryNode> favorites = new ArrayList<DirectoryNode>();
    private DirectoryListView listView;
    private View emptyLayout;
    private SwipeRowTouchListener touchListener;
    private TextView editButton;

    @Override
    public AbstractNavigationFragment newInstance() {
        return new FavoritesFragment();
    }

    /** The ordinal of the rows' {@link UsersListAdapter.SWIPE_OPTION}. */
    protected int getSwipeOptIndex() {
        return UsersListAdapter.SWIPE_OPTION.SWIPE_INDEX_0.ordinal();
    }

    /** Whether the left swipe (the call) is offered. */
    protected boolean isSwipeLeftOptEnabled() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_users, container, false);
        listView = (DirectoryListView) view.findViewById(R.id.users_list);
        emptyLayout = view.findViewById(R.id.empty_layout);
        view.findViewById(R.id.view_tabs).setVisibility(View.GONE);
        view.findViewById(R.id.loading_layout).setVisibility(View.GONE);
        // Starts empty and showList fills it; presence is always shown, and the fragment serves as
        // the listener and, next, as the swipe delegate.
        usersListAdapter = new UsersListAdapter(navigationActivity, new ArrayList<String>(), new HashMap<String, List<DirectoryNode>>(),
                getSwipeOptIndex(), isSwipeLeftOptEnabled(), true, this);
        usersListAdapter.setDelegate(this);
        touchListener = new SwipeRowTouchListener(usersListAdapter);
        usersListAdapter.setSwipeTouchListener(touchListener);
        listView.setAdapter(usersListAdapter);
        ((TextView) emptyLayout.findViewById(R.id.empty_text)).setText(R.string.no_favorites);
        editButton = new TextView(navigationActivity);
        // The label follows editMode, a field that outlives the view, so a rebuilt view shows the
        // right label.
        editButton.setText(editMode ? R.string.done : R.string.edit);
        editButton.setPadding(16, 16, 16, 16);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editMode = !editMode;
                editButton.setText(editMode ? R.string.done : R.string.edit);
            }
        });
        listView.getHeaderLayout().addView(editButton);
        return view;
    }

    /** The favorites known so far (or the search results), and the server's on their way. */
    @Override
    public void onResume() {
        super.onResume();
        showModeList();
        // handleVapMessage rebuilds the list when a message with code 614 carrying favorites
        // arrives; until then the last known list stays on screen.
        getSytetixApp().getServiceProxy().requestOptions();
    }

    /** The search results in search mode, else the favorites. */
    private void showModeList() {
        if (inSearchMode()) {
            displaySearchResults(getSearchResults());
        } else {
            showList(getString(R.string.directory_favorites), favorites);
        }
    }

    @Override
    public void handleVapMessage(int messageCode, Object obj) {
        // Any other message, or one without a favorites list, leaves the current list alone; an
        // empty list still clears it.
        if (messageCode != 614 || ((OptionResponse) obj).getFavorites() == null) {
            return;
        }
        favorites.clear();
        for (User user : ((OptionResponse) obj).getFavorites()) {
            // A cached directory node is preferred over one built from the bare User.
            DirectoryNode node = getDir().getCachedNode(user.getObjId());
            favorites.add(node != null ? node : new DirectoryNode(user));
        }
        // Without a view or while searching, only the stored list changes; it shows on
        // cancelSearch or on the next onResume.
        if (getView() != null && !inSearchMode()) {
            showList(getString(R.string.directory_favorites), favorites);
        }
    }

    private void showList(String header, List<DirectoryNode> nodes) {
        Map<String, List<DirectoryNode>> map = new HashMap<String, List<DirectoryNode>>();
        map.put(header, nodes);
        // An empty list gets no header, so no group row is drawn; the empty layout appears only
        // outside search mode.
        usersListAdapter.setListHeaders(nodes.isEmpty() ? new ArrayList<String>() : Collections.singletonList(header));
        usersListAdapter.setHeaderToUserListMap(map);
        emptyLayout.setVisibility(nodes.isEmpty() && !inSearchMode() ? View.VISIBLE : View.GONE);
        // Groups are expanded so rows show without a tap, and any stroke in progress is dropped
        // because its positions may now point at other rows.
        listView.expandGroupsForHeaders();
        usersListAdapter.notifyDataSetChanged();
        touchListener.cancelSwipe();
    }

    @Override
    protected void displaySearchResults(List<DirectoryNode> results) {
        if (getView() != null) {
            showList(getString(R.string.header_search_results), results);
        }
    }

    @Override
    public void cancelSearch() {
        super.cancelSearch();
        if (getView() != null) {
            showList(getString(R.string.directory_favorites), favorites);
        }
    }

    @Override
    public void onUserRowClicked(int groupPosition, int childPosition) {
        DirectoryNode node = usersListAdapter.getChild(groupPosition, childPosition);
        // Stale or out-of-range positions give null from getChild and are ignored.
        if (node == null) {
            return;
        }
        if (inSearchMode()) {
            openSearchResult(node);
        } else {
            navigationListener.showOtherUserProfile(node);
        }
    }

    @Override
    public boolean canSwipeLeft(int groupPosition, int rowPosition) {
        // In edit mode the left swipe is allowed on any existing row, as the removal; outside edit
        // mode, only when isSwipeLeftOptEnabled says so. The right swipe, to the chat, is blocked
        // in edit mode.
        return usersListAdapter.getChild(groupPosition, rowPosition) != null && (editMode || isSwipeLeftOptEnabled());
    }

    @Override
    public boolean canSwipeRight(int groupPosition, int rowPosition) {
        return usersListAdapter.getChild(groupPosition, rowPosition) != null && !editMode;
    }

    /** A call, a transfer during one, or in edit mode the removal. */
    @Override
    public void onSwipeLeft(int groupPosition, int rowPosition) {
        DirectoryNode node = usersListAdapter.getChild(groupPosition, rowPosition);
        if (editMode) {
            // Removes the node here and on the server, then redraws whichever list the current
            // mode shows.
            favorites.remove(node);
            getSytetixApp().getServiceProxy().removeFavorite(node.getObjId());
            showModeList();
        } else if (usersListAdapter.getSwipeOption() == UsersListAdapter.SWIPE_OPTION.SWIPE_INDEX_1) {
            navigationListener.transferCallToUser(node);
        } else {
            navigationListener.callUser(node);
        }
    }

    @Override
    public void onSwipeRight(int groupPosition, int rowPosition) {
        navigationListener.openChatScreen(usersListAdapter.getChild(groupPosition, rowPosition));
    }

    @Override
    public boolean groupMessageSelectAll(int groupIndex, String key) {
        // This fragment never sets visible group action indexes on the adapter, so no header
        // offers select-all; these answers only fill the interface.
        return false;
    }

    @Override
    public void groupMessageDeselectAll(int groupIndex, String key) {
    }

    @Override
    public boolean isSingleUserSelected(int groupIndex, String key) {
        return false;
    }

    @Override
    public boolean shouldDisplayUnit() {
        return true;
    }

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.directory_favorites);
    }

    @Override
    public String getAnalyticsDirectoryName() {
        return "Favorites";
    }
}
