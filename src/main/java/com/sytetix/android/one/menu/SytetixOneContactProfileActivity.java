/*
 * Profile of a phone contact whose call button goes through the microphone permission check. Once
 * permission is granted, it builds the call target from the contact's number via VoiceHelper, sets
 * the display name and call-by-phone, then starts the call. The button is disabled only on
 * success, and onResume enables it again so the user can call after coming back. Other clicks and
 * non-voice triggers are passed to the superclass.
 */
package com.sytetix.android.one.menu;

import android.view.View;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.voice.VoiceCallUser;
import com.sytetix.android.one.util.VoiceHelper;
import com.sytetix.android.one.voice.VoiceActivity;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.menu.contact.ContactProfileActivity;

public class SytetixOneContactProfileActivity extends ContactProfileActivity {
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(id == R.id.call_contact){
            checkMicPermissionAndMakeCall();
        } else {
            super.onClick(view);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enabled on every resume, undoing the disable set after a successful call.
        enableButton(callButton);
    }

    @Override
    protected Class<? extends AbstractSytetixActivity> getNextActivity(String trigger) {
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
    public void makeCallWithPermissionGranted() {
        VoiceCallUser voiceUser = VoiceHelper.createVoiceCallUser(this, contact.getPhoneNum());
        voiceUser.setDisplayName(contact.getDisplayName());
        voiceUser.setCallBy(VoiceCallUser.CallByField.CALL_BY_PHONE);
        // If the call does not start, the button stays enabled so the user can try again.
        if (startOutgoingCall(voiceUser, false)) {
            disableButton(callButton);
        }
    }
}
