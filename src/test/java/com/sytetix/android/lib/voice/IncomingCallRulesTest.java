package com.sytetix.android.lib.voice;

import android.app.Activity;

import com.sytetix.android.StubbedApp;
import com.sytetix.android.TestSytetixApplication;
import com.sytetix.android.lib.storage.voice.AggregatedCallInfo;
import com.sytetix.android.lib.storage.voice.CallStorage;
import com.sytetix.android.one.voice.VoiceActivity;
import com.sytetix.protocol.vap.message.CallNotification;
import com.sytetix.sip.SIPCallId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The app's rules that refuse an incoming call, each met in turn, then a call it takes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestSytetixApplication.class)
public class IncomingCallRulesTest {

    private StubbedApp stubbed;
    private VoiceInfoManager voice;
    private Activity home;

    @Before
    public void start() throws Exception {
        stubbed = new StubbedApp();
        stubbed.logIn("alice", "alice1");
        voice = stubbed.app.getVoiceInfo();
        home = Robolectric.buildActivity(TestSytetixApplication.Home.class).setup().get();
    }

    @After
    public void stop() {
        stubbed.stop();
    }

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
        StubbedApp.await(() -> missedCalls() > missed);
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void aCallIsRefusedWhileAnotherIsShownTransferredOrPlacedAndTakenOtherwise() throws Exception {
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
        assertEquals(VoiceActivity.class, StubbedApp.nextStarted(home));
    }
}
