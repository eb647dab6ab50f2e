/*
 * Runs the app's main tabbed screen: five tabs, directory and menu fragment stacks, and a Voice
 * tab that always shows call history. It also places calls from directory entries and from voice
 * actions sent in by other apps. For an inter-app action, handleInterApp builds a voice strategy
 * that calls back into the onVoiceStrategy* methods. Each of these stores its target in a field
 * and either calls makeCallWithPermissionGranted or records callType and asks for the microphone,
 * and the permission callbacks replay the stored request. The handlingInterAppState counter,
 * advanced by resumes and successful executions, tells onResume when to open the caller's success
 * URI or move the task back.
 */
package com.sytetix.android.one.navigation;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.lib.storage.voice.CallStorage;
import com.sytetix.android.lib.storage.voice.VoiceCallUser;
import com.sytetix.android.lib.voice.VoiceInfoManager;
import com.sytetix.android.one.app.SytetixOneApplication;
import com.sytetix.android.one.directory.SytetixOneTeamFragment;
import com.sytetix.android.one.directory.SytetixOneUserDepartmentFragment;
import com.sytetix.android.one.directory.SytetixOneUserTeamFragment;
import com.sytetix.android.one.directory.SytetixOneUserUnitFragment;
import com.sytetix.android.one.directory.favorites.SytetixOneFavoritesFragment;
import com.sytetix.android.one.menu.SytetixOneContactProfileActivity;
import com.sytetix.android.one.menu.SytetixOneMenuContactsFragment;
import com.sytetix.android.one.util.VoiceHelper;
import com.sytetix.android.one.voice.PhoneDialerActivity;
import com.sytetix.android.one.voice.VoiceActivity;
import com.sytetix.android.one.voice.history.CallHistoryFragment;
import com.sytetix.android.one.voice.history.OtherUserCallDetailActivity;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.directory.GroupMessageAction;
import com.sytetix.android.ui.directory.fragment.BuildingDirectoryFragment;
import com.sytetix.android.ui.directory.fragment.DepartmentDirectoryFragment;
import com.sytetix.android.ui.directory.fragment.GroupDrillDownSelectorFragment;
import com.sytetix.android.ui.directory.fragment.MainDirectoryFragment;
import com.sytetix.android.ui.directory.fragment.PatientDirectoryFragment;
import com.sytetix.android.ui.directory.fragment.RoleUsersFragment;
import com.sytetix.android.ui.directory.fragment.RoomDirectoryFragment;
import com.sytetix.android.ui.directory.fragment.RoomUsersFragment;
import com.sytetix.android.ui.directory.fragment.RoomUsersWithPatientsFragment;
import com.sytetix.android.ui.directory.fragment.SuperHomeDirectoryFragment;
import com.sytetix.android.ui.directory.fragment.UnitDirectoryFragment;
import com.sytetix.android.ui.interapp.actions.Action;
import com.sytetix.android.ui.interapp.actions.ActionInfo;
import com.sytetix.android.ui.interapp.actions.ActionSettings;
import com.sytetix.android.ui.interapp.actions.VoiceActionInfo;
import com.sytetix.android.ui.interapp.actions.actionhandler.VoiceActionStrategy;
import com.sytetix.android.ui.interapp.actions.actionhandler.VoiceHistoryStrategy;
import com.sytetix.android.ui.interapp.actions.actionlisteners.VoiceHistoryStrategyListener;
import com.sytetix.android.ui.interapp.actions.actionlisteners.VoiceStrategyListener;
import com.sytetix.android.ui.menu.MenuFragment;
import com.sytetix.android.ui.navigation.AbstractNavigationActivity;
import com.sytetix.android.ui.navigation.AbstractNavigationFragment;
import com.sytetix.android.ui.notification.SytetixNotification;
import com.sytetix.android.ui.search.AbstractSearchFragment;
import com.sytetix.android.ui.util.AnimationHelper;
import com.sytetix.android.ui.util.CallInfoUtil;
import com.sytetix.android.ui.util.DialogUtil;
import com.sytetix.android.ui.util.PermissionRequestManager;
import com.sytetix.protocol.util.LangUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.Assignment;
import com.sytetix.protocol.vap.datamodel.LicensedCapabilities;
import com.sytetix.protocol.vap.datamodel.User;

