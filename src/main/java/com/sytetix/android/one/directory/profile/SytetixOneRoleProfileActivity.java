/*
 * Calls the user shown on a role profile, after the microphone permission check that the call
 * button starts. isUserCallable also refuses at the call limit. makeCallWithPermissionGranted
 * picks one of four call-by modes. Mobile client types use the preferred method on the callable
 * number. Otherwise, with an extension, it builds a user holding only that extension plus the
 * session token, and dials by virtual extension or by phone. Without an extension it dials by
 * extension on the profile's user with the DID number.
 */
package com.sytetix.android.one.directory.profile;

import android.app.Activity;
import android.view.View;

import com.sytetix.android.lib.storage.voice.VoiceCallUser;
import com.sytetix.android.one.voice.VoiceActivity;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.directory.profile.RoleProfileActivity;
import com.sytetix.android.ui.util.CallInfoUtil;
import com.sytetix.protocol.vap.datamodel.LicensedCapabilities;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;

public class SytetixOneRoleProfileActivity extends RoleProfileActivity {
    @Override
    protected boolean isUserCallable() {
        // At the call limit the role counts as not callable, even when callableInfo says it is.
        return callableInfo.isCallable() && !getVoiceInfo().maxCallsReached();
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
    public void userProfileCallButtonClicked(View view) {
        checkMicPermissionAndMakeCall();
    }

    @Override
    public void makeCallWithPermissionGranted() {
        VoiceCallUser voiceCallUser;
        // Exactly two client types count as mobile. Since enums compare with ==, any other type,
        // and also null, takes the extension path.
        boolean clientIsMobile = userProfile.getUser().getClientType() == LicensedCapabilities.ClientType.SYTETIX_ME || userProfile.getUser().getClientType() == LicensedCapabilities.ClientType.SYTETIX_MESSENGER;
        if (clientIsMobile) {
            String phoneNumber = callableInfo.getCallableNumber();
            voiceCallUser = new VoiceCallUser(userProfile.getUser(), "", phoneNumber);
            voiceCallUser.setCallBy(VoiceCallUser.CallByField.CALL_BY_PREFERRED);
        } else {
            String extension = callableInfo.getExtension();
            String didNumber = callableInfo.getDidNumber();
            if (null != extension) {
                SytetixCaseInsensitiveString firstName = new SytetixCaseInsensitiveString("");
                // The extension fills two constructor slots and every other text field is empty,
                // so the call target is the extension, not the profile's user.
                User user = new User("-1", firstName, "", "", "", "", extension, "", "", "", "", "", extension, "", "");
                String token = getSytetixApp().getSessionToken();
                voiceCallUser = new VoiceCallUser(user, token, null);
                // A ROLE_EXTENSION is dialed as a virtual extension, with the role user's tag as
                // the display name. Any other number type is dialed as a phone number.
                if (callableInfo.getCallableNumberType() == CallInfoUtil.CallableInfo.CallableNumberType.ROLE_EXTENSION) {
                    voiceCallUser.setCallBy(VoiceCallUser.CallByField.CALL_BY_VIRTUAL_EXTENSION);
                    voiceCallUser.setVirtualExtension(extension);
                    voiceCallUser.setCallDisplayName(userProfile.getUser().getTag());
                } else {
                    voiceCallUser.setCallBy(VoiceCallUser.CallByField.CALL_BY_PHONE);
                }
            } else {
                voiceCallUser = new VoiceCallUser(userProfile.getUser(), "", extension, didNumber, "");
                voiceCallUser.setCallBy(VoiceCallUser.CallByField.CALL_BY_EXTENSION);
            }
        }
        log.fine("Initiating outgoing call");
        // The button is disabled and RESULT_OK set only when the call actually started.
        if (startOutgoingCall(voiceCallUser, false)) {
            disableButton(callButton);
            setResult(Activity.RESULT_OK);
        }
    }
}
