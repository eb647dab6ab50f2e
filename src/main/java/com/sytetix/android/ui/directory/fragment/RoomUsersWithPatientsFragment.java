package com.sytetix.android.ui.directory.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.sytetix.android.R;
import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.alarms.WebViewActivity;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.directory.adapter.UsersListAdapter;
import com.sytetix.android.ui.util.ChatUiUtil;
import com.sytetix.android.ui.util.DirectoryNodeUtil;
import com.sytetix.android.ui.util.DirectoryRoomUtil;
import com.sytetix.android.ui.widgets.SytetixDialog;
import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.util.DateUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.Assignment;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.EhrInterApp;
import com.sytetix.protocol.vap.datamodel.EhrPatientLink;
import com.sytetix.protocol.vap.datamodel.ExternalId;
import com.sytetix.protocol.vap.datamodel.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Fragment used to handle and manipulate
 * the behavior of the room user with patients interface
 */
public class RoomUsersWithPatientsFragment extends  RoomUsersFragment implements RoomUpdateListener {

    /**
     * Compared case-sensitively against Uri.getScheme in startInterapp.
     */
    private static final String URI_SCHEMA_HTTP = "http";

    private static final String URI_SCHEMA_HTTPS = "https";

    protected static Logger log=Logger.getLogger(RoomUsersWithPatientsFragment.class.getName());

    /**
     * TextView options for patient info display.
     */
    private TextView displayName;

    private TextView dob;

    private TextView gender;

    private TextView externalId;

    private TextView interappLinks;

    /**
     * The button to self assign the patient.
     */
    private Button assignButton;

    /**
     * The button to self un-assign the patient.
     */
    private Button unassignButton;

    /**
     * Display the assigned patient status as assigned by EHR.
     */
    private Button assignedByEhrButton;

    /**
     * The view to display patient info.
     */
    private View patientView;

    /**
     * The unit name of this room.
     */
    private String unitName;

    /**
     * The unit ID of this room.
     */
    private DirectoryObjectId unitId;

    /**
     * The dialog to be presented when assigning or un-assigning patient.
     */
    private SytetixDialog confirmationDialog;

    private BottomSheet bottomSheet;

    /**
     * Whether the fragment is visible to user or not
     */
    private boolean isVisible;

    /**
     * Helper class to retrieve room and associated people
     */
    private DirectoryRoomUtil roomUtil;

    @Override
    public RoomUsersWithPatientsFragment newInstance(){
        return new RoomUsersWithPatientsFragment();
    }

