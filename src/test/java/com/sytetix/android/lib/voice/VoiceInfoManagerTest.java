package com.sytetix.android.lib.voice;

import android.content.Context;

import com.sytetix.android.lib.storage.voice.BPartyInfo;
import com.sytetix.android.lib.storage.voice.CallInfo;
import com.sytetix.android.lib.storage.voice.CallStorage;
import com.sytetix.android.lib.storage.voice.VoiceCallUser;
import com.sytetix.protocol.vap.message.CallNotification;
import com.sytetix.sip.SIPCallId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class VoiceInfoManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final RecordingListener listener = new RecordingListener();
    private final SIPCallId first = new SIPCallId("c1", null);
    private final SIPCallId second = new SIPCallId("c2", null);
    private VoiceInfoManager voice;

    @Before
    public void fresh() {
        VoiceInfoManager.getInstance().dispose();
        voice = VoiceInfoManager.getInstance();
        CallStorage.getInstance().clearAllCalls();
    }

    @Test
    public void aCallBeingSetUpOrRingingAndTheMaximumOfCallsAreKnown() {
        voice.establishingCall(context, listener);
        assertTrue(voice.establishingOutgoingCall());
        assertFalse(voice.callOngoing());

        voice.outgoingCallStarted(first);
        assertFalse(voice.establishingOutgoingCall());
        assertTrue(voice.callOngoing());
        assertNull("still ringing", voice.getLastOngoingCall());
        assertTrue(voice.getStateMachineForCall(first).isMediaInProgress());

        voice.callEstablished(context, new VoiceCallUser("Bob", "5551234", null, null), first, null);
        assertEquals(first, voice.getLastOngoingCall());
        assertFalse(voice.maxCallsReached());

        voice.establishingCall(context, listener);
        voice.outgoingCallStarted(second);
        assertTrue(voice.maxCallsReached());
        assertEquals(second, voice.getOtherOngoingCallId(first));

        voice.callFinished(context, first);
        assertFalse(voice.maxCallsReached());
        assertTrue(listener.take().endsWith("finished c1"));
        assertEquals(CallInfo.CallType.OUTGOING_CALL, CallStorage.getInstance().getCallList().get(0).getType());
    }

    @Test
    public void anIncomingCallIsShownUntilAnsweredOrRejected() {
        voice.setCurrentCallNotif(new CallNotification(null, "Ann", "200", "u1"));
        voice.rejectIncomingCall("u9", new BPartyInfo("300", null));
        assertTrue(voice.displayingIncomingCall());
        voice.rejectIncomingCall("u1", new BPartyInfo("200", "Ann"));
        assertFalse(voice.displayingIncomingCall());
        assertEquals(2, CallStorage.getInstance().getMissedCallList().size());

        voice.setCurrentCallNotif(new CallNotification(null, "Ann", "200", "u2"));
        voice.establishingCall(context, listener);
        voice.callEstablished(context, new VoiceCallUser("Ann", "200", null, "u2"), first, "u2");
        assertFalse(voice.displayingIncomingCall());
    }

    @Test
    public void aTransferLastsUntilEnded() {
        voice.startCallTransfer(first, VoiceInfoManager.TransferType.ATTENDED_TRANSFER, "2001");
        assertTrue(voice.transferringCall());
        assertEquals(first, voice.getTransferredCall());
        assertEquals("2001", voice.getTransferredParty());
        voice.endCallTransfer();
        assertFalse(voice.transferringCall());
        assertNull(voice.getTransferType());
        assertNull(voice.getTransferredParty());
    }

    @Test
    public void missedCallsAddUpUntilReset() {
        voice.processNewMissedCalls(Collections.singleton((CallInfo) null));
        voice.processNewMissedCalls(Collections.singleton((CallInfo) null));
        assertEquals(2, voice.getNumMissedCalls());
        voice.resetMissedCalls();
        assertEquals(0, voice.getNumMissedCalls());
    }
}
