package com.sytetix.android.ui.directory.profile;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.util.CallInfoUtil;
import com.sytetix.android.ui.util.UserDisplayUtil;
import com.sytetix.protocol.vap.datamodel.Assignment;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.message.OptionResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Another user's profile, for the directory node of the payload: name, presence, extension,
 * department and the user's assignments (in the shift info drawer), with the buttons to call and
 * to write, and the favorite star, which adds the user to the favorites the server keeps or takes
 * them out. The app places the call ({@link #userProfileCallButtonClicked}).
 */
public abstract class OtherUserProfileActivity extends AbstractSytetixActivity implements View.OnClickListener,
        UserProfile.Listener, SlidingDrawer.OnDrawerOpenListener, SlidingDrawer.OnDrawerCloseListener {

    protected static Logger log = Logger.getLogger(OtherUserProfileActivity.class.getName());

    /** Opens the chat with the user. */
    public static final String CHAT_TRIGGER = "chat.trigger";

    protected UserProfile userProfile;
    /** How the user can be called. */
    protected CallInfoUtil.CallableInfo callableInfo;
    protected View callButton;
    protected View chatButton;
    protected View favoriteUserButton;
    protected TextView actionBarTitle;
    protected SlidingDrawer slidingDrawer;
    /** Whether the user is one of the favorites, as the server told last. */
    protected boolean favorite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        userProfile = new UserProfile((DirectoryNode) getExtraSerializableData(), this);
        callableInfo = createCallableInfo();
        setupActionBar(getActionBar());
        setupUi();
        // after the whole of setupUi, subclasses' included: the drawer may need what they set up
        updateDrawerContents();
        trackProfileViewedEvent();
        if (userProfile.isDirectoryUser()) {
            getProxy().requestOptions();
        }
    }

    /** Back from a call placed here, which let the profile go: it hears of the user again. */
    @Override
    protected void onResume() {
        super.onResume();
        userProfile.resume(this);
        updateButtons();
    }

    @Override
    protected void onDestroy() {
        userProfile.destroy();
        super.onDestroy();
    }

    /** How the profile's user is called. */
    protected CallInfoUtil.CallableInfo createCallableInfo() {
        return CallInfoUtil.getCallableInfoForUser(userProfile.getUser());
    }

    @Override
    protected Class<? extends AbstractSytetixActivity> getNextActivity(String trigger) {
        return CHAT_TRIGGER.equals(trigger) ? getSytetixApp().getChatActivityClass() : super.getNextActivity(trigger);
    }

    /** The action bar: back, the title and the favorite star. */
    protected void setupActionBar(ActionBar actionBar) {
        if (actionBar == null) {
            return;
        }
        View bar = getLayoutInflater().inflate(R.layout.action_bar_user_profile, null);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(bar, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        actionBarTitle = (TextView) bar.findViewById(R.id.action_bar_user_profile_title);
        actionBarTitle.setText(R.string.profile_title);
        bar.findViewById(R.id.action_bar_user_profile_back_button).setOnClickListener(this);
        favoriteUserButton = bar.findViewById(R.id.action_bar_user_profile_favorite);
        favoriteUserButton.setVisibility(userProfile.isDirectoryUser() ? View.VISIBLE : View.GONE);
        favoriteUserButton.setOnClickListener(this);
    }

    /** The user's data, the buttons and the drawer's listeners. */
    protected void setupUi() {
        if (actionBarTitle == null) {
            actionBarTitle = new TextView(this);
        }
        callButton = findViewById(R.id.user_profile_call_button);
        chatButton = findViewById(R.id.user_profile_text_button);
        callButton.setOnClickListener(this);
        chatButton.setOnClickListener(this);
        slidingDrawer = (SlidingDrawer) findViewById(R.id.shift_info_drawer);
        slidingDrawer.setOnDrawerOpenListener(this);
        slidingDrawer.setOnDrawerCloseListener(this);
        showUser();
        updateButtons();
    }

    /** The user's name, presence, role and place, extension, department and phone. */
    protected void showUser() {
        DirectoryNode user = userProfile.getUser();
        ((TextView) findViewById(R.id.user_info_name)).setText(user.backupDisplayName());
        TextView presence = (TextView) findViewById(R.id.user_info_presence_icon);
        presence.setText(UserDisplayUtil.getPresenceText(this, user.getPresence()));
        presence.setTextColor(UserDisplayUtil.getPresenceColor(this, user.getPresence()));
        ((TextView) findViewById(R.id.user_info_status_line)).setText(UserDisplayUtil.getRoleAndLocation(user, true));
        ((TextView) findViewById(R.id.user_info_extension)).setText(user.getExtension());
        ((TextView) findViewById(R.id.user_info_department)).setText(user.getUserDepartmentName());
        ((TextView) findViewById(R.id.user_info_phone)).setText(user.getPhoneNum());
    }

    /** Call while the user can be called; write to a directory user. */
    protected void updateButtons() {
        if (isUserCallable()) {
            enableButton(callButton);
        } else {
            disableButton(callButton);
        }
        if (userProfile.isDirectoryUser()) {
            enableButton(chatButton);
        } else {
            disableButton(chatButton);
        }
    }

    /** The drawer lists the user's assignments: "role - place". */
    protected void updateDrawerContents() {
        List<String> assignments = new ArrayList<String>();
        for (Assignment a : userProfile.getUser().getSafeAssignments()) {
            String role = a.getRole() != null ? a.getRole().getDisplayName() : null;
            String target = a.getTarget() != null ? a.getTarget().getDisplayName() : null;
            assignments.add(role == null ? target : target == null ? role : role + " - " + target);
        }
        ((ListView) slidingDrawer.findViewById(R.id.shift_info_assignment_list))
                .setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, assignments));
    }

    protected boolean isUserCallable() {
        return callableInfo.isCallable();
    }

    protected void enableButton(View button) {
        button.setEnabled(true);
        button.setAlpha(1f);
    }

    protected void disableButton(View button) {
        button.setEnabled(false);
        button.setAlpha(0.4f);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.user_profile_call_button) {
            userProfileCallButtonClicked(view);
        } else if (id == R.id.user_profile_text_button) {
            userProfileTextButtonClicked(view);
        } else if (id == R.id.action_bar_user_profile_back_button) {
            finish();
        } else if (id == R.id.action_bar_user_profile_favorite) {
            if (favorite) {
                getProxy().removeFavorite(userProfile.getUser().getObjId());
            } else {
                getProxy().addFavorite(userProfile.getUser().getObjId());
            }
        }
    }

    /** The favorites (614) set the star. */
    @Override
    public void handleVapMessage(int messageCode, Object obj) {
        super.handleVapMessage(messageCode, obj);
        if (messageCode == 614 && favoriteUserButton != null && ((OptionResponse) obj).getFavorites() != null) {
            favorite = false;
            for (User user : ((OptionResponse) obj).getFavorites()) {
                favorite |= user.getObjId().equals(userProfile.getUser().getObjId());
            }
            favoriteUserButton.setSelected(favorite);
            ((TextView) favoriteUserButton).setText(favorite ? R.string.profile_favorite_remove : R.string.profile_favorite);
        }
    }

    /** The call button; the app places the call. */
    public abstract void userProfileCallButtonClicked(View view);

    /** Opens the chat with the user. */
    public void userProfileTextButtonClicked(View view) {
        startNextActivity(CHAT_TRIGGER, userProfile.getUser());
    }

    /** Tells the analytics that a profile was looked at. */
    protected void trackProfileViewedEvent() {
        log.fine("Profile viewed");
    }

    @Override
    public void assignmentDataComplete() {
        showUser();
        callableInfo = createCallableInfo();
        updateButtons();
        updateDrawerContents();
    }

    @Override
    public void assignmentDataIncomplete() {
    }

    @Override
    public void userUpdated() {
        showUser();
        updateButtons();
    }

    @Override
    public void onDrawerOpened() {
    }

    @Override
    public void onDrawerClosed() {
    }
}
