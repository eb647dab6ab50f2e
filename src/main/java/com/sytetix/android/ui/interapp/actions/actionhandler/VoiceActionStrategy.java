package com.sytetix.android.ui.interapp.actions.actionhandler;

import com.sytetix.android.lib.storage.directory.DirectoryCache;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.interapp.actions.ActionInfo;
import com.sytetix.android.ui.interapp.actions.VoiceActionInfo;
import com.sytetix.android.ui.interapp.actions.actionlisteners.VoiceStrategyListener;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;

/**
 * Runs a VOICE link for the logged-in user: takes the named call, calls the number (as the
 * directory user whose extension it is, when the directory knows one) or opens the keypad. A
 * number that is the logged-in user's own extension is refused.
 */
public class VoiceActionStrategy extends DefaultActionStrategy<VoiceStrategyListener> {

    public static final int ERROR_OWN_NUMBER = 3;

    private final SytetixCaseInsensitiveString username;
    private final String domain;

    /**
     * @param username the logged-in user's name
     * @param domain the logged-in user's domain
     */
    public VoiceActionStrategy(VoiceStrategyListener listener, SytetixCaseInsensitiveString username, String domain) {
        super(listener);
        this.username = username;
        this.domain = domain;
    }

    /**
     * @return whether the listener carried out the action
     */
    @Override
    public boolean executeAction(ActionInfo actionInfo) {
        if (!(actionInfo instanceof VoiceActionInfo) || !super.executeAction(actionInfo)) {
            return false;
        }
        VoiceActionInfo voiceActionInfo = (VoiceActionInfo) actionInfo;
        if (voiceActionInfo.isAnswerCall()) {
            return listener.onVoiceStrategyActionAnswerCall(voiceActionInfo);
        }
        String number = voiceActionInfo.getNumber();
        if (StringUtil.isNullOrEmpty(number)) {
            return listener.onVoiceStrategyActionDialer();
        }
        DirectoryNode user = DirectoryCache.getDirectory().getUpdatedNodeByExtension(number, null);
        if (user == null) {
            return listener.onVoiceStrategyActionCallNumber(number);
        } else if (isLoggedInUser(user)) {
            reportError(actionInfo, ERROR_OWN_NUMBER, "Cannot call one's own number " + number);
            return false;
        } else {
            return listener.onVoiceStrategyActionUser(user);
        }
    }

    private boolean isLoggedInUser(DirectoryNode user) {
        return username != null && username.equals(user.getUsername())
                && (domain == null ? user.getDomain() == null : domain.equalsIgnoreCase(user.getDomain()));
    }
}
