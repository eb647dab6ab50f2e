package com.sytetix.android.one.voice;

import android.os.SystemClock;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.sytetix.android.LoggedInDevice;
import com.sytetix.android.R;
import com.sytetix.android.one.voice.quality.AudioQualityAdapter;
import com.sytetix.android.one.voice.quality.CallQualityActivity;
import com.sytetix.sip.stats.AudioStats;
import com.sytetix.sip.stats.LossType;
import com.sytetix.sip.stats.MathStats;
import com.sytetix.sip.stats.StreamStat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

/** The call quality screen of a call going on. */
@RunWith(RobolectricTestRunner.class)
public class CallQualityTest extends LoggedInDevice {

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void aLongPressOnTheMetricsShowsTheStatisticsInSevenGroupsRefreshedAtTheChosenInterval() throws Exception {
        inCallWithBob();
        device.find("voice_controls_call_metrics").performLongClick();
        CallQualityActivity quality = device.until(CallQualityActivity.class);
        ExpandableListView list = (ExpandableListView) quality.findViewById(R.id.call_metrics_expandable_list);
        device.until(() -> list.getExpandableListAdapter() != null);
        ExpandableListAdapter groups = list.getExpandableListAdapter();
        assertEquals(7, groups.getGroupCount());
        assertEquals("Peer", text(groups.getGroupView(0, false, null, list), R.id.voice_call_metrics_field_label));
        assertEquals("Jitter buffer", text(groups.getGroupView(6, false, null, list), R.id.voice_call_metrics_header));
        assertEquals("Min delay", text(groups.getChildView(6, 0, false, null, list), R.id.voice_call_metrics_field_label));
        device.until(() -> !"0 ms".equals(text(groups.getChildView(6, 0, false, null, list), R.id.voice_call_metrics_field)));

        ((Spinner) device.find("ab_call_metrics_refresh_spinner")).setSelection(1); // "2 s"
        long[] refreshed = new long[3];
        AudioStats[] audio = new AudioStats[3];
        for (int i = 0; i < 3; i++) {
            Object before = groups.getGroup(5);
            device.until(() -> groups.getGroup(5) != before);
            refreshed[i] = SystemClock.uptimeMillis();
            audio[i] = (AudioStats) groups.getGroup(5);
        }
        assertEquals(2000, refreshed[2] - refreshed[1], 250);
        assertTrue(audio[2].getRx().getNumPackets() > audio[1].getRx().getNumPackets());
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
