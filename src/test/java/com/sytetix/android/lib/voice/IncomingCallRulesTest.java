package com.sytetix.android.lib.voice;

import com.sytetix.android.LoggedInDevice;
import com.sytetix.android.lib.storage.voice.AggregatedCallInfo;
import com.sytetix.android.lib.storage.voice.CallStorage;
import com.sytetix.android.one.navigation.SytetixNavigationActivity;
import com.sytetix.android.one.voice.VoiceActivity;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.protocol.vap.message.CallNotification;
import com.sytetix.sip.SIPCallId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** The app's rules that refuse an incoming call, each met in turn, then a call it takes. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallRulesTest extends LoggedInDevice {

    private static int missedCalls() {
        int n = 0;
        for (AggregatedCallInfo info : CallStorage.getInstance().getMissedCallList()) {
            n += info.getNumCalls();
        }
        return n;
    }

    /** Bob calls; the call is refused: counted as missed, with no voice screen. */
    private void bobCallsAndIsRefused() throws Exception {
        int missed = missedCalls();
        stubbed.server.command("call bob");
        device.until(() -> missedCalls() > missed);
        assertTrue(device.current() instanceof SytetixNavigationActivity);
    }

    @Test
    public void aCallIsRefusedWhileAnotherIsShownTransferredOrPlacedAndTakenOtherwise() throws Exception {
        AbstractSytetixActivity home = (AbstractSytetixActivity) device.current();
        CallNotification shown = new CallNotification(null, "Carol Clark", "1003", "other");
        voice.setCurrentCallNotif(shown);
        bobCallsAndIsRefused();
        assertSame("the call shown stays", shown, voice.getCurrentCallNotif());
        voice.setCurrentCallNotif(null);

        voice.startCallTransfer(new SIPCallId("c9", null), null, "1003");
        bobCallsAndIsRefused();
        voice.endCallTransfer();

        voice.establishingCall(home, new RecordingListener());
        bobCallsAndIsRefused();
        SIPCallId placed = new SIPCallId("c8", null);
        voice.outgoingCallStarted(placed);
        voice.callFinished(home, placed);

        stubbed.server.command("call bob");
        device.until(VoiceActivity.class);
    }
}
