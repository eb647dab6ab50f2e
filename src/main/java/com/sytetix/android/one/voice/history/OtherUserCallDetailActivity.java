/*
 * Shows the call history of one other party of calls on top of the other-user profile screen.
 * onCreate turns the party info extra into a directory node for the parent profile code, then
 * setupUi groups that party's calls by calendar day into header and row lists for a CallLogAdapter
 * shown in a drawer locked open. While started, the activity listens to CallStorage: updates
 * rebuild the day lists, and removal of this party closes the screen. For displayable phone
 * numbers not in the system contacts, the action bar gets an add or edit contact button that opens
 * the contact editor for a result. Contact actions may finish a call history activity on the
 * stack, after which the back button returns to navigation instead.
 */
package com.sytetix.android.one.voice.history;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.lib.storage.preference.PreferenceStorage;
import com.sytetix.android.lib.storage.voice.BPartyInfo;
import com.sytetix.android.lib.storage.voice.CallInfo;
import com.sytetix.android.lib.storage.voice.CallStorage;
import com.sytetix.android.lib.storage.voice.CallStorageListener;
import com.sytetix.android.one.directory.profile.SytetixOneOtherUserProfileActivity;
import com.sytetix.android.one.navigation.SytetixNavigationActivity;
import com.sytetix.android.one.navigation.SytetixOneCallHistoryActivity;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.interapp.actions.ActionSettings;
import com.sytetix.android.ui.menu.contact.EditContactProfileActivity;
import com.sytetix.android.ui.util.SytetixTextFormatUtil;
import com.sytetix.protocol.vap.datamodel.Contact;
import com.sytetix.protocol.vap.datamodel.RoleLocation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Activity showing the call details for the other party of a call.
 */
public class OtherUserCallDetailActivity extends SytetixOneOtherUserProfileActivity implements CallStorageListener {
    /**
     * Request code for the contact editor started from onClick; onActivityResult acts only on
     * results carrying this code.
     */
    public static final int EDIT_CONTACT_REQ_CODE = 1;

