/*
 * Shows the call history held in CallStorage as a list with a header row, with "all" and "missed"
 * tabs in a custom action bar and an edit mode that allows deleting rows. getCallList reads the
 * storage and feeds the adapter. The list is rebuilt on tab or mode changes, on storage listener
 * callbacks and when message 405 arrives. In edit mode a left swipe reveals a row's delete button.
 * Deleting a row, or clearing everything, sends the stored entry ids to the server. An entry id of
 * -1 means the server must first resend the history, so the work is parked in callUuidToBeDeleted
 * or clearAllCalls and finished in handleVapMessage. The storage listener is registered in
 * onCreate and removed in onDestroy.
 */
package com.sytetix.android.one.voice.history;

import android.app.ActionBar;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.voice.AggregatedCallInfo;
import com.sytetix.android.lib.storage.voice.BPartyInfo;
import com.sytetix.android.lib.storage.voice.CallStorage;
import com.sytetix.android.lib.storage.voice.CallStorageListener;
import com.sytetix.android.one.navigation.SytetixNavigationActivity;
import com.sytetix.android.one.navigation.SytetixOneCallHistoryActivity;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.app.RequestRetryManager;
import com.sytetix.android.ui.navigation.AbstractHistoryFragment;
import com.sytetix.android.ui.notification.SytetixNotification;
import com.sytetix.android.ui.util.AnalyticsUtil;
import com.sytetix.android.ui.voice.AggregatedCallInfoLoadMore;
import com.sytetix.android.ui.widgets.SwipeTouchDetector;
import com.sytetix.protocol.util.ExceptionUtil;
import com.sytetix.protocol.vap.ProtocolUtil;

import java.util.List;
import java.util.logging.Logger;

/**
 * Acts both as the policy for SwipeTouchDetector (which swipes are allowed, whether views reset)
 * and as the target of its swipe, delete and reveal callbacks.
 */
