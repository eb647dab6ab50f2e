package com.sytetix.android.one.util;

import android.telephony.PhoneNumberUtils;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.voice.VoiceCallUser;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.util.CallInfoUtil;
import com.sytetix.android.ui.util.SytetixTextFormatUtil;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;

public class VoiceHelper {

    /**
     * Builds a call user for a dialed number. Everything between the first and the last
     * pause separator becomes the pause actions, the rest after it the extension.
     */
    public static VoiceCallUser createVoiceCallUser(AbstractSytetixActivity activity, String number) {
        VoiceCallUser voiceCallUser;
        number = CallInfoUtil.convertExtensionToDialer(number);
        // The separator check below runs after this strip, so it relies on ',' and ';' being kept
        // while formatting characters are removed.
        number = PhoneNumberUtils.stripSeparators(number);
        String unknown = activity.getString(R.string.unknown_user);
        String startSymbol = "";
        String dtmf = "";
        String sipExtension = "";
        //The phone number may have dtmf separator symbols like "," or ";"
        int lastSeparatorIndex = 0;

        // Without a pause or wait symbol the whole number fills every number field and no pause
        // actions are set.
        if (!(number.contains(",") || number.contains(";"))) {
            SytetixCaseInsensitiveString username = new SytetixCaseInsensitiveString(unknown);
            String displayPhoneNumber = SytetixTextFormatUtil.getFormattedPhoneNumber(number);
            //the user is created by user input, so there is no userId and it is set as -1.
            User user = new User("-1", username, unknown, number, unknown, unknown, number
                    , number, unknown, unknown
                    , unknown, unknown, displayPhoneNumber, number, number);
            voiceCallUser = new VoiceCallUser(user, activity.getSytetixApp().getSessionToken(), null);
        } else {
            int firstSeparatorIndex = number.indexOf(",");
            int lastPauseIndex = number.lastIndexOf(",");
            int firstWaitIndex = number.indexOf(";");
            int lastWaitIndex = number.lastIndexOf(";");
            // indexOf returns -1 for a missing symbol, so min is taken only when both exist;
            // otherwise the one present is used.
            if (firstSeparatorIndex >= 0) {
                if (firstWaitIndex >= 0) {
                    firstSeparatorIndex = Math.min(firstSeparatorIndex, firstWaitIndex);
                }
            } else {
                firstSeparatorIndex = firstWaitIndex;
            }
            // At least one index is non-negative here, so the larger of the last pause and the
            // last wait is the last separator. Example "100;2,3": first is 3 and last is 5, giving
            // start "100", pause actions ";2," and extension "3"; "100;2;3" gives the same.
            if (lastPauseIndex > lastWaitIndex) {
                lastSeparatorIndex = lastPauseIndex;
            } else {
                lastSeparatorIndex = lastWaitIndex;
            }
            // Example "5551234,,99": start "5551234", pause actions ",,", extension "99". A
            // trailing separator leaves the extension empty; a leading one leaves the start empty.
            startSymbol = number.substring(0, firstSeparatorIndex);
            dtmf = number.substring(firstSeparatorIndex, lastSeparatorIndex + 1);
            sipExtension = number.substring(lastSeparatorIndex + 1, number.length());
            // The pause actions are left out of the displayed number.
            String displayNumber = SytetixTextFormatUtil.getFormattedPhoneNumber(startSymbol) + activity.getString(R.string.voice_call_phone_ext_symbol) + sipExtension;
            SytetixCaseInsensitiveString username = new SytetixCaseInsensitiveString(unknown);
            //the user is created by user input, so there is no userId and it is set as -1.
            User user = new User("-1", username, unknown, startSymbol, unknown, unknown, startSymbol
                    , sipExtension, unknown, unknown
                    , unknown, unknown, displayNumber, startSymbol,
                    startSymbol);
            voiceCallUser = new VoiceCallUser(user, activity.getSytetixApp().getSessionToken(), null);

            voiceCallUser.setPauseActions(dtmf);
        }
        return voiceCallUser;
    }
}
