package com.sytetix.android.ui.search;

import android.os.Bundle;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.lib.storage.directory.DirectoryNotificationManager;
import com.sytetix.android.lib.storage.directory.SearchListener;
import com.sytetix.android.ui.navigation.AbstractNavigationFragment;
import com.sytetix.android.ui.navigation.BaseNavigationActivity;
import com.sytetix.android.ui.util.DirectoryNodeUtil;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.Location;
import com.sytetix.protocol.vap.datamodel.VapObject;
import com.sytetix.protocol.vap.message.SearchResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * A navigation fragment that can search the directory. In search mode the action bar holds the
 * search field; each text typed asks the server for the first page of results, and the results'
 * last row asks for the next page while there are more. The subclass shows the results in its
 * list ({@link #displaySearchResults}) and a tap on one opens it ({@link #openSearchResult}).
 */
public abstract class AbstractSearchFragment extends AbstractNavigationFragment implements SearchListener {

    private static Logger log = Logger.getLogger(AbstractSearchFragment.class.getName());

    /** Whether the fragment searches, and what for. */
    public class SearchAction {
        private boolean searchMode;
        private String query = "";

        public boolean isSearchMode() {
            return searchMode;
        }

        public String getQuery() {
            return query;
        }

        /** Leaves search mode, as cancelling the search does. */
        public void setSearchModeOff() {
            if (searchMode) {
                cancelSearch();
            }
        }
    }

    protected SearchAction searchAction = new SearchAction();

    private final List<DirectoryNode> searchResults = new ArrayList<DirectoryNode>();
    private boolean moreSearchResults;

    public SearchAction getSearchAction() {
        return searchAction;
    }

    public boolean inSearchMode() {
        return searchAction.isSearchMode();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (inSearchMode()) {
            // listens again, once: a place that replaced it took it off the listeners (onDestroy)
            DirectoryNotificationManager.getInstance().unregisterDirectoryUpdateListener(this);
            DirectoryNotificationManager.getInstance().registerDirectoryUpdateListener(this);
            navigationListener.handleSearchMode(true);
        }
    }

    @Override
    public void onDestroy() {
        DirectoryNotificationManager.getInstance().unregisterDirectoryUpdateListener(this);
        super.onDestroy();
    }

    /** The action bar's search: search mode starts, with no results yet. */
    public void onEnterSearchModeClicked() {
        searchAction.searchMode = true;
        searchAction.query = "";
        searchResults.clear();
        moreSearchResults = false;
        DirectoryNotificationManager.getInstance().registerDirectoryUpdateListener(this);
        navigationListener.handleSearchMode(true);
        displaySearchResults(getSearchResults());
    }

    /** Leaves search mode: the fragment shows its own list again. */
    public void cancelSearch() {
        searchAction.searchMode = false;
        searchAction.query = "";
        searchResults.clear();
        DirectoryNotificationManager.getInstance().unregisterDirectoryUpdateListener(this);
        navigationListener.handleSearchMode(false);
    }

    /** Searches the directory for the text; an empty text clears the results. */
    public void search(String text) {
        String query = text == null ? "" : text.trim();
        if (!inSearchMode() || query.equals(searchAction.query)) {
            return;
        }
        searchAction.query = query;
        searchResults.clear();
        moreSearchResults = false;
        if (!query.isEmpty()) {
            getSytetixApp().getServiceProxy().searchDirectory(query, 0);
        }
        displaySearchResults(getSearchResults());
    }

    /** Asks for the page of results after those shown. */
    protected void loadMoreSearchResults() {
        if (moreSearchResults) {
            getSytetixApp().getServiceProxy().searchDirectory(searchAction.query, searchResults.size());
        }
    }

    @Override
    public void onSearchReceived(Object results) {
        onResults((SearchResponse) results, false);
    }

    @Override
    public void onLoadMoreSearchReceived(Object results) {
        onResults((SearchResponse) results, true);
    }

    private void onResults(SearchResponse response, boolean more) {
        // results of an earlier text, or of a search left, are dropped
        if (!inSearchMode() || !searchAction.query.equals(response.getQuery())) {
            return;
        }
        if (!more) {
            searchResults.clear();
        }
        for (DirectoryObject node : response.getNodes()) {
            searchResults.add((DirectoryNode) node);
        }
        moreSearchResults = response.hasMore();
        log.fine("Search '" + response.getQuery() + "': " + searchResults.size() + " results, more: " + moreSearchResults);
        if (isAdded()) {
            displaySearchResults(getSearchResults());
        }
    }

    /** The results so far, ending with the load-more row while there are more. */
    protected List<DirectoryNode> getSearchResults() {
        List<DirectoryNode> results = new ArrayList<DirectoryNode>(searchResults);
        if (moreSearchResults && isAdded()) {
            results.add(DirectoryNode.createLoadMoreNode(getString(R.string.load_more_string)));
        }
        return results;
    }

    /** Shows the results in the fragment's list. */
    protected abstract void displaySearchResults(List<DirectoryNode> results);

    /**
     * Opens a result: the load-more row asks for more, a user opens the profile (or during a
     * transfer is picked for it), a place opens its screen.
     */
    protected void openSearchResult(DirectoryNode node) {
        if (node.isLoadMoreNode()) {
            loadMoreSearchResults();
            return;
        }
        Bundle payload = new Bundle();
        payload.putString("key.one.payload", node.getDisplayName());
        payload.putSerializable("key.two.payload", node.getObjId());
        String type = node.getObjId().getObjType();
        if (node.isUser()) {
            if (getVoiceInfo().transferringCall()) {
                navigationListener.transferCallToUser(node);
            } else {
                navigationListener.showOtherUserProfile(node);
            }
            return;
        }
        // a directory screen shows on the Directory tab, wherever the search was made
        navigationListener.showDirectoryTab();
        if (node.isPatient() || node.isRoom()) {
            // a patient found by itself shows as its own (virtual) room
            payload.putSerializable("key.four.payload", node);
            payload.remove("key.one.payload");
            payload.remove("key.two.payload");
            if (node.isRoom() && node.getParent() != null) {
                DirectoryNode unit = getDir().getCachedNode(node.getParent().getObjId());
                payload.putString("key.one.payload", unit != null ? unit.getDisplayName() : null);
                payload.putSerializable("key.two.payload", node.getParent().getObjId());
            }
            navigationListener.pushDirectoryFragment(BaseNavigationActivity.DIRECTORY_ROOM_USERS_WITH_PATIENTS, payload);
        } else if (VapObject.DEPARTMENT_TYPE.equals(type)) {
            navigationListener.pushDirectoryFragment(BaseNavigationActivity.DIRECTORY_DEPARTMENT_USERS, payload);
        } else if (DirectoryNodeUtil.TEAM_TYPE.equals(type)) {
            navigationListener.pushDirectoryFragment(BaseNavigationActivity.DIRECTORY_TEAM_USERS, payload);
        } else if ("role".equals(type)) {
            payload.putString("key.role.payload", node.getDisplayName());
            navigationListener.pushDirectoryFragment(BaseNavigationActivity.DIRECTORY_ROLE_USERS, payload);
        } else if (node.isLocation() && (isSubtype(node, Location.BUILDING_SUBTYPE))) {
            navigationListener.pushDirectoryFragment(BaseNavigationActivity.DIRECTORY_UNITS, payload);
        } else if (node.isLocation() && (isSubtype(node, Location.SITE_SUBTYPE))) {
            navigationListener.pushDirectoryFragment(BaseNavigationActivity.DIRECTORY_BUILDINGS, payload);
        } else {
            navigationListener.pushDirectoryFragment(BaseNavigationActivity.DIRECTORY_UNIT_USERS, payload);
        }
    }

    private static boolean isSubtype(DirectoryNode node, String subtype) {
        return subtype.equalsIgnoreCase(node.getSubtype());
    }

    /** A node the user may keep as a favorite: another user. */
    protected boolean canSetToFavorite(DirectoryNode node) {
        DirectoryNode self = getDir().getLoggedInUser();
        return node != null && node.isUser() && !node.isLoadMoreNode() && (self == null || !self.equals(node));
    }
}