    /**
     * Initialize data that have been passed to the current fragment.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected boolean initializeData() {
        // Without a payload the base class initialization is used and no patient banner is
        // created.
        if (getPayload() != null){
            room = (DirectoryNode) getPayload().get("key.four.payload");
            locationName = room.getDisplayName().toUpperCase();
            nodeId = room.getObjId();
            unitName = getPayload().getString("key.one.payload");
            unitId = (DirectoryObjectId) getPayload().getSerializable("key.two.payload");
            // When the caller gave no unit, a non-virtual room takes its unit from the cached
            // node's parent. If the cached node has no parent, an updated node is requested with
            // this fragment as listener.
            if (unitId == null && StringUtil.isNullOrEmpty(unitName) && !DirectoryNodeUtil.isVirtualRoom(room)){
                DirectoryNode dbRoom = getDir().getCachedNode(nodeId);
                if (dbRoom.getParent() != null){
                    unitId = dbRoom.getParent().getObjId();
                    unitName = dbRoom.getParent().getDisplayName();
                } else {
                    getDir().getUpdatedNode(dbRoom, null,  this);
                }
            }

            // The view to display patient info.
            patientView = ((LayoutInflater)navigationActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                    inflate(R.layout.banner_patient_info, null);
            patientView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showBottomSheet();
                }
            });
            displayName = (TextView)patientView.findViewById(R.id.tv_patient_display_name);
            dob = (TextView)patientView.findViewById(R.id.tv_patient_dob);
            gender = (TextView)patientView.findViewById(R.id.tv_patient_gender);
            externalId = (TextView)patientView.findViewById(R.id.tv_patient_external_ids);
            assignButton = (Button)patientView.findViewById(R.id.btn_patient_assign);
            interappLinks = (TextView) patientView.findViewById(R.id.tv_patient_interapp_links);
            assignButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showConfirmationDialog(true);
                }
            });
            unassignButton = (Button)patientView.findViewById(R.id.btn_patient_unassign);
            unassignButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showConfirmationDialog(false);
                }
            });
            assignedByEhrButton = (Button)patientView.findViewById(R.id.btn_patient_assigned);
            assignedByEhrButton.setClickable(false);

            // Returns true once the banner views are built; the banner is attached later by
            // updatePatientBanner.
            return true;
        }
        return super.initializeData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Must be set before sendPatientAuditMessage, which skips the audit while isVisible is
        // false.
        isVisible = true;
        sendPatientAuditMessage();
        updatePatientBanner();
        if (!searchAction.isSearchMode()) {
            refreshListAdapter(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isVisible = false;
    }

    @Override
    protected List<String> getDefaultHeaders(){
        // No fixed headers; refreshListAdapter builds them from the team lists.
        return new ArrayList<>();
    }

    @Override
    public boolean shouldDisplayUnit(){
        // The unit is shown only in the name view and only when the room has at least one user.
        return getCurrentViewType().equals(UsersListAdapter.ViewType.NAME) && roomUtil.getTotalUserCount() > 0;
    }

    /**
     * Audits a patient view only when a patient is present, the user may view patients, the
     * fragment is resumed, search is off, and the PIN lock is not showing. It is called on resume,
     * after search ends, on patient change and on session re-establishment.
     */
    public void sendPatientAuditMessage(){
        boolean isPatientVisible = roomUtil.getPatient() != null;
        boolean hasPatientViewingPermission = getDir().getLoggedInUser().hasPatientViewingPermission();
        boolean isInSearchMode = searchAction.isSearchMode();
        boolean isShowingPinLock = navigationActivity.isShowingPinLock();
        if (isPatientVisible && hasPatientViewingPermission && !isInSearchMode && isVisible){
            //We audit patient directory view only when patient data is visible and in focus
            // and search mode is not active and the pin lock is not shown
            if (!isShowingPinLock) {
                getSytetixApp().getServiceProxy().auditDirectoryDisplay(roomUtil.getPatient().getObjId());
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public String getGroupMessageSubject() {
        // The advanced subject is used only when every selected recipient is in the care team
        // without self. An empty selection falls back to the default subject.
        Set<String> recipients = groupMessageAction.getSelectedUsers();
        if (!recipients.isEmpty() && getSytetixApp().getSharedPrefs().getPatientConversationSubject()
                && getDir().getLoggedInUser().hasPatientViewingPermission() && roomUtil.getPatient() != null){
            List<DirectoryNode> careTeam = getGroupMessageCareTeam();
            // We check the selected users all belong to the patient care team
            Set<String> careTeamSet = new HashSet<>();
            for (DirectoryNode node : careTeam){
                careTeamSet.add(node.getObjId().getId());
            }
            if (careTeamSet.containsAll(recipients)){
                // If the recipients all belong to the patient care team, then we compute the subject
                return ChatUiUtil.computeAdvancedGroupMessagingSubject(navigationActivity, room, roomUtil.getPatient());
            }
        }
        // Otherwise fall back to the default subject
        return super.getGroupMessageSubject();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public String getInitialText(Set<String> userIdsToBeAdded) {
        // Uses the care team including self, unlike getGroupMessageSubject. An empty set counts as
        // fully inside the care team.
        if (userIdsToBeAdded != null && getSytetixApp().getSharedPrefs().getAutoFillPatientInfoConversation()
                && getDir().getLoggedInUser().hasPatientViewingPermission() && roomUtil.getPatient() != null){
            // Check if the selected users all belong to the patient care team
            Set<String> userIdsToBeAddedSet = new HashSet<>(userIdsToBeAdded);
            List<DirectoryNode> careTeam = roomUtil.getCareTeam();
            Set<String> careTeamSet = new HashSet<>();
            for (DirectoryNode node : careTeam){
                careTeamSet.add(node.getObjId().getId());
            }
            if (careTeamSet.containsAll(userIdsToBeAddedSet)){
                // We need to build auto-fill initial text
                return ChatUiUtil.computeAutoAddPatientInfo(navigationActivity, room, roomUtil.getPatient());
            }
            // Passes a de-duplicated copy to the base class.
            userIdsToBeAdded = userIdsToBeAddedSet;
        }
        return super.getInitialText(userIdsToBeAdded);
    }

    @Override
    protected Set<String> getUsersInRoom() {
        // Union of both teams without self; the set removes people who are in both.
        Set<String> userIds = new HashSet<>();
        for (DirectoryNode node : getGroupMessageCareTeam()){
            userIds.add(node.getObjId().getId());
        }
        for (DirectoryNode node : getGroupMessageRoomTeam()){
            userIds.add(node.getObjId().getId());
        }
        return userIds;
    }

    @Override
    protected String getActionBarSubtitle() {
        return unitName;
    }

    @Override
    protected String getActionBarTitle() {
        return locationName;
    }

    /**
     * Non-Dialog method: Refresh the UI and display most recent updates from the server
     */
    @Override
    protected void refreshUiForServerData() {
        refreshListAdapter(true);
        // updatePatientBanner uses getString, which needs the fragment attached to an activity.
        if (isAdded()) {
            updatePatientBanner();
        }
    }

    private void updatePatientBanner(){
        // Without patient viewing permission the banner is never built or removed.
        if (!getDir().getLoggedInUser().hasPatientViewingPermission()){
            return;
        }

        final RelativeLayout mainLayout = itemsListView.getHeaderLayout();

        // The banner is hidden while searching. onEnterSearchModeClicked calls this method so the
        // banner disappears as soon as search starts.
        if (searchAction.isSearchMode()){
            usersListAdapter.setPatientID(null);
            removeExistingPatientBanner(mainLayout);
            return;
        }

        final DirectoryNode patient = roomUtil.getPatient();
        // A patient without a date of birth is treated like no patient, because the banner formats
        // the date of birth.
        if (patient == null || patient.getDob() == null){
            // Patient is not in room anymore
            if (usersListAdapter.hasPatient()){
                log.info("Patient was removed from room " + room.getDisplayName());
            }
            usersListAdapter.setPatientID(null);
            removeExistingPatientBanner(mainLayout);
            return;
        }

        // This is a patient
        if (!usersListAdapter.hasPatient()){
            log.info("Patient " + patient.getPrintableIdTag() + " displayed in room " + room.getDisplayName());
        }
        usersListAdapter.setPatientID(patient.getObjId().getId());

        // Check interapp exists or not
        EhrInterApp link = SytetixSharedPreferences.getInstance().getEhrInterapp();
        // The links row is only made visible here, never hidden again.
        if (link != null && link.getInterapp().size() > 0){
            interappLinks.setVisibility(View.VISIBLE);
        }

        displayLoadingLayout(false);

        // Remove the old banner before adding it again
        removeExistingPatientBanner(mainLayout);

        // Set patient info: displayName, dob, gender and patient external ids in patient info banner.
        displayName.setText(patient.getFamilyName() + ", " + patient.getGivenName());
        dob.setText(getString(R.string.patient_dob) + " " + DateUtil.dateFormatterNoTime.format(patient.getDob()));
        gender.setText(patient.getGender());
        // Ids are joined by spaces, with a trailing space, for example "A1 B2 ".
        String ids = "";
        if (patient.getExternalIds() != null) {
            for (ExternalId externalIdObj : patient.getExternalIds()) {
                ids += externalIdObj.getId();
                ids += " ";
            }
        }
        externalId.setText(ids);
        // Determine how to display the assign button.
        displayAssignButton(patient);

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Inserted at index 0 so that removeExistingPatientBanner can find it later.
        mainLayout.addView(patientView, 0, rlp);
    }

    /*
    * There are different modes for the assign button: "Assign", "Unassign" and display
    * "Assigned by Ehr".
    */
    private void displayAssignButton(DirectoryNode patient){
        DirectoryNode userNode = getDir().getLoggedInUser();

        boolean isPatientAssigned = DirectoryNodeUtil.isAssignedToPatient(userNode, patient.getObjId());

        // The permission check comes first, so a user without assign permission never sees the
        // assignment state.
        if (!userNode.hasPatientAssignPermission()){
            // If the user does not have assigning patient permission, then hide all patient
            // assignment buttons.
            assignButton.setVisibility(View.GONE);
            unassignButton.setVisibility(View.GONE);
            assignedByEhrButton.setVisibility(View.GONE);
        } else if (isPatientAssigned){
            if (DirectoryNodeUtil.getPatientAssignment(userNode, patient.getObjId()).isSelfAssigned()){
                // This patient was assigned to self and can be un-assigned.
                assignButton.setVisibility(View.GONE);
                unassignButton.setVisibility(View.VISIBLE);
                unassignButton.setTag(patient.getObjId());
                assignedByEhrButton.setVisibility(View.GONE);
            } else {
                // This patient is assigned by Ehr and can not be un-assigned.
                assignButton.setVisibility(View.GONE);
                unassignButton.setVisibility(View.GONE);
                assignedByEhrButton.setVisibility(View.VISIBLE);
            }
        } else {
            // This patient can be self-assigned.
            assignButton.setVisibility(View.VISIBLE);
            assignButton.setTag(patient.getObjId());
            unassignButton.setVisibility(View.GONE);
            assignedByEhrButton.setVisibility(View.GONE);
        }
    }

    /**
     * Override the method to customize the display of the loading layout for patient banner
     */
    @Override
    protected void displayLoadingLayout(boolean isDisplay){
        // The overlay's background is cleared on each call.
        if (loadingLayout != null){
            loadingLayout.setVisibility(isDisplay ? View.VISIBLE : View.GONE);
            loadingLayout.setBackground(null);
        }

    }

    /**
     * The banner is kept as child 0 of the header layout, so removing index 0 removes it. Any
     * other view placed at index 0 would be removed instead.
     */
    private void removeExistingPatientBanner(RelativeLayout mainLayout){
        if (mainLayout.getChildCount() > 0){
            mainLayout.removeViewAt(0);
        }
    }

    /**
     * Refresh the list adapter, potentially with a fetch of the data from the server
     * @param isRefreshData true we want to refresh the data, else false
     */
    @Override
    protected void refreshListAdapter(boolean isRefreshData) {

        // Even when the UI cannot be refreshed, the refresh end timestamp is still recorded.
        if (!isAdded() || !canRefreshUi()) {
            setRefreshEndTimestamp();
            return;
        }

        final String roomTeamHeader = this.getString(R.string.room_team_list_header);
        String careTeamHeader = this.getString(R.string.care_team_list_header);

        List<String> headers = new ArrayList<>();

        Map<String, List<DirectoryNode>> roomUserLists = getTeamsMap(roomTeamHeader, careTeamHeader);

        // Populate users we want to display grouped by role ("Care Team", "Room Team")
        List<DirectoryNode> roomTeam = roomUserLists.get(roomTeamHeader);
        List<DirectoryNode> careTeam = roomUserLists.get(careTeamHeader);

        boolean isEmpty = careTeam.isEmpty() && roomTeam.isEmpty();

        if (isEmpty){
            usersListAdapter.setListHeaders(new ArrayList<String>());
            usersListAdapter.setHeaderToUserListMap(new ArrayMap<String, List<DirectoryNode>>());

        } else {
            // The care team header always comes first at index 0. The room team's index is
            // headers.size() before it is added, so 1 if a care team exists, else 0. A group action
            // index is added only when that team has someone besides the logged-in user.
            List<Integer> visibleGroupActionIndexes = new ArrayList<>();

            if (!CollectionUtil.isNullOrEmpty(careTeam)){
                headers.add(careTeamHeader);
                if (hasUsersBesidesSelf(careTeam)){
                    visibleGroupActionIndexes.add(0);
                }
            }
            if (!CollectionUtil.isNullOrEmpty(roomTeam)){
                if (hasUsersBesidesSelf(roomTeam)){
                    visibleGroupActionIndexes.add(headers.size());
                }
                headers.add(roomTeamHeader);
            }

            usersListAdapter.setListHeaders(headers);
            usersListAdapter.setIgnoreHeaderFirstRow(false);
            usersListAdapter.setHeaderToUserListMap(roomUserLists);
            usersListAdapter.setVisibleGroupActionIndexes(visibleGroupActionIndexes);
        }

        // The loading overlay and empty screen are updated on a data refresh, or when there is
        // something to show.
        if (isRefreshData || !isEmpty) {
            displayLoadingLayout(false);
            // Update the empty screen that will potentially be exposed when hitting the back button
            configureEmptyScreen(isEmpty);
        }

        // A refresh without new data, such as leaving search, resets the list to the name view.
        if (!isRefreshData){
            usersListAdapter.setViewType(UsersListAdapter.ViewType.NAME);
        }

        itemsListView.expandGroupsForHeaders();
        usersListAdapter.notifyDataSetChanged();
        touchListener.cancelSwipe();
        // Update the refresh complete timestamp
        setRefreshEndTimestamp();

    }

    @Override
    protected List<DirectoryNode> getAssignedUsers(){
        return roomUtil.getRoomTeam();
    }

    protected Map<String, List<DirectoryNode>> getTeamsMap(String roomTeamHeader, String careTeamHeader){
        Map<String, List<DirectoryNode>> roomUserLists = new HashMap<>();

        roomUserLists.put(roomTeamHeader, roomUtil.getRoomTeam());
        roomUserLists.put(careTeamHeader, roomUtil.getCareTeam());

        return roomUserLists;
    }

    @Override
    protected int getNoItemsImageResource() {
        return INVALID_RESOURCE_ID;
    }

    @Override
    protected int getNoItemsTextResource() {
        // The patient-specific empty message is used only when the room has no patient and the
        // patient feature is supported.
        return roomUtil.getPatient() == null && getSytetixApp().isPatientFeatureSupported() ? R.string.no_patient_users_in_location : R.string.no_users_in_location;
    }

    @Override
    protected void openRoleProfile(DirectoryNode roleNode) {
        final int onlineCount = roleNode.getOnlineCount();
        String roleName = roleNode.getTag() != null ? roleNode.getTag() : roleNode.getUserMainRoleName();
        // One online user still opens the role list when the role has several location assignments
        // outside the user's own unit. No online users does nothing.
        if (onlineCount == 1 && !isUserUnit() && roleNode.getLocationAssignmentsByRoleName(roleName).size() > 1) {
            displayActionbarBackBtn(true);
            openRoleUsers(nodeId, unitName, roleName);
        } else if (onlineCount > 1){
            displayActionbarBackBtn(true);
            openRoleUsers(nodeId, unitName, roleName);
        } else if (onlineCount == 1) {
            if (getVoiceInfo().transferringCall()) {
                navigationListener.transferCallToRole(roleNode);
            } else {
                List<Assignment> assignments = roleNode.getLocationAssignmentsByRoleName(roleNode.getTag());
                String unitName = this.unitName;
                // Outside the user's unit, the first assignment's target supplies the unit name
                // shown on the profile.
                if (!isUserUnit() && assignments != null && !assignments.isEmpty()) {
                    Assignment assignment = assignments.get(0);
                    unitName = assignment.getTarget().getDisplayName();
                }
                super.openRoleProfile(roleNode.getTag(), roleNode, unitName);
            }
        }
    }

    /**
     * Check if all the nodes in the list are selected.
     * @param nodes the directory node list
     * @return true - all the users in the node list are all selected.
     *         false - at least one of them is not selected.
     */
    private boolean areAllNodesSelected(List<DirectoryNode> nodes) {

        Set<String> selectedUsers = groupMessageAction.getSelectedUsers();
        for (DirectoryNode node : nodes) {
            if (!selectedUsers.contains(node.getObjId().getId())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Select all the users (room users and care teams) to group message list.
     * When neither room users nor care team is selected, a bottom sheet
     * will pop up from bottom, and allows user to choose which group he
     * wants to select.
     * @param position The index position of the group
     * @param tag the tag of the node
     */
    @Override
    public boolean groupMessageSelectAll(int position, String tag){

        List<DirectoryNode> roomTeams = getGroupMessageRoomTeam();
        List<DirectoryNode> careTeams = getGroupMessageCareTeam();
        boolean isSelectAllCareTeam = areAllNodesSelected(careTeams);
        boolean isSelectAllRoomTeam = areAllNodesSelected(roomTeams);


        if (roomTeams != null &&  roomTeams.size() > 0  && careTeams != null &&  careTeams.size() > 0
                && !isSelectAllCareTeam && !isSelectAllRoomTeam ){

            // When neither room users nor care team is selected, a bottom sheet
            // will pop up from bottom, and allows user to choose which group he
            // wants to select. If there is only one group, the new sheet does not pop up.
            new BottomSheet.Builder(getActivity()).title(getString(R.string.select_all_users))
                    .sheet(1, getString(R.string.care_team_list_header))
                    .sheet(2, getString(R.string.room_team_list_header))
                    .sheet(3, getString(R.string.care_team_list_header) + " & " + getString(R.string.room_team_list_header))
                    .listener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Row ids 1, 2 and 3 match the sheet items built above.
                            if (which == 1){
                                onClickedGroupMessageCareTeamRecipients(true);
                            } else if (which == 2){
                                onClickedGroupMessageRoomTeamRecipients(true);
                            } else if (which == 3){
                                onClickedGroupMessageCareTeamRecipients(true);
                                onClickedGroupMessageRoomTeamRecipients(true);
                            }
                        }
                    }).show();
            return false;

        } else if (roomTeams != null && roomTeams.size() > 0 && !isSelectAllRoomTeam) {
            onClickedGroupMessageRoomTeamRecipients(true);
            return true;
        } else if (careTeams != null &&  careTeams.size() > 0 && !isSelectAllCareTeam ){
            onClickedGroupMessageCareTeamRecipients(true);
            return true;
        }
        return true;
    }

    /**
     * Deselect all the users (room users and care teams) from group message list.
     * @param position The index position of the group
     * @param tag the tag of the node
     */
    @Override
    public void groupMessageDeselectAll(int position, String tag){
        // Any group tag other than the care team header is treated as the room team.
        if (tag.equals(getString(R.string.care_team_list_header))){
            onClickedGroupMessageCareTeamRecipients(false);
        } else {
            onClickedGroupMessageRoomTeamRecipients(false);
        }
    }

    /**
     * Passes the full care team from roomUtil, not the self-excluded list. A null team is skipped,
     * but the adapter is still refreshed.
     */
    public void onClickedGroupMessageCareTeamRecipients(boolean isSelectAll) {
        List<DirectoryNode> careTeam = roomUtil.getCareTeam();
        if (careTeam != null) addUsersToGroupMsg(careTeam, isSelectAll);
        usersListAdapter.notifyDataSetChanged();
    }

    public void onClickedGroupMessageRoomTeamRecipients(boolean isSelectAll) {
        List<DirectoryNode> roomTeam = roomUtil.getRoomTeam();
        if (roomTeam != null) addUsersToGroupMsg(roomTeam, isSelectAll);
        usersListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onEnterSearchModeClicked() {
        super.onEnterSearchModeClicked();
        updatePatientBanner();
    }

    /*
        Cancel the search view and exit search mode.
    */
    @Override
    public void cancelSearch() {
        super.cancelSearch();
        if (canRefreshUi()){
            refreshListAdapter(false);
        }
        usersListAdapter.setViewType(UsersListAdapter.ViewType.NAME);
        sendPatientAuditMessage();
    }

    /**
     * The room must be set by initializeData first. The helper is created once and later only
     * re-pointed to the room.
     */
    @Override
    public void setActiveParent() {
        if (room == null){
            throw new RuntimeException("nodeId is null");
        }
        if (roomUtil == null){
            roomUtil = new DirectoryRoomUtil(room, this, getActivity(), this);
        } else {
            roomUtil.setRoom(room, false);
        }
        roomUtil.activateRoomAndPatientsWithChildren();
    }

    @Override
    protected int getRoleCount() {
        return roomUtil.getTotalUserCount();
    }

    @Override
    protected int getUserCount() {
        return roomUtil.getTotalUserCount();
    }

    @Override
    public void nodesAdded(List<DirectoryNode> nodes) {
        // In search mode, additions go to the base class and roomUtil is not updated.
        if (!searchAction.isSearchMode()){
            roomUtil.nodesAdded(nodes);
            if (!canRefreshUi()){
                usersListAdapter.notifyDataSetChanged();
            } else {
                refreshUiForServerData();
            }
        } else {
            super.nodesAdded(nodes);
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void nodeRemoved(DirectoryNode node) {
        log.fine("Node removed: " + node.getPrintableIdTag());
        if (node.isUser() || node.isPerson()){
            // If patient is removed from a room other than the one shown, we skip the removal
            if (node.isPatient() && node.getRemovedFrom() != null) {
                DirectoryObject prevLocation = node.getRemovedFrom();
                if (prevLocation instanceof Location && ((Location) prevLocation).isRoom()) {
                    if (!prevLocation.getObjId().equals(nodeId)) {
                        log.info("A patient was removed from a room that is different from what this UI is showing, skipping update.\nRemoved patient: " + node.getUserId() + "\nRemoved from:    " + prevLocation.getObjId().getId() + "\nUI room:         " + nodeId.getId());
                        return;
                    }
                }
            }
            roomUtil.nodeRemoved(node);
            // When the UI cannot refresh, removal falls back to the base class.
            if (canRefreshUi()){
                refreshUiForServerData();
            } else {
                super.nodeRemoved(node);
            }
        }
    }

    /*
        Handle of the nodes have been updated:
        1. Update room status information if room has updated
        2. Get list of the user nodes to update, refresh the data and UI.
    */
    @Override
    public void nodesUpdated(List<DirectoryNode> nodes) {
        if (searchAction.isSearchMode()){
            super.nodesUpdated(nodes);
        } else {
            for (DirectoryNode node : nodes){
                if (node.isPatient()){
                    roomUtil.nodesUpdated(Collections.singletonList(node));
                }

                // A matching room update replaces the stored room with a copy and may change the
                // unit shown in the subtitle.
                if (node.isRoom() && node.getObjId().equals(room.getObjId())){
                    updateRoomInfo(node);
                    // Room status has been updated, update action bar subtitle
                    if (canRefreshUi()){
                        refreshActionBar();
                    }
                }

                if (canRefreshUi()){
                    refreshUiForServerData();
                }
            }

            List<DirectoryNode> usersToUpdate = getNodesToUpdate(nodes);
            if (usersToUpdate.size() > 0){
                roomUtil.nodesUpdated(usersToUpdate);
                if (groupMessageAction.isGroupMessageMode()){
                    groupMessageAction.updateUsersFromRoleSelection(usersToUpdate);
                    groupMessageAction.updateUsersFromRoomSelection(usersToUpdate);
                }
                if (canRefreshUi()){
                    refreshUiForServerData();
                }
            }

        }
    }

    private void updateRoomInfo(DirectoryNode node){
        room = new DirectoryNode(node);
        if (room.getParent() != null){
            unitId = room.getParent().getObjId();
            unitName = room.getParent().getDisplayName();
        }
    }

    /*
        Get the set of user nodes to update by comparing the local cached users in room to the
        updated users received from notification server
     */
    @Override
    protected List<DirectoryNode> getNodesToUpdate(List<DirectoryNode> nodes) {
        // Empty input is returned as the same list.
        if (nodes.isEmpty()){
            return nodes;
        }
        List<DirectoryNode> nodesToUpdate = super.getNodesToUpdate(nodes);

        DirectoryNode patient = roomUtil.getPatient();
        // Besides the base selection, any updated node that is in the shown patient's cached care
        // team is added.
        if (patient != null){
            List<DirectoryNode> patientCareTeam = getDir().getCachedChildren(patient.getObjId(), patient.getChildNodeTypes());
            if (patientCareTeam != null) {
                for (DirectoryNode node : nodes){
                    for (DirectoryNode patientCareTeamMember : patientCareTeam){
                        if (patientCareTeamMember.getObjId().equals(node.getObjId())){
                            nodesToUpdate.add(node);
                        }
                    }
                }
            }
        }
        return nodesToUpdate;
    }

    private List<DirectoryNode> getGroupMessageRoomTeam() {
        return removeSelf(roomUtil.getRoomTeam());
    }

    private List<DirectoryNode> getGroupMessageCareTeam() {
        return removeSelf(roomUtil.getCareTeam());
    }

    @Override
    public boolean isSingleUserSelected(int groupIndex, String groupName) {
        Set<String> selectedUsers = groupMessageAction.getSelectedUsers();
        if (selectedUsers.size() == 0) {
            return false;
        }
        List<DirectoryNode> directoryNodes = null;
        if (groupName.equals(getString(R.string.care_team_list_header))) {
            directoryNodes = getGroupMessageCareTeam();
        } else {
            directoryNodes = getGroupMessageRoomTeam();
        }
        for(DirectoryNode directoryNode: directoryNodes){
            if(selectedUsers.contains(directoryNode.getObjId().getId())){
                return true;
            }
        }
        return false;
    }

    /**
     * A new dialog is built on each tap. The patient id is read from the button tag at confirm
     * time. A null tag only logs a warning and sends no request.
     */
    private void showConfirmationDialog(boolean forAssigning){

        if (forAssigning){
            confirmationDialog = new SytetixDialog(getActivity(), new SytetixDialog.DialogInterface() {
                @Override
                public void onLeftButtonClicked() {
                    confirmationDialog.dismiss();
                }

                @Override
                public void onRightButtonClicked() {
                    DirectoryObjectId objectId = (DirectoryObjectId)assignButton.getTag();
                    if (objectId != null){
                        // The loading overlay stays up until the next server refresh calls
                        // displayLoadingLayout(false).
                        displayLoadingLayout(true);
                        getSytetixApp().getServiceProxy().addPatientAssignment(objectId);
                    } else {
                        log.warning("No patient was associated with the assign button");
                    }
                    confirmationDialog.dismiss();
                }
            }, true, getResources().getDimension(R.dimen.popup_vertical_padding));
            confirmationDialog.setTitle(getString(R.string.patient_self_assign_conf_title));
            confirmationDialog.setContent(getString(R.string.patient_self_assign_conf_content));
            confirmationDialog.setLeftAction(getString(R.string.advance_message_options_cancel));
            confirmationDialog.setRightAction(getString(R.string.Ok));
        } else {
            confirmationDialog = new SytetixDialog(getActivity(), new SytetixDialog.DialogInterface() {
                @Override
                public void onLeftButtonClicked() {
                    confirmationDialog.dismiss();
                }
                @Override
                public void onRightButtonClicked() {
                    DirectoryObjectId objectId = (DirectoryObjectId)unassignButton.getTag();
                    if (objectId != null){
                        displayLoadingLayout(true);
                        getSytetixApp().getServiceProxy().removePatientAssignment(objectId);
                    } else {
                        log.warning("No patient was associated with the un-assign button");
                    }
                    confirmationDialog.dismiss();
                }
            }, true, getResources().getDimension(R.dimen.popup_vertical_padding));
            confirmationDialog.setTitle(getString(R.string.patient_self_unassign_conf_title));
            confirmationDialog.setContent(getString(R.string.patient_self_unassign_conf_content));
            confirmationDialog.setLeftAction(getString(R.string.advance_message_options_cancel));
            confirmationDialog.setRightAction(getString(R.string.Ok));
        }

        confirmationDialog.show();

    }


    @Override
    public void virtualRoomUpdated(DirectoryNode node) {
        locationName = node.getDisplayName();
        if (node.getParent() != null){
            unitId = node.getParent().getObjId();
            unitName = node.getParent().getDisplayName();
        } else {
            // Without a parent the unit stays unchanged until an updated node is fetched, with
            // this fragment as listener.
            getDir().getUpdatedNode(node.getObjId(), node.getObjId().getChildNodeTypes(), this);
        }
        refreshActionBar();
        refreshListAdapter(false);
    }

    @Override
    public void patientChanged() {
        sendPatientAuditMessage();
    }

    @Override
    public void sessionReestablished() {
        sendPatientAuditMessage();
    }


    //-------------------------------------------------------
    // Including application in patient banner
    //-------------------------------------------------------


    private void showBottomSheet(){
        // With exactly one interapp link, the link opens directly. With several, a bottom sheet
        // lists them, keyed by link id. The cancel row uses id -1.
        EhrInterApp ehrLink = SytetixSharedPreferences.getInstance().getEhrInterapp();
        if (ehrLink != null && ehrLink.getInterapp().size() > 0){
            if (ehrLink.getInterapp().size() == 1){
                EhrPatientLink link = ehrLink.getInterapp().get(0);
                startInterapp(link.getLink());
            } else {
                // more than one link, we pop up a bottom sheet
                BottomSheet.Builder builder = new BottomSheet.Builder(getActivity(),R.style.BottomSheet_PatientStyleDialog);
                for (EhrPatientLink link : ehrLink.getInterapp()){
                    builder.sheet(link.getId(), link.getLabel());
                }
                builder.sheet(-1, getString(R.string.cancel));

                builder.listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for (EhrPatientLink link : ehrLink.getInterapp()){
                            // Every link whose id equals the chosen row is opened, so links that
                            // share an id open together.
                            if (link.getId() == which){
                                startInterapp(link.getLink());
                            }
                        }
                    }
                });

                bottomSheet = builder.build();
                bottomSheet.show();
            }
        }
    }

    /**
     * Opens an interapp link after filling in the patient placeholders. The in-app WebViewActivity
     * is used only when the preference allows it and the scheme is exactly "http" or "https". The
     * scheme check is case-sensitive, so "HTTP" goes to the system handler. A null or empty link
     * does nothing.
     */
    private void startInterapp(String link){
        if (!StringUtil.isNullOrEmpty(link)){
            link = replaceEHRInfo(link);
            Uri uri = Uri.parse(link);
            // Check if we are allowed to load the link in inapp browser
            boolean isAllowedLoadingInappBrowser = SytetixSharedPreferences.getInstance().getAlarmUseInappBrowser();
            if (isAllowedLoadingInappBrowser && uri.getScheme() != null && (uri.getScheme().equals(URI_SCHEMA_HTTP) || uri.getScheme().equals(URI_SCHEMA_HTTPS))){
                // Check to see if we can use inapp browser for the current link
                Intent intent = new Intent(this.getActivity(),
                        WebViewActivity.class);
                intent.putExtra("key.one.payload", link);
                AbstractSytetixActivity activity = getSytetixApp().getWebViewActivity();
                // An existing WebViewActivity is brought to the front with the new intent instead
                // of starting a second one. overrideIgnoreLoad is called first so that it loads
                // the new link.
                if (activity != null){
                    ((WebViewActivity)activity).overrideIgnoreLoad();
                    activity.bringMeToFront(intent);
                } else {
                    startActivity(intent);
                }
            } else {
                getSytetixApp().openUri(uri, false);
            }
        }
    }

    /**
     * Fills placeholders in an EHR link from the shown patient's external ids. Each {TYPE} is
     * replaced by the id whose type matches TYPE, ignoring case. For example, "open?mrn={MRN}"
     * with an external id of type "mrn" and id "123" becomes "open?mrn=123". Placeholders with no
     * matching type stay as they are. Without external ids the link is returned unchanged.
     */
    private String replaceEHRInfo(String link){
        List<ExternalId> ids = roomUtil.getPatient().getExternalIds();
        if (ids == null) {
            return link;
        }
        // The quantifier is reluctant, so "{A}{B}" gives two matches, "{A}" and "{B}", instead of
        // one match spanning both.
        Pattern curlyPattern = Pattern.compile("\\{.*?\\}");
        Matcher matcher = curlyPattern.matcher(link);
        // The matcher scans the original text, so a replaced id is never scanned again for braces.
        // String.replace swaps every copy of the same placeholder at once.
        while (matcher.find()){
            String content = matcher.group();
            // Strips the surrounding braces: "{MRN}" becomes "MRN".
            content = content.substring(1, content.length()-1);
            for (ExternalId id : ids){
                if (content.equalsIgnoreCase(id.getType())){
                    link = link.replace(matcher.group(), id.getId());
                }
            }
        }

        return link;
    }

}
