/*
 * Shows another user's profile with a call button that first checks microphone permission. A click
 * stores the profile in globalUserProfile, and makeCallWithPermissionGranted builds the call from
 * that stored profile. Trigger names map to the next activity, with voice.trigger handled here.
 * Pressing text also closes any GroupProfileActivity still on the stack.
 */
package com.sytetix.android.one.directory.profile;

import android.app.Activity;
import android.view.View;

import com.sytetix.android.lib.storage.voice.VoiceCallUser;
import com.sytetix.android.one.voice.VoiceActivity;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.chat.GroupProfileActivity;
import com.sytetix.android.ui.directory.profile.OtherUserProfileActivity;
import com.sytetix.android.ui.directory.profile.UserProfile;

public class SytetixOneOtherUserProfileActivity extends OtherUserProfileActivity {
    /**
     * Holds the profile between the click and the permission result; null means no call is waiting
     * to start.
     */
    private UserProfile globalUserProfile;

    @Override
    protected Class<? extends AbstractSytetixActivity> getNextActivity(String trigger) {
        // A null trigger throws here. Any trigger other than voice.trigger must be known to the
        // superclass, or a RuntimeException is thrown.
        if (trigger.equals("voice.trigger")) {
            return VoiceActivity.class;
        } else {
            Class<? extends AbstractSytetixActivity> nextActivityClazz = super.getNextActivity(trigger);
            if (null == nextActivityClazz) {
                throw new RuntimeException("Unsupported activity change trigger: " + trigger);
            }
            return nextActivityClazz;
        }
    }

    @Override
    protected void updateButtons() {
        super.updateButtons();
        // This runs after the base pass, so at the call limit the call button of a callable user
        // ends up disabled whatever the base set.
        if (isUserCallable() && getVoiceInfo().maxCallsReached()) {
            disableButton(callButton);
        }
    }

    @Override
    public void userProfileCallButtonClicked(View view) {
        log.fine("Initiating outgoing call");
        globalUserProfile = userProfile;
        checkMicPermissionAndMakeCall();
    }

    @Override
    public void userProfileTextButtonClicked(View view) {
        super.userProfileTextButtonClicked(view);
        // Only an activity of that class already on the stack is finished; nothing happens if
        // there is none.
        AbstractSytetixActivity activity = getSytetixApp().getAppLifecycleMonitor().getActivityFromStack(GroupProfileActivity.class);
        if (null != activity) {
            activity.finish();
        }
    }

    @Override
    public void makeCallWithPermissionGranted() {
        if (null != globalUserProfile) {
            VoiceCallUser voiceCallUser = callableInfo.createVoiceCallUser(globalUserProfile.getUser());
            // Disabling the button, setting RESULT_OK and destroying the profile happen only when
            // startOutgoingCall reports success.
            if (startOutgoingCall(voiceCallUser, false)) {
                disableButton(callButton);
                setResult(Activity.RESULT_OK);
                // The profile lets the user go while the call screen is in front; onResume
                // listens again. A call that did not start leaves the screen listening.
                globalUserProfile.destroy();
            }
            // A later permission callback without a new click then does nothing.
            globalUserProfile = null;
        }
    }
}
