package com.sytetix.android.one.voice;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.StubbedApp;
import com.sytetix.android.TestSytetixApplication;
import com.sytetix.android.lib.voice.VoiceResponse;
import com.sytetix.android.one.voice.quality.AudioQualityAdapter;
import com.sytetix.android.one.voice.quality.CallQualityActivity;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.sip.SIPCallId;
import com.sytetix.sip.stats.AudioStats;
import com.sytetix.sip.stats.LossType;
import com.sytetix.sip.stats.MathStats;
import com.sytetix.sip.stats.StreamStat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/** The call quality screen of a call going on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestSytetixApplication.class)
public class CallQualityTest {

    /** A screen in front while the call is placed; it keeps the voice responses. */
    public static class Screen extends AbstractSytetixActivity {
        final List<VoiceResponse> voice = new ArrayList<VoiceResponse>();

        @Override
        public void handleVapMessage(int messageCode, Object obj) {
            if (messageCode == 401) {
                voice.add((VoiceResponse) obj);
            }
            super.handleVapMessage(messageCode, obj);
        }
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void theStatisticsOfTheCallShowInSevenGroupsTheJitterBufferLast() throws Exception {
        StubbedApp stubbed = new StubbedApp();
        try {
            stubbed.logIn("alice", "alice1");
            Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
            stubbed.app.getServiceProxy().voiceMakeOutgoingCall("1002", "Bob Brown");
            StubbedApp.await(() -> screen.voice.size() >= 2);
            stubbed.server.command("answer");
            StubbedApp.await(() -> screen.voice.get(screen.voice.size() - 1).getRespType() == VoiceResponse.RespType.VR_CALL_ESTABLISHED);
            SIPCallId call = screen.voice.get(0).getCallId();

            Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallQualityActivity.class)
                    .putExtra(AbstractSytetixActivity.EXTRA_SERIALIZABLE_DATA, call);
            CallQualityActivity quality = Robolectric.buildActivity(CallQualityActivity.class, intent).setup().get();
            ExpandableListView list = (ExpandableListView) quality.findViewById(R.id.call_metrics_expandable_list);
            StubbedApp.await(() -> list.getExpandableListAdapter() != null);
            ExpandableListAdapter groups = list.getExpandableListAdapter();
            assertEquals(7, groups.getGroupCount());
            assertEquals("Peer", text(groups.getGroupView(0, false, null, list), R.id.voice_call_metrics_field_label));
            assertEquals("Jitter buffer", text(groups.getGroupView(6, false, null, list), R.id.voice_call_metrics_header));
            assertEquals(5, groups.getChildrenCount(6));
            View minDelay = groups.getChildView(6, 0, false, null, list);
            assertEquals("Min delay", text(minDelay, R.id.voice_call_metrics_field_label));
            assertEquals("0 ms", text(minDelay, R.id.voice_call_metrics_field));
        } finally {
            stubbed.stop();
        }
    }

    @Test
    public void eachDirectionShowsItsOwnLossType() {
        MathStats none = new MathStats(0, 0, 0, 0, 0);
        StreamStat rx = new StreamStat(100, 16000, 0, 5, new LossType(true, false), none, none);
        StreamStat tx = new StreamStat(100, 16000, 0, 0, new LossType(false, true), none, none);
        AudioQualityAdapter audio = new AudioQualityAdapter(RuntimeEnvironment.getApplication(), new AudioStats("PCMU", none, rx, tx));
        LinearLayout parent = new LinearLayout(RuntimeEnvironment.getApplication());
        View rxLoss = audio.getChildView(2, 5, false, null, parent);
        View txLoss = audio.getChildView(3, 5, false, null, parent);
        assertEquals(1f, rxLoss.findViewById(R.id.voice_call_metrics_loss_type_burst_field).getAlpha(), 0);
        assertEquals(0.2f, rxLoss.findViewById(R.id.voice_call_metrics_loss_type_random_field).getAlpha(), 0);
        assertEquals(0.2f, txLoss.findViewById(R.id.voice_call_metrics_loss_type_burst_field).getAlpha(), 0);
        assertEquals(1f, txLoss.findViewById(R.id.voice_call_metrics_loss_type_random_field).getAlpha(), 0);
    }
}