import java.util.logging.Logger;

public class SytetixNavigationActivity extends AbstractNavigationActivity implements ViewTreeObserver.OnGlobalLayoutListener, View.OnClickListener, VoiceStrategyListener, VoiceHistoryStrategyListener {

    /**
     * Marker values of handlingInterAppState; the counter also passes through 1 between them,
     * because onResume and handleInterApp each add one.
     */
    private static final int INTER_APP_STATE_INIT     = 0;
    private static final int INTER_APP_STATE_EXECUTED = 2;

    /**
     * The target of a pending call is kept in these fields, so that onMicrophonePermissionGranted
     * can replay the request once permission arrives.
     */
    private VoiceActionInfo  globalVoiceActionInfo;
    private String           globalPhoneNumber;
    private int              handlingInterAppState;
    /**
     * Settings of the inter-app action being handled, as supplied through
     * onActionStrategySettings; onResume reads them to finish the action and then sets them back
     * to null.
     */
    private ActionSettings   currentActionSettings;
    private DirectoryNode    globalNode;
    /**
     * Set in onResume and cleared in onPause; the delayed battery-optimization check runs only
     * while this is true.
     */
    private boolean          isForegrounded;
    /**
     * Set only when a call request has to wait for microphone permission; it selects which request
     * the permission callbacks replay.
     */
    private CallType     callType      = null;
    private static Logger log           = Logger.getLogger(SytetixNavigationActivity.class.getName());