    /**
     * The key for navigation trigger.
     */
    public static final String NAVIGATION_TRIGGER = "navigation.trigger";
    /**
     * Keys of the map built by getDaysList: 0 holds the day header entries, 1 holds headers and
     * calls interleaved in display order.
     */
    private static final int HEADERS_INDEX = 0;
    private static final int CONTENTS_INDEX = 1;
    /**
     * Created in setupUi; callStorageUpdated and updateDrawerContents refresh this instance in
     * place rather than creating a new adapter.
     */
    private CallLogAdapter callLogAdapter;
    private BPartyInfo bParty;
    /**
     * Set only for phone-number parties in setupUiForNonUserCalls and read by updateButtons, so
     * setupUi must run that method before updateButtons.
     */
    private boolean externalPhoneNumber;
    /**
     * Our own saved contact for the party's number, or null if none exists; it picks the add or
     * edit label and is the object handed to the editor.
     */
    private Contact contactToEdit;
    /**
     * Becomes true once a call history activity was finished from here; from then on the back
     * button goes to the navigation activity instead of the default back handling.
     */
    private boolean closedModalCallHistoryActivity = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The extra must hold a BPartyInfo; it is kept in bParty because the extra itself is
        // replaced below.
        bParty = (BPartyInfo) getExtraSerializableData();
        DirectoryNode directoryNode = null;
        switch (bParty.getType()) {
        case BPARTY_ROLE:
            RoleLocation role = bParty.getRoleData();
            // A role is shown as an offline, unconnected node named "role - location", with its
            // extension also used as the phone number.
            directoryNode = new DirectoryNode(role.getRole() + " - " + role.getLocation());
            directoryNode.setOfflinePresence();
            directoryNode.setConnected(false);
            directoryNode.setExtension(role.getExtension());
            directoryNode.setPhoneNum(role.getExtension());
            directoryNode.setWorkLocation(role.getLocation());
            break;
        case BPARTY_PHONE_NUMBER:
            String phoneNumber = bParty.getPhoneNumberData();
            String displayNameFromCallLog = bParty.getDisplayName();
            directoryNode = new DirectoryNode(phoneNumber);
            directoryNode.setOfflinePresence();
            directoryNode.setConnected(false);
            directoryNode.setExtension(phoneNumber);
            directoryNode.setPhoneNum(phoneNumber);
            // The call log name wins; without one the formatted number is shown.
            directoryNode.setDisplayName(displayNameFromCallLog == null ? SytetixTextFormatUtil.getFormattedPhoneNumber(phoneNumber)
                    : displayNameFromCallLog);
            break;
        case BPARTY_USER:
            directoryNode = new DirectoryNode(bParty.getUserData(), getSytetixApp().getSessionToken());
            break;
        // Any other party type leaves directoryNode null, and null is what replaces the extra.
        default:
            break;
        }
        // Replaced before super.onCreate runs, so anything reading the extra during the parent's
        // creation gets the directory node rather than the party info.
        replaceExtraSerializableData(directoryNode);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so storage callbacks arrive only while the
        // activity is started.
        CallStorage.getInstance().registerListener(this);
    }

    /**
     * Walks the calls in the map's key order and starts a new day group whenever a call's day
     * differs from the current group's day. Each header is a CallInfo copied from the first call
     * of its day and is added to both lists. Example: calls at 09:00 and 17:00 on day A, then
     * 08:00 on day B give headers [copyA, copyB] and contents [copyA, callA1, callA2, copyB,
     * callB1].
     */
    private Map<Integer, List<CallInfo>> getDaysList(TreeMap<Date, CallInfo> callsByDate) {
        Set<Date> dates = callsByDate.keySet();
        Map<Integer, List<CallInfo>> dayList = new HashMap<Integer, List<CallInfo>>();

        dayList.put(HEADERS_INDEX, new ArrayList<CallInfo>());
        dayList.put(CONTENTS_INDEX, new ArrayList<CallInfo>());

        // An empty map still yields two empty, non-null lists, so the adapter can always be built
        // and updated.
        if (callsByDate.isEmpty()) {
            return dayList;
        }

        Calendar currentDate = Calendar.getInstance();

        currentDate.setTime(callsByDate.firstEntry().getValue().getStarted());
        CallInfo header = new CallInfo(callsByDate.firstEntry().getValue());
        dayList.get(HEADERS_INDEX).add(header);
        dayList.get(CONTENTS_INDEX).add(header);
        for (Date date : dates) {
            Calendar currentCal = Calendar.getInstance();
            currentCal.setTime(date);
            // A new day needs a different year or day-of-year, so the same day-of-year in two
            // different years starts a new group. Both calendars use the default time zone.
            if (!(currentDate.get(Calendar.YEAR) == currentCal.get(Calendar.YEAR))
                    || currentDate.get(Calendar.DAY_OF_YEAR) != currentCal.get(Calendar.DAY_OF_YEAR)) {
                header = new CallInfo(callsByDate.get(date));
                dayList.get(HEADERS_INDEX).add(header);
                dayList.get(CONTENTS_INDEX).add(header);
                currentDate.setTime(date);

            }
            // Every call is appended after any header just added, including the first call, which
            // lands right after the initial header.
            dayList.get(CONTENTS_INDEX).add(callsByDate.get(date));
        }
        return dayList;
    }

    /**
     * Only phone-number and role parties change the view here; user parties keep the profile
     * layout set up by the parent.
     */
    private void setupUiForNonUserCalls() {
        ImageView userCallImageView = (ImageView) findViewById(R.id.user_info_avatar);
        switch (this.bParty.getType()) {
        case BPARTY_PHONE_NUMBER:
            this.externalPhoneNumber = true;
            // A number that cannot be displayed gets the generic avatar and keeps the extension
            // line visible.
            if (this.bParty.canDisplayNumber()) {
                userCallImageView.setImageResource(R.drawable.von_call_history_cellicon_phone_number);
                // Hide Extension
                findViewById(R.id.user_info_extension).setVisibility(View.GONE);
            } else {
                userCallImageView.setImageResource(R.drawable.vcom_dir_cellicon_generic_a);
            }
            findViewById(R.id.user_info_presence_icon).setVisibility(View.GONE);
            findViewById(R.id.user_info_department).setVisibility(View.GONE);
            findViewById(R.id.user_info_phone).setVisibility(View.GONE);

            // Adjust layout, the other info lines are hidden so center the presence and name line
            RelativeLayout.LayoutParams nameAndPresenceLayoutParams = (RelativeLayout.LayoutParams)
                    findViewById(R.id.user_profile_presence_name_line).getLayoutParams();
            // With presence, department and phone lines hidden, the name line is centred in its
            // parent.
            nameAndPresenceLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            findViewById(R.id.user_profile_presence_name_line).setLayoutParams(nameAndPresenceLayoutParams);
            break;
        case BPARTY_ROLE:
            userCallImageView.setImageResource(R.drawable.von_call_history_cellicon_roles_i_2x);
            break;
        default:
            break;
        }
    }

    @Override
    protected void setupActionBar(final ActionBar actionBar) {
        super.setupActionBar(actionBar);
        // For phone numbers, the favourite star is hidden, and its spot may be taken by an add or
        // edit contact button.
        switch (this.bParty.getType()) {
        case BPARTY_PHONE_NUMBER:
            this.favoriteUserButton.setVisibility(View.GONE);
            PreferenceStorage appStorage = AbstractSytetixApplication.getInstance().getPreferenceStorage();
            // adds "add contact" button next to favorite star if number is not from system contact and is phone number
            // to be displayed
            if (!(appStorage.getSystemContact(this.bParty.getPhoneNumberData()) != null) && this.bParty.canDisplayNumber()) {
                this.contactToEdit = appStorage.getMyContact(this.bParty.getPhoneNumberData());
                String textToUse =
                        this.contactToEdit == null ? getResources().getString(R.string.call_detail_add_contact) : getResources()
                                .getString(R.string.call_detail_edit_contact);
                TextView addContact = new TextView(this);
                addContact.setText(textToUse);
                addContact.setClickable(true);
                addContact.setId(R.id.call_details_add_contact);
                int padding = getResources().getDimensionPixelOffset(R.dimen.action_bar_button_padding);
                addContact.setPadding(padding, padding, padding, padding);
                addContact.setTextAppearance(this, R.style.ActionBarBackButtonText);
                // Clicks go to onClick, which matches the call_details_add_contact id set above.
                addContact.setOnClickListener(this);
                // The star's own layout params are reused, with right alignment and vertical
                // centring added, and the button is inserted at index 0 of the star's parent.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.favoriteUserButton.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                ((ViewGroup) this.favoriteUserButton.getParent()).addView(addContact, 0, params);
            }
            break;
        default:
            break;
        }
        ((TextView) findViewById(R.id.action_bar_user_profile_back_button)).setText(R.string.call_detail_action_bar_back_text);
        this.actionBarTitle.setText(R.string.actionbar_user_call_detail);
    }

    @Override
    protected void setupUi() {
        super.setupUi();
        this.actionBarTitle.setText(getString(R.string.actionbar_user_call_detail));
        // Hide Status Line
        findViewById(R.id.user_info_status_line).setVisibility(View.GONE);

        // open drawer
        this.slidingDrawer.open();
        this.slidingDrawer.lock();

        // Since the drawer is locked change its layout to be a relative panel placed below the selector buttons
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.user_profile_selector_buttons);
        this.slidingDrawer.setLayoutParams(layoutParams);

        setupUiForNonUserCalls();
        updateButtons();

        TextView textView = ((TextView) this.slidingDrawer.findViewById(R.id.shift_info_drawer_handle));
        textView.setText(getString(R.string.calls_detail_shift_info_tab_text));
        textView.setTextColor(getResources().getColor(R.color.white));
        textView.setBackgroundResource(R.drawable.vcom_profile_shift_tabbackgrey_a);

        // Calls for this party are grouped into headers and rows for the adapter.
        Map<Integer, List<CallInfo>> dayLists = getDaysList(CallStorage.getInstance().getCallsByBParty(this.bParty));
        this.callLogAdapter =
                new CallLogAdapter(getApplicationContext(), dayLists.get(HEADERS_INDEX),
                        dayLists.get(CONTENTS_INDEX));
        ((ListView) super.findViewById(R.id.shift_info_assignment_list)).setAdapter(this.callLogAdapter);

        findViewById(R.id.action_bar_user_profile_back_button).setVisibility(View.VISIBLE);
    }

    /**
     * Called when the edit contact activity is closed.
     * 
     * @param requestCode
     *            The integer request code originally supplied to
     *            startActivityForResult(), allowing you to identify who this
     *            result came from.
     * @param resultCode
     *            The integer result code returned by the child activity
     *            through its setResult().
     * @param data
     *            An Intent, which can return result data to the caller (various
     *            data can be attached to Intent "extras").
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result reporting a save rebuilds the action bar, so a freshly created contact
        // changes the label from add to edit.
        if (requestCode == EDIT_CONTACT_REQ_CODE && resultCode == RESULT_OK) {
            // After a save (RESULT_SAVED) the action bar is rebuilt, which rereads our own contact
            // to choose the add or edit label.
            if (data.getIntExtra("edit_contact_result", 0) == EditContactProfileActivity.RESULT_SAVED) {
                setupActionBar(getActionBar());
            }
        }
    }

    /**
     * Looks up a call history activity in the app's lifecycle stack. If one is found, it is
     * finished and removed from the stack, the flag is set, and any navigation action settings go
     * back to normal run mode.
     */
    private void closePossibleModalCallHistoryActivity() {
        AbstractSytetixActivity callHistoryActivity =
                getSytetixApp().getAppLifecycleMonitor().getActivityFromStack(SytetixOneCallHistoryActivity.class);
        if (callHistoryActivity != null) {
            callHistoryActivity.finish();
            getSytetixApp().getAppLifecycleMonitor().removeActivityFromStack(callHistoryActivity);
            this.closedModalCallHistoryActivity = true;
            ActionSettings actionSettings = getSytetixApp().getNavigationActionSettings();
            if (actionSettings != null) {
                actionSettings.setMode(ActionSettings.RunMode.NORMAL);
            }
        }
    }

    /**
     * Gets the next activity.
     * 
     * @param tag
     *            the tag
     * @return the next activity
     */
    @Override
    protected Class<? extends AbstractSytetixActivity> getNextActivity(String tag) {
        // NAVIGATION_TRIGGER maps to the navigation activity; every other tag is resolved by the
        // parent.
        if (tag.equals(NAVIGATION_TRIGGER)) {
            return SytetixNavigationActivity.class;
        } else {
            return super.getNextActivity(tag);
        }
    }

    @Override
    public void onClick(View v) {
        // After a call history activity was closed, back resets the navigation activity to normal
        // mode, starts navigation with the call list trigger and finishes, skipping the parent's
        // click handling.
        if (v.getId() == R.id.action_bar_user_profile_back_button && this.closedModalCallHistoryActivity) {
            AbstractSytetixActivity navActivity = getSytetixApp().getNavigationActivityFromStack();
            if (navActivity != null) {
                ((SytetixNavigationActivity) navActivity).getCurrentActionSettings().setMode(ActionSettings.RunMode.NORMAL);
            }
            super.startNextActivity(NAVIGATION_TRIGGER, "CALL_LIST_TRIGGER",
                    getNotificationType(), getNotificationData(), true, true);
            finish();
            return;
        }
        super.onClick(v);
        // The parent handles the click first. Then any call history activity is closed, and the
        // editor receives the existing contact or, when none exists, the raw number string.
        if (v.getId() == R.id.call_details_add_contact) {
            closePossibleModalCallHistoryActivity();
            Intent intent = new Intent(OtherUserCallDetailActivity.this, EditContactProfileActivity.class);
            intent.putExtra("com.sytetix.android.ui.SytetixIntentExtra",
                    this.contactToEdit != null ? (Serializable) this.contactToEdit : (Serializable) this.bParty.getPhoneNumberData());
            OtherUserCallDetailActivity.this.startActivityForResult(intent, EDIT_CONTACT_REQ_CODE);
        }
    }

    @Override
    public void callStorageUpdated() {
        // Skipped while finishing, since the lists would no longer be shown.
        if (!isFinishing()) {
            Map<Integer, List<CallInfo>> dayLists = getDaysList(CallStorage.getInstance().getCallsByBParty(this.bParty));
            this.callLogAdapter.setSectionHeaders(dayLists.get(HEADERS_INDEX));
            this.callLogAdapter.updateCallLog(dayLists.get(CONTENTS_INDEX));
        }
    }

    @Override
    protected void trackProfileViewedEvent() {
        // no profile-viewed event is tracked for call details
    }

    /**
     * Assignment callbacks and bPartyInfoUpdated need no action; the call list is refreshed only
     * through callStorageUpdated.
     */
    @Override
    public void assignmentDataComplete() {
    }

    @Override
    public void assignmentDataIncomplete() {
    }

    @Override
    public void bPartyInfoUpdated(BPartyInfo bPartyInfo) {
    }

    @Override
    public void bPartyInfoRemoved(BPartyInfo bPartyInfo) {
        // The screen closes with a short notice only when the removed party equals the one being
        // shown.
        if (this.bParty.equals(bPartyInfo)) {
            toastShort(getString(R.string.other_user_call_call_info_removed));
            finish();
        }
    }

    @Override
    public void onStop() {
        // The listener is removed before the parent stops, ending storage callbacks for this
        // instance.
        CallStorage.getInstance().removeListener(this);
        super.onStop();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void updateButtons() {
        // External numbers get a single full-width call button that is explicitly enabled. Other
        // parties restore the call button background and the chat button and leave the enable
        // rules to the parent.
        if (this.externalPhoneNumber) { // phone number, use call button with full-selection background. Make sure it's
                                        // enabled
            chatButton.setVisibility(View.GONE);
            callButton.setBackgroundResource(R.drawable.selector_profile_full_button);
            enableButton(callButton);
        } else {
            callButton.setBackgroundResource(R.drawable.selector_profile_call_button);
            chatButton.setVisibility(View.VISIBLE);
            super.updateButtons();
        }
    }

    /**
     * Rebuilds only the day lists through callStorageUpdated instead of repeating the whole UI
     * setup.
     */
    @Override
    protected void updateDrawerContents() {
        // only update drawer contents, no need to run whole setup again.
        this.callStorageUpdated();
    }

    /**
     * Drawer open and close callbacks do nothing; setupUi opens and locks the drawer.
     */
    @Override
    public void onDrawerOpened() {
    }

    @Override
    public void onDrawerClosed() {
    }

    /**
     * After the parent handles the text button, any call history activity on the stack is closed,
     * as with the contact button.
     */
    @Override
    public void userProfileTextButtonClicked(View v) {
        super.userProfileTextButtonClicked(v);
        closePossibleModalCallHistoryActivity();
    }

    @Override
    public void handleVapMessage(int messageType, Object messageData) {
        // The parent handles every message first; message type 13 also cancels the app's modal
        // activity, passing false.
        super.handleVapMessage(messageType, messageData);
        if (messageType == 13) {
            getSytetixApp().cancelModalActivity(false);
        }
    }
}