public class CallHistoryFragment extends AbstractHistoryFragment implements
        AdapterView.OnItemClickListener, View.OnClickListener,
        SwipeTouchDetector.SwipeListener, SwipeTouchDetector.DeleteRowListener, CallStorageListener,
        SwipeTouchDetector.SwipeToDeleteEvents {

    private static final Logger log = Logger.getLogger(CallHistoryFragment.class.getName());

    /**
     * The list last built by getCallList, which may end with a load-more node; onCreateView reads
     * it right after the adapter is built to pick the call for the read receipt.
     */
    private List<AggregatedCallInfo> callList;

    private ListView listView;
    private CallHistoryListAdapter adapter;
    private SwipeTouchDetector swipeViewListener;
    /**
     * While true, the tabs are hidden and the list always shows all calls, whichever tab was
     * selected before.
     */
    private boolean editMode = false;
    private TextView listHeaderText;
    private TextView emptyListText;
    private TextView actionBarEdit = null;
    private TextView actionBarKeypadClearAll = null;
    /**
     * Keeps the chosen tab across edit-mode toggles, so leaving edit mode returns to the missed
     * list if it was selected.
     */
    private boolean missedCallsSelected = false;

    private TextView actionBarAllCallsOption = null;
    private TextView actionBarMissedCallsOption = null;

    private LinearLayout actionBarTabsLayout = null;

    /**
     * Set when a clear-all found an entry id of -1; the next 405 message repeats the clear and
     * resets it.
     */
    private boolean clearAllCalls = false;

    /**
     * Adapter position of the row whose delete button the last left swipe revealed, or -1;
     * onDelete acts only on a row whose position matches this.
     */
    private int indexToBeDeleted = -1;

    /**
     * During the deletion of a call entry that has been locally generated (i.e. on which the
     * server needs to update the entryId before it can be deleted), the call UUID of the call
     * entry to be deleted is saved in this field and it is checked when the updated list
     * of calls comes.
     */
    private String callUuidToBeDeleted;

    @Override
    public CallHistoryFragment newInstance() {
        return new CallHistoryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A finishing activity gets no storage listener, so no storage callbacks reach a fragment
        // that is going away.
        if (getActivity().isFinishing()) {
            return;
        }

        CallStorage.getInstance().registerListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View theMainView = inflater.inflate(R.layout.fragment_call_history, container, false);

        if (getActivity().isFinishing()) {
            return null;
        }

        // getCallList also assigns the callList field, so it must run before the emptiness check
        // below reads that field.
        adapter = new CallHistoryListAdapter(navigationActivity, getCallList(false), this);

        // Servers from 3.4.0 on accept a read receipt for the first displayed call
        if (!callList.isEmpty() && !ProtocolUtil.isVersionSmaller(AbstractSytetixApplication.getServerVersion(),
                "3.4.0")) {
            navigationActivity.getProxy().sendCallHistoryReadReceipt(callList.get(0).getCallUUID());
        }

        listView = (ListView) theMainView.findViewById(R.id.history_list);

        LinearLayout headerViewContainer = (LinearLayout) inflater.inflate(
                R.layout.call_list_header, listView, false);
        listHeaderText = (TextView) headerViewContainer
                .findViewById(R.id.call_list_header_text);
        // Passing false makes the header unselectable; it shifts every list position by one
        // relative to the adapter, which is why onItemClick subtracts 1.
        listView.addHeaderView(headerViewContainer, null, false);
        listView.setAdapter(adapter);
        LinearLayout historyEmptyLayout = (LinearLayout) theMainView.findViewById(R.id.history_empty_layout);
        emptyListText = (TextView) historyEmptyLayout.findViewById(R.id.call_history_empty_text);

        listView.setOnItemClickListener(this);

        FrameLayout callListLayout = (FrameLayout) theMainView.findViewById(R.id.fl_call_list);
        setupViews(inflater, callListLayout, true);

        return theMainView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //minus 1 for the header row
        if (adapter.isLoadMoreNode(position - 1)) {
            loadMoreCallHistory();
        } else if (!editMode) {
            // Position 0 is the header, so it never opens a details screen.
            if (1 <= position) {
                AggregatedCallInfo callDetails = adapter.getItem(position - 1); // the - 1 is here due to header
                navigationActivity.startNextActivity("CALL_HISTORY_ROW_CLICKED_TRIGGER",
                        callDetails.getBParty());
            }
        }
    }

    private void loadMoreCallHistory() {
        // The second argument is the number of calls storage already holds; the reply arrives as
        // message 405, whose handler rebuilds the list.
        getSytetixApp().getServiceProxy().voiceRequestCallHistory(
                30,
                CallStorage.getInstance().getCallNb());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ActionBar actionBar = navigationActivity.getActionBar();
        // Runs after onCreateView, so listView, adapter and the header texts that updateUi touches
        // already exist.
        setupActionBar(actionBar);
    }

    /** The history's own bar replaces the screen's each time the screen sets its bar up. */
    @Override
    public void refreshActionBar() {
        if (isAdded() && getView() != null) {
            setupActionBar(navigationActivity.getActionBar());
        }
    }

    private void setupActionBar(ActionBar actionBar) {
        View customActionBarView = navigationActivity.getLayoutInflater()
                .inflate(R.layout.action_bar_call_histo, null);

        if (actionBar == null) {
            return;
        }

        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(customActionBarView);

        actionBarEdit = (TextView) customActionBarView.findViewById(R.id.ab_call_histo_edit);
        actionBarEdit.setOnClickListener(this);

        actionBarKeypadClearAll = (TextView) customActionBarView
                .findViewById(R.id.ab_call_histo_keypad_clear_all);
        actionBarKeypadClearAll.setOnClickListener(this);

        // tabs mgt
        actionBarTabsLayout = (LinearLayout) customActionBarView
                .findViewById(R.id.ab_call_histo_tabs_layout);

        // all call tab
        actionBarAllCallsOption = (TextView) customActionBarView
                .findViewById(R.id.ab_call_histo_all_calls_tab_option);
        LinearLayout actionBarAllCallsOptionLayout = (LinearLayout) customActionBarView
                .findViewById(R.id.ab_call_histo_all_calls_tab_option_layout);
        // These initial selections are overwritten at once by updateUi, which applies the tab
        // stored in missedCallsSelected.
        actionBarAllCallsOption.setSelected(true);

        // missed calls tab
        actionBarMissedCallsOption = (TextView) customActionBarView
                .findViewById(R.id.ab_call_histo_missed_calls_tab_option);
        LinearLayout actionBarMissedCallsOptionLayout = (LinearLayout) customActionBarView
                .findViewById(R.id.ab_call_histo_missed_calls_tab_option_layout);
        actionBarMissedCallsOption.setSelected(false);

        actionBarMissedCallsOptionLayout.setOnClickListener(this);
        actionBarAllCallsOptionLayout.setOnClickListener(this);

        updateUi();
    }

    private void updateUi() {
        // The previous detector is reset before being replaced, so a row left half-swiped is
        // restored.
        if (swipeViewListener != null) {
            swipeViewListener.resetView();
        }
        if (editMode) {
            actionBarKeypadClearAll.setText(getString(R.string.clear_all_text));
            actionBarEdit.setText(getString(R.string.call_history_done_text));
            // Edit mode adds the remove-row and delete-button ids, and this fragment as delete
            // listener, so that a tap on a revealed button reaches onDelete.
            swipeViewListener = new SwipeTouchDetector(listView, adapter,
                    R.id.call_history_list_view_to_swipe,
                    R.id.call_history_list_remove_row,
                    R.id.call_history_list_delete_row_button, this, this);
            actionBarTabsLayout.setVisibility(View.GONE);

        } else {
            actionBarKeypadClearAll.setText(getString(R.string.title_activity_phone_dialer));
            actionBarEdit.setText(getString(R.string.call_history_edit_text));
            // Outside edit mode only the swipe listener is set; canSwipeLeft returns false then,
            // so no row can be swiped open.
            swipeViewListener = new SwipeTouchDetector(listView, adapter,
                    R.id.call_history_list_view_to_swipe, this);
            actionBarTabsLayout.setVisibility(View.VISIBLE);

            listView.setOnItemClickListener(this);
        }
        swipeViewListener.setSwipeToDeleteEvents(this);

        // The missed list is shown only outside edit mode; for example, entering edit mode from
        // the missed tab shows every call, and leaving it shows the missed calls again.
        if (missedCallsSelected && !editMode) {
            adapter.updateCallList(getCallList(true));
            actionBarMissedCallsOption.setSelected(true);
            actionBarMissedCallsOption.setTextColor(getResources().getColor(
                    R.color.white));
            actionBarAllCallsOption.setSelected(false);
            actionBarAllCallsOption.setTextColor(getResources().getColor(
                    R.color.directory_blue));

            listHeaderText.setText(getText(R.string.call_history_list_missed_calls_header_string));
            // append custom string to differentiate missed and other calls in empty details screen
            emptyListText.setText(getString(R.string.call_history_empty_list_text,
                    " " + getString(R.string.call_history_generic_missed)));
        } else {
            adapter.updateCallList(getCallList(false));
            actionBarMissedCallsOption.setSelected(false);
            actionBarMissedCallsOption.setTextColor(getResources().getColor(
                    R.color.directory_blue));
            actionBarAllCallsOption.setSelected(true);
            actionBarAllCallsOption.setTextColor(getResources()
                    .getColor(
                            R.color.white));

            listHeaderText.setText(getText(R.string.call_history_list_header_string));
            emptyListText.setText(getString(R.string.call_history_empty_list_text, ""));

        }

        // The list's touch listener is replaced on every refresh, so only the detector built above
        // handles swipes.
        listView.setOnTouchListener(swipeViewListener);
        swipeViewListener.makeScrollListener();
        adapter.setEditMode(editMode);

        checkToDisplayProgressOrEmpty();
    }

    /**
     * Add load more node to the end of the list if there's more call history to download unless
     * we are loading initial data
     */
    private List<AggregatedCallInfo> getCallList(boolean missedOnly) {
        // Only the all-calls list gets a load-more node: storage must report more calls, the
        // initial history must not still be loading, and the fragment must be attached because
        // getResources needs an activity.
        callList = missedOnly ? CallStorage.getInstance().getMissedCallList()
                : CallStorage.getInstance().getCallList();

        if (!missedOnly && CallStorage.getInstance().hasMoreCalls()
                && !isLoadingInitialData() && isAdded()) {
            callList.add(new AggregatedCallInfoLoadMore(getResources().getString(
                    R.string.load_more_string)));
        }

        return callList;
    }

    private void toggleEditMode() {
        // Clearing the pending index stops a delete button revealed before the toggle from
        // deleting anything afterwards.
        editMode = !editMode;
        indexToBeDeleted = -1;
        updateUi();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ab_call_histo_edit:
                toggleEditMode();
                break;
            case R.id.ab_call_histo_missed_calls_tab_option_layout:
                // A tap on the tab that is already selected returns early and skips the rebuild.
                if (missedCallsSelected) {
                    return;
                }
                missedCallsSelected = true;
                updateUi();
                break;
            case R.id.ab_call_histo_all_calls_tab_option_layout:
                if (!missedCallsSelected) {
                    return;
                }
                missedCallsSelected = false;
                updateUi();
                break;
            case R.id.ab_call_histo_keypad_clear_all:
                if (editMode) {
                    log.info("User clicked on clear");

                    // The storage is cleared first and returns the entry ids. If any id is -1,
                    // nothing is sent: the flag is set, the history is requested again with a
                    // second argument of 0, and the 405 handler repeats the clear.
                    List<Integer> callEntriesIds = CallStorage.getInstance().clearAllCalls();

                    for (int id : callEntriesIds) {
                        // if call entry id is -1, it means some calls need to be updated,
                        // so we need to refresh the list
                        if (id == -1) {
                            clearAllCalls = true;
                            getSytetixApp().getServiceProxy().voiceRequestCallHistory(
                                    30,
                                    0);
                            log.info("Requesting calls because invalid entry cannot be cleared");
                            return;
                        }

                    }
                    // otherwise clear the callEntriesIds of the calls to delete only
                    navigationActivity.getProxy().voiceRequestClearCallHistory(callEntriesIds);

                    adapter.clear();
                    checkToDisplayProgressOrEmpty();
                    AnalyticsUtil.trackEvent("Call History Cleared", "type", "allVisible");
                } else {

                    // Outside edit mode the same action-bar button opens the dialer; each of the
                    // two host activity types has its own call for this.
                    if (navigationActivity instanceof SytetixNavigationActivity) {
                        ((SytetixNavigationActivity) navigationActivity).showDialer(false);

                    } else if (navigationActivity instanceof SytetixOneCallHistoryActivity) {
                        ((SytetixOneCallHistoryActivity) navigationActivity).showDialer();
                    }
                }
                break;
            default:
                // nothing
                break;
        }
    }

    @Override
    public boolean canSwipeLeft(int primaryTextPos, int secondaryTextPos) {
        // Left swipes are allowed only in edit mode and right swipes never, so only edit mode can
        // reveal a delete button.
        return editMode;
    }

    @Override
    public boolean canSwipeRight(int primaryTextPos, int secondaryTextPos) {
        return false;
    }

    @Override
    public boolean canResetViewsAfterSwipe() {
        return false;
    }

    @Override
    public boolean canExecuteAfterSwipe() {

        return true;
    }

    @Override
    public void onSwipeRight(int primaryTextPos, int secondaryTextPos) {

    }

    @Override
    public void onSwipeLeft(int primaryTextPos, int secondaryTextPos) {
        // Records which row is now open; onDelete compares against this.
        indexToBeDeleted = secondaryTextPos;
    }

    @Override
    public void onViewsReset(boolean changed) {
        if (changed) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDelete(int primaryTextPos, int secondaryTextPos) {

        // Only delete when the delete button of this row is revealed
        if ((!swipeViewListener.isDeleteRevealed()) || (secondaryTextPos != indexToBeDeleted)) {

            swipeViewListener.resetView();
            return;
        }
        try {
            AggregatedCallInfo callDetails = adapter.getItem(secondaryTextPos);
            // if call entry id is -1, it means the calls need to be updated in the server,
            // so we need to refresh the list
            if (callDetails.getEntryId() == -1) {
                // For a call record stored locally only, the UUID is saved and the history
                // requested; the 405 handler finds the refreshed entry and deletes it. The return
                // skips the reset below, so the row stays open until then.
                callUuidToBeDeleted = callDetails.getCallUUID();

                log.info("Trying to delete a local call record. " +
                        "Requesting call history to update the call, callUUID = " + callUuidToBeDeleted);
                navigationActivity.getProxy().voiceRequestCallHistory(
                        30, true);
                return;
            } else {
                deleteCallEntry(callDetails);
            }
        } catch (IndexOutOfBoundsException exc) {
            log.severe("Error deleting call entry at position " + secondaryTextPos + ": " + exc);
            log.severe(ExceptionUtil.toString(exc));
        }
        swipeViewListener.resetView();
    }

    private void deleteCallEntry(AggregatedCallInfo callDetails) {
        // Every call with the same B party is cleared from storage and from the server, not only
        // the one aggregated row.
        List<Integer> bPartyCallEntryIds = CallStorage.getInstance().clearBPartyCallHistory(callDetails.getBParty());
        navigationActivity.getProxy().voiceRequestClearCallHistory(bPartyCallEntryIds);
        adapter.remove(callDetails);
        adapter.notifyDataSetChanged();
        adapter.notifyDataSetInvalidated();
        swipeViewListener.resetView();

        checkToDisplayProgressOrEmpty();

        AnalyticsUtil.trackEvent("Call History Cleared", "type", "one");

        // When no row remains, edit mode is left, which also resets indexToBeDeleted and rebuilds
        // the UI.
        if (adapter.isEmpty()) {
            toggleEditMode();
        }
    }

    @Override
    public void callStorageUpdated() {
        // Storage changes rebuild the list for the tab now selected; edit mode lists all calls.
        adapter.updateCallList(getCallList(missedCallsSelected && !editMode));
        checkToDisplayProgressOrEmpty();
    }

    @Override
    public void bPartyInfoRemoved(BPartyInfo bPartyInfo) {
        // NOP
    }

    @Override
    public void bPartyInfoUpdated(BPartyInfo bPartyInfo) {
        // Only user-type parties are passed to the adapter; other party types leave the list as it
        // is.
        if (bPartyInfo.getType() == BPartyInfo.partyType.BPARTY_USER) {
            adapter.updateUser(bPartyInfo.getUserData());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // While the history is shown, the missed-call count, the host's missed-call indicator and
        // any missed-call notifications are all reset.
        adapter.updateList();

        navigationActivity.showActionBar();
        navigationActivity.showTabs(true);

        getVoiceInfo().resetMissedCalls();
        navigationActivity.onMissedCallsReset();
        SytetixNotification.cancelExistingMissedCallsNotifications(getActivity());
    }

    @Override
    public void handleVapMessage(int messageId, Object value) {
        super.handleVapMessage(messageId, value);

        switch (messageId) {
            // call history received
            case 405:
                // Uses the same tab and edit-mode rule as callStorageUpdated, so this refresh
                // keeps the current view.
                List<AggregatedCallInfo> callList = getCallList(missedCallsSelected && !editMode);
                adapter.updateCallList(callList);

                if (!TextUtils.isEmpty(callUuidToBeDeleted)) {
                    for (AggregatedCallInfo callDetails : callList) {
                        if (callUuidToBeDeleted.equals(callDetails.getCallUUID())) {
                            deleteCallEntry(callDetails);
                            break;
                        }
                    }
                    // Cleared whether or not a match was found, so a pending delete whose call is
                    // absent from the new list is dropped.
                    callUuidToBeDeleted = null;
                }

                if (clearAllCalls) {
                    // The clear is repeated on the refreshed storage, and the ids are sent without
                    // checking again for -1.
                    List<Integer> callEntriesIds = CallStorage.getInstance().clearAllCalls();

                    navigationActivity.getProxy().voiceRequestClearCallHistory(callEntriesIds);

                    adapter.clear();
                    clearAllCalls = false;
                }
                adapter.updateList();
                break;
        }
    }

    @Override
    public void onRevealingDeleteButton(int primaryTextPos, int secondaryTextPos) {
        // Walks only the rows now on screen and matches each one through the adapter to the
        // revealed position.
        for (int i = 0; i < listView.getChildCount(); i++) {
            View view = listView.getChildAt(i);
            int viewPosition = adapter.getChildPositionForView(view);
            if (viewPosition == secondaryTextPos) {
                // The revealed row gets a white background, and its three texts have their current
                // colours fixed through setCurrentColor.
                view.setBackgroundResource(R.drawable.shape_menu_list_row_white_background);
                view.findViewById(R.id.call_history_list_view_to_swipe).setBackgroundResource(R.drawable.shape_menu_list_row_white_background);
                TextView txtPrimaryText = (TextView) view.findViewById(R.id.call_history_list_bparty_name);
                setCurrentColor(txtPrimaryText);
                TextView txtCallDirection = (TextView) view.findViewById(R.id.call_history_list_call_info);
                setCurrentColor(txtCallDirection);
                TextView txtCallTimeStamp = (TextView) view.findViewById(R.id.call_history_list_started_time);
                setCurrentColor(txtCallTimeStamp);
                break;
            }
        }
    }

    private void setCurrentColor(TextView view) {
        // Reads the colour the text's colour list gives for the view's present drawable state,
        // falling back to black, and sets it as a single colour, so later state changes no longer
        // alter it.
        view.setTextColor(view.getTextColors().getColorForState(view.getDrawableState(), Color.BLACK));
    }

    @Override
    public void onDestroy() {
        CallStorage.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    protected boolean isLoadingInitialData() {
        // While this is true, getCallList adds no load-more node.
        return RequestRetryManager.INSTANCE.isHandlingInitialCallHistory();
    }

    @Override
    protected boolean hasItemsInList() {
        // The count includes the load-more node when one is present, so a list holding only that
        // node still counts as having items.
        return adapter.getCount() > 0;
    }
}