    public void showDialer(boolean finishCurrent) {
        // Maps through getNextActivity to PhoneDialerActivity.
        startNextActivity("dialer.trigger", finishCurrent);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // A new intent that carries an action with different settings restarts the inter-app
        // counter at 0, so the counting for the previous action is not carried over to the new
        // one.
        ActionInfo actionInfo = (ActionInfo) intent.getSerializableExtra("com.sytetix.android.ui.InterAppIntentAction");
        if (null != actionInfo && !LangUtil.safeEquals(currentActionSettings, actionInfo.getSettings())) {
            handlingInterAppState = INTER_APP_STATE_INIT;
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onResume() {
        isForegrounded = true;
        updateCallsBadgeCount();
        // During a call transfer the Directory tab (index 0) is selected without animation, and
        // showTabs is called with false.
        if (getVoiceInfo().transferringCall()) {
            setCurrentTab(0);
            changeTabFragment(0, true);
            showTabs(false);
        }

        if (SytetixOneApplication.getInstance().shouldTriggerLateLockScreen()) {
            SytetixOneApplication.getInstance().onDisplayLockScreen();
        }
        setupActionBar(false);
        // Each resume while an action is pending, and each successful strategy execution, adds one
        // to the counter. For example, it starts at 0, a resume with pending action info makes it
        // 1, and a successful executeAction makes it 2. The next resume then reaches this branch:
        // it opens the success URI, or in MODAL mode sends the task back, and then resets the
        // counter to 0.
        if (handlingInterAppState >= INTER_APP_STATE_EXECUTED) {
            if (currentActionSettings != null) {
                if (currentActionSettings.hasSuccessUri()) {
                    openUri(Uri.parse(currentActionSettings.getXSuccess()));
                } else if (currentActionSettings.getMode().equals(ActionSettings.RunMode.MODAL)) {
                    moveTaskToBack(true);
                }
                currentActionSettings = null;
            }
            handlingInterAppState = INTER_APP_STATE_INIT;
        } else if (!willDisplayPinLock() && (null != getInterAppActionInfo() || handlingInterAppState > 0)) {
            handlingInterAppState += 1;
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The foreground flag is cleared here, so a battery check already posted by
        // scheduleCheckForBatteryOptimization does nothing if it fires after the pause.
        super.onPause();
        isForegrounded = false;
        PermissionRequestManager.dismissBatteryOptimizationPriming();
    }

    @Override
    public void setupBottomBar(boolean animate) {
        super.setupBottomBar(animate);
        final boolean isGroupMsgShowing = GroupMessageAction.getInstance().isGroupMessageMode();
        // The Voice tab is hidden while group-message mode is on; handleGroupMessageMode applies
        // the same rule when the mode changes.
        findViewById(R.id.tab_voice).setVisibility(isGroupMsgShowing ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void handleIntentExtra(String intentExtra) {
        // Removing the extra from the stored intent stops the call list from being opened again
        // when the same intent's extra is handled later.
        if (intentExtra.equals("CALL_LIST_TRIGGER")) {
            showCallHistoryTab();
            getIntent().removeExtra("com.sytetix.android.ui.SytetixIntentExtra");
        } else {
            super.handleIntentExtra(intentExtra);
        }
    }

    @Override
    protected void addInitialTabs() {
        // The order of the tabs fixes their indexes: Directory 0, Voice 1, Alarms 2, Chats 3, Menu
        // 4. Index 1 is special-cased throughout this class as the Voice tab.
        addTab(R.id.tab_directory, "Directory", R.drawable.selector_directory_icon, null, true, false, 0);
        addTab(R.id.tab_voice, "Voice", R.drawable.selector_voice_icon, null, false, true, 0);
        addTab(R.id.tab_alarm, "Alarms", R.drawable.selector_alarm_icon, null, false, true, 0);
        addTab(R.id.tab_text, "Chats", R.drawable.selector_text_icon, null, false, true, 0);
        addTab(R.id.tab_menu, "Menu", R.drawable.selector_menu_icon, null, true, true, 0);
    }

    @Override
    protected Class<? extends AbstractSytetixActivity> getNextActivity(String trigger) {
        log.info("getting next activity, with trigger: " + trigger);
        if (trigger.equals("contact.click.trigger")) {
            return SytetixOneContactProfileActivity.class;
        } else if (trigger.equals("dialer.trigger")) {
            return PhoneDialerActivity.class;
        } else if (trigger.equals("voice.trigger")) {
            return VoiceActivity.class;
        } else if (trigger.equals("CALL_HISTORY_ROW_CLICKED_TRIGGER")) {
            return OtherUserCallDetailActivity.class;
        }
        Class<? extends AbstractSytetixActivity> nextActivityClazz = super.getNextActivity(trigger);
        if (null == nextActivityClazz) {
            throw new RuntimeException("Unsupported activity change trigger: " + trigger);
        }
        return nextActivityClazz;
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public void onGlobalLayout() {
        View parent = findViewById(R.id.navigation_layout);
        int parentHeight = parent.getHeight();
        int parentWidth = parent.getWidth();

        // Shows tabs only when the layout is more than three times wider than it is tall. For
        // example, 1080x300 gives 3.6, so showTabs(true) is called, while 1080x1920 gives about
        // 0.56, so showTabs(false) is called. The division is done in double, so a height of 0
        // gives infinity (or NaN when the width is also 0) and no exception. Tab visibility is
        // left alone in group-message mode.
        if (1.0 * parentWidth / parentHeight > 3) {
            if (!groupMessageAction.isGroupMessageMode()) {
                showTabs(true);
            }
        } else {
            if (!groupMessageAction.isGroupMessageMode()) {
                showTabs(false);
            }
        }
    }

    @Override
    protected void handleInterApp(ActionInfo actionInfo) {
        // A forced action that arrives while an error dialog is still up dismisses that dialog
        // first.
        if (currentActionSettings != null && currentActionSettings.isForceAction() && isErrorDialogVisible()) {
            dismissErrorDialog();
        }
        if (actionInfo.getAction() == Action.VOICE) {
            // The strategy takes the logged-in user's username and domain and calls back into the
            // onVoiceStrategy* methods. A failed execution resets the counter, and a successful
            // one adds one toward EXECUTED.
            actionStrategy = new VoiceActionStrategy(this, getSytetixApp().getLoggedInUser().getUsername(), getSytetixApp().getLoggedInUser().getDomain());
            if (!actionStrategy.executeAction(actionInfo)) {
                handlingInterAppState = INTER_APP_STATE_INIT;
            } else {
                handlingInterAppState += 1;
            }
        } else if (actionInfo.getAction() == Action.VOICE_HISTORY) {
            actionStrategy = new VoiceHistoryStrategy(this);
            if (!actionStrategy.executeAction(actionInfo)) {
                handlingInterAppState = INTER_APP_STATE_INIT;
            } else {
                handlingInterAppState += 1;
            }
        } else {
            super.handleInterApp(actionInfo);
        }
    }

    protected void showCallHistoryTab() {
        // Index 1 is the Voice tab, whose fragment is always the call history (see
        // changeTabFragment). Clearing the inter-app info stops the same request from being
        // handled twice.
        setCurrentTab(1);
        changeTabFragment(1);
        clearInterAppActionInfo();
    }

    @Override
    public boolean onVoiceStrategyActionUser(DirectoryNode user) {
        globalNode = user;
        if (PermissionRequestManager.hasMicrophonePermission(this)) {
            return makeCallWithPermissionGranted(CallType.ACTION_USER);
        } else {
            callType = CallType.ACTION_USER;
            PermissionRequestManager.askMicrophonePermission(this);
        }
        return false;
    }

    @Override
    public boolean onVoiceStrategyActionCallNumber(String phoneNumber) {
        globalPhoneNumber = phoneNumber;
        if (PermissionRequestManager.hasMicrophonePermission(this)) {
            return makeCallWithPermissionGranted(CallType.CALL_NUMBER);
        } else {
            callType = CallType.CALL_NUMBER;
            PermissionRequestManager.askMicrophonePermission(this);
        }
        return false;
    }

    @Override
    public boolean onVoiceStrategyActionAnswerCall(VoiceActionInfo voiceActionInfo) {
        globalVoiceActionInfo = voiceActionInfo;
        if (PermissionRequestManager.hasMicrophonePermission(this)) {
            return makeCallWithPermissionGranted(CallType.ANSWER_CALL);
        } else {
            callType = CallType.ANSWER_CALL;
            PermissionRequestManager.askMicrophonePermission(this);
        }
        return false;
    }

    @Override
    public boolean onVoiceStrategyActionDialer() {
        // While an incoming call is on screen the dialer is not opened, but the action is still
        // cleared and reported as handled.
        if (!getVoiceInfo().displayingIncomingCall()) {
            showDialer(false);
        }
        clearInterAppActionInfo();
        return true;
    }

    @Override
    public void onVoiceHistoryStrategyAction() {
        if (currentActionSettings != null && currentActionSettings.getMode().equals(ActionSettings.RunMode.MODAL)) {
            // In MODAL mode the Voice tab is selected and call history opens as its own activity
            // over this one, which returns to the caller when the history closes.
            changeTabFragment(1, true);
            setCurrentTab(1);
            startActivity(SytetixOneCallHistoryActivity.class, false);
        } else {
            showCallHistoryTab();
            // Setting EXECUTED directly means the next onResume finishes the action without
            // another increment.
            handlingInterAppState = INTER_APP_STATE_EXECUTED;
        }
        clearInterAppActionInfo();
    }

    @Override
    public void onActionStrategySettings(ActionSettings actionSettings) {
        // These settings are the ones onResume and getCurrentActionSettings later read.
        this.currentActionSettings = actionSettings;
    }

    @Override
    public void changeCurrentTab(int newTabIndex) {
        // Selecting the Voice tab only records its name here; changeTabFragment sets up its
        // content.
        if (newTabIndex != 1) {
            super.changeCurrentTab(newTabIndex);
        } else {
            mCurrentTab = "Voice";
        }
    }

    @Override
    protected void changeTabFragment(int tabIndex, boolean dontUseAnimation) {
        // For the Voice tab the fragment stack is built so that call history is what shows. An
        // empty stack gets a new CallHistoryFragment pushed onto it. Otherwise, unless the current
        // fragment already is call history, turboBack is called on the Voice stack with a new
        // CallHistoryFragment and the requested animation choice.
        if (tabIndex != 1) {
            super.changeTabFragment(tabIndex, dontUseAnimation);
        } else {
            mCurrentTab = "Voice";
            if (isStackEmpty("Voice")) {
                pushFragment("Voice", new CallHistoryFragment(), true);
            } else {
                if (!(mCurrentFragment instanceof CallHistoryFragment)) {
                    turboBack("Voice", 1, new CallHistoryFragment(), dontUseAnimation);
                }
            }
            mPreviousTabIndex = tabIndex;
        }
    }

    @Override
    protected void addTab(int tabId, String title, int iconId, Bundle payload, boolean defaultTab, boolean selectable, int badgeCount) {
        super.addTab(tabId, title, iconId, payload, defaultTab, selectable, badgeCount);
        // The missed-call badge is filled once the base class has added the Voice tab, so the
        // lookup runs after the tab has been created.
        if (defaultTab == false && selectable && tabId == R.id.tab_voice) {
            updateCallsBadgeCount();
        }
    }

    private void updateCallsBadgeCount() {
        // The badge view is looked up inside the Voice tab; if it is absent, nothing is set. The
        // count comes from the voice info's missed-call total.
        TextView tvBadge = (TextView) findViewById(R.id.tab_voice).findViewById(R.id.tv_total_unread_count);
        if (tvBadge != null) {
            setBadgeString(tvBadge, getVoiceInfo().getNumMissedCalls());
        }
    }

    @Override
    public void handleGroupMessageMode(boolean enabled) {
        super.handleGroupMessageMode(enabled);
        findViewById(R.id.tab_voice).setVisibility(enabled ? View.GONE : View.VISIBLE);
    }


    @Override
    public void onMissedCall() {
        updateCallsBadgeCount();
        SytetixNotification.notifyForMissedCalls();
    }

    @Override
    public void onMissedCallsReset() {
        updateCallsBadgeCount();
    }

    @Override
    public void onCallFinished(String callId) {
        super.onCallFinished(callId);
        // Tabs are shown again only once the last ongoing call has ended.
        if (VoiceInfoManager.getInstance().getNumOngoingCalls() == 0) {
            showTabs(true);
        }
    }

    @Override
    protected boolean handleNotification(int trigger) {
        // missed-call notification
        if (trigger == SytetixNotification.NOTIFICATION_TYPE_MISSED_CALL) {
            showCallHistoryTab();
            // After opening call history, the active events screen is also shown when that screen
            // is enabled and at least one active event is still unanswered.
            if (getSytetixApp().useActiveEventScreen() && SytetixNotification.getUnrespondedActiveEventsCount() > 0) {
                displayActiveEvents();
            }
            return true;
        }
        return super.handleNotification(trigger);
    }

    @Override
    public boolean callUser(DirectoryNode user) {
        // Calls stop here once the maximum number of calls is reached; a null or uncallable user
        // also returns false.
        if (VoiceInfoManager.getInstance().maxCallsReached()) {
            toastShort(getString(R.string.voice_call_max_ongoing));
            return false;
        }
        if (null != user) {
            final CallInfoUtil.CallableInfo callableInfo = CallInfoUtil.getCallableInfoForUser(user);
            if (callableInfo.isCallable()) {
                VoiceCallUser callUser = callableInfo.createVoiceCallUser(user);
                log.info("Called by user");
                boolean success = startOutgoingCall(callUser, false);
                if (success) {
                    ((AbstractSearchFragment) mCurrentFragment).getSearchAction().setSearchModeOff();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only on API levels 21 and 22, and only when the activity is finishing rather than being
        // recreated, is the root-finishing broadcast sent.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (isFinishing()) {
                log.info("Sytetix One navigation activity destroyed on Lollipop device. Sending broadcast.");
                sendBroadcast(new Intent("com.sytetix.android.one.navigation.ON_ROOT_FINISHING"));
            }
        }
    }

    @Override
    public boolean callRole(DirectoryNode user) {
        if (VoiceInfoManager.getInstance().maxCallsReached()) {
            toastShort(getString(R.string.voice_call_max_ongoing));
            return false;
        }
        // The role assignment is looked up using the node's tag as the role name together with its
        // location. When there is none, the node is called as an ordinary user through callUser.
        final Assignment curAssignment = user.getAssignmentByRoleAndLocationNames(user.getTag(), user.getUserLocation());
        if (null != curAssignment) {
            VoiceCallUser callUser;
            final CallInfoUtil.CallableInfo callableInfo = CallInfoUtil.getCallableInfoForAssignment(user, curAssignment);
            if (!callableInfo.isCallable()) {
                return false;
            }
            log.info("Called by role");
            ((AbstractSearchFragment) mCurrentFragment).getSearchAction().setSearchModeOff();

            // The call target depends on the assignee's client type. The two named client types
            // are called on their preferred callable number. Other client types are called on the
            // role's virtual extension when one exists. If not, they are called by extension with
            // the DID number. All three branches return true whatever startOutgoingCall reports.
            if (user.getClientType() == LicensedCapabilities.ClientType.SYTETIX_ME || user.getClientType() == LicensedCapabilities.ClientType.SYTETIX_MESSENGER) {
                String callableNumber = callableInfo.getCallableNumber();
                callUser = new VoiceCallUser(user, "", callableNumber);
                callUser.setCallBy(VoiceCallUser.CallByField.CALL_BY_PREFERRED);
                startOutgoingCall(callUser, false);
            } else {
                String virtualExtension = callableInfo.getExtension();
                if (null != virtualExtension) {
                    // A virtual-extension call uses a placeholder User with id "-1", named by the
                    // extension itself, and it shows the role tag as the display name.
                    callUser = new VoiceCallUser(new User("-1", virtualExtension, virtualExtension), getSytetixApp().getSessionToken(), null);
                    callUser.setCallBy(VoiceCallUser.CallByField.CALL_BY_VIRTUAL_EXTENSION);
                    callUser.setVirtualExtension(virtualExtension);
                    callUser.setCallDisplayName(user.getTag());
                    startOutgoingCall(callUser, false);
                } else {
                    String did = callableInfo.getDidNumber();
                    callUser = new VoiceCallUser(user, "", virtualExtension, did, "");
                    callUser.setCallBy(VoiceCallUser.CallByField.CALL_BY_EXTENSION);
                    startOutgoingCall(callUser, false);
                }
            }
            return true;
        }
        return callUser(user);
    }


    @Override
    public void pushDirectoryFragment(int directoryType, Bundle payload, AnimationHelper.AnimationDirection animation) {
        AbstractNavigationFragment frag;
        switch (directoryType) {
            case DIRECTORY_DEPARTMENT_USERS:
                frag = new SytetixOneUserDepartmentFragment();
                break;

            case DIRECTORY_UNITS:
                frag = new UnitDirectoryFragment();
                break;

            case DIRECTORY_DEPARTMENTS:
                frag = new DepartmentDirectoryFragment();
                break;

            case DIRECTORY_MAIN:
                frag = new MainDirectoryFragment();
                break;

            case DIRECTORY_TEAMS:
                frag = new SytetixOneTeamFragment();
                break;

            case DIRECTORY_TEAM_USERS:
                frag = new SytetixOneUserTeamFragment();
                break;

            case DIRECTORY_BUILDINGS:
                frag = new BuildingDirectoryFragment();
                break;
            // The literal id 9 pushes the favorites fragment, the same one MENU_FAVORITES opens
            // from the menu.
            case 9:
                frag = new SytetixOneFavoritesFragment();
                break;
            case DIRECTORY_HOME:
                // The directory root fragments (DIRECTORY_HOME to DIRECTORY_HOME_UNIT) refresh
                // call history first if a shift edit has started.
                if (getSytetixApp().isEditShiftStarted()) {
                    refreshCallHistory();
                }
                setMainFragment();
                frag = new SuperHomeDirectoryFragment();
                break;
            case DIRECTORY_HOME_DEPARTMENT:
                if (getSytetixApp().isEditShiftStarted()) {
                    refreshCallHistory();
                }
                setMainFragment();
                frag = new SytetixOneUserDepartmentFragment();
                break;
            case DIRECTORY_HOME_UNIT:
                if (getSytetixApp().isEditShiftStarted()) {
                    refreshCallHistory();
                }
                setMainFragment();
                frag = new SytetixOneUserUnitFragment();
                break;
            case DIRECTORY_ROLE_USERS:
                frag = new RoleUsersFragment();
                break;
            case DIRECTORY_GROUP_DRILL_DOWN:
                frag = new GroupDrillDownSelectorFragment();
                // The drill-down selector is wired to cancel the current search only when it is
                // opened from a search fragment.
                if (mCurrentFragment instanceof AbstractSearchFragment) {
                    ((GroupDrillDownSelectorFragment) frag).setCancelSearchListener((AbstractSearchFragment) mCurrentFragment);
                }
                break;
            case DIRECTORY_ROOM_USERS:
                frag = new RoomUsersFragment();
                break;
            case DIRECTORY_ROOM_USERS_WITH_PATIENTS:
                frag = new RoomUsersWithPatientsFragment();
                break;
            default: {
                // DIRECTORY_ROOMS and DIRECTORY_PATIENTS have their own cases. Any other unknown
                // id falls back to the user unit fragment. Every path sets the payload before
                // pushing onto the Directory stack.
                switch (directoryType) {
                    case DIRECTORY_ROOMS:
                        frag = new RoomDirectoryFragment();
                        frag.setPayload(payload);
                        pushFragment("Directory", frag, animation, true);
                        return;
                    case DIRECTORY_PATIENTS:
                        frag = new PatientDirectoryFragment();
                        frag.setPayload(payload);
                        pushFragment("Directory", frag, animation, true);
                        return;
                    default:
                        frag = new SytetixOneUserUnitFragment();
                        frag.setPayload(payload);
                        pushFragment("Directory", frag, animation, true);
                        return;
                }
            }
        }
        frag.setPayload(payload);
        pushFragment("Directory", frag, animation, true);
    }

    private void refreshCallHistory() {
        // Clears the stored calls and the missed-call count before asking the proxy for call
        // history (arguments 30 and true). The edit-shift flag is cleared afterwards, so the
        // refresh runs once per shift edit.
        CallStorage.getInstance().clearAllCalls();
        CallStorage.getInstance().reset();
        getVoiceInfo().resetMissedCalls();
        AbstractSytetixApplication.getProxy().voiceRequestCallHistory(30, true);
        getSytetixApp().setEditShiftStarted(false);
    }

    @Override
    public void pushMenuFragment(int menuItemId, AnimationHelper.AnimationDirection animation) {
        AbstractNavigationFragment frag;
        switch (menuItemId) {
            // MENU_FAVORITES opens Favorites; any other id opens Contacts.
            case MenuFragment.MENU_FAVORITES:
                frag = new SytetixOneFavoritesFragment();
                break;
            default:
                frag = new SytetixOneMenuContactsFragment();
        }
        pushFragment("Menu", frag, animation, true);
    }

    @Override
    public ActionSettings getCurrentActionSettings() {
        return currentActionSettings;
    }

    @Override
    public boolean makeCallWithPermissionGranted(Enum receivedCallType) {
        // The cast requires receivedCallType to be a CallType; this method is reached from the
        // onVoiceStrategy* methods after the permission check.
        switch ((CallType) receivedCallType) {
            case ANSWER_CALL:
                // The display name is the action's name, or the caller number when the name is
                // null.
                String displayName = ((globalVoiceActionInfo.getName() != null) ? globalVoiceActionInfo.getName() : globalVoiceActionInfo.getNumber());
                boolean success = true;
                // A call is answered only with a non-empty uuid and number. A missing field shows
                // a dialog, resets the counter and removes the success URI, so onResume will not
                // report success to the caller, and the method returns false.
                if (StringUtil.isNullOrEmpty(globalVoiceActionInfo.getUuid())) {
                    DialogUtil.showEmptyFieldNotAllowedDialog(this, "uuid");
                    handlingInterAppState = INTER_APP_STATE_INIT;
                    currentActionSettings.setXSuccess(null);
                    success = false;
                } else if (StringUtil.isNullOrEmpty(globalVoiceActionInfo.getNumber())) {
                    DialogUtil.showEmptyFieldNotAllowedDialog(this, "callerIdNumber");
                    handlingInterAppState = INTER_APP_STATE_INIT;
                    currentActionSettings.setXSuccess(null);
                    success = false;
                } else {
                    startOutgoingCall(new VoiceCallUser(displayName, globalVoiceActionInfo.getNumber(), getSytetixApp().getSessionToken(), globalVoiceActionInfo.getUuid()), false);
                }
                clearInterAppActionInfo();
                return success;
            case CALL_NUMBER:
                VoiceCallUser user = VoiceHelper.createVoiceCallUser(this, globalPhoneNumber);
                user.setCallBy(VoiceCallUser.CallByField.CALL_BY_PHONE);
                startOutgoingCall(user, false);
                clearInterAppActionInfo();
                return true;
            case ACTION_USER:
                // An unreachable user gets a dialog instead of a call, yet the request still
                // returns true.
                final CallInfoUtil.CallableInfo callableInfo = CallInfoUtil.getCallableInfoForUser(globalNode);
                if (callableInfo.isCallable()) {
                    startOutgoingCall(callableInfo.createVoiceCallUser(globalNode), false);
                } else {
                    DialogUtil.showUserUnreachableDialog(this, globalNode);
                }
                clearInterAppActionInfo();
                return true;
        }
        return true;
    }

    @Override
    public void onMicrophonePermissionGranted() {
        // Replays the stored request through its strategy method, which checks permission again
        // and then goes on to makeCallWithPermissionGranted.
        switch (callType) {
            case ANSWER_CALL:
                onVoiceStrategyActionAnswerCall(globalVoiceActionInfo);
                break;
            case CALL_NUMBER:
                onVoiceStrategyActionCallNumber(globalPhoneNumber);
                break;
            case ACTION_USER:
                onVoiceStrategyActionUser(globalNode);
                break;
        }
    }

    @Override
    public void onMicrophonePermissionDenied() {
        // After the warning, the pending inter-app info is cleared for each of the three call
        // types.
        DialogUtil.showMicrophonePermissionWarning(this);
        switch (callType) {
            case ANSWER_CALL:
                clearInterAppActionInfo();
                break;
            case CALL_NUMBER:
                clearInterAppActionInfo();
                break;
            case ACTION_USER:
                clearInterAppActionInfo();
                break;
        }
    }

    private enum CallType {ANSWER_CALL, CALL_NUMBER, ACTION_USER}

    private void scheduleCheckForBatteryOptimization() {
        // Posts the check to the main looper with a 50 ms delay. It runs only if the activity is
        // neither finishing nor paused by then.
        final Handler handler = new Handler(getMainLooper());
        handler.postDelayed(() -> {
            if (!isFinishing() && isForegrounded) {
                PermissionRequestManager.checkForBatteryOptimization(SytetixNavigationActivity.this);
            }
        }, 50);
    }

    @Override
    public void sessionReestablished() {
        super.sessionReestablished();
        // After a session is re-established, the battery check is skipped while the PIN lock is
        // showing.
        if (!isShowingPinLock) {
            scheduleCheckForBatteryOptimization();
        }
    }

}
