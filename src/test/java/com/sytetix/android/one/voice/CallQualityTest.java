/*
 * Checks the call quality screen opened by a long press during a call: its expandable list of
 * seven statistic groups, the labels of some rows, and that the statistics are rebuilt at the
 * refresh interval chosen in the action bar.
 */
package com.sytetix.android.one.voice;

import android.os.SystemClock;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sytetix.android.LoggedInDevice;
import com.sytetix.android.R;
import com.sytetix.android.one.voice.quality.CallQualityActivity;
import com.sytetix.sip.stats.AudioStats;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** The call quality screen of a call going on. */
@RunWith(RobolectricTestRunner.class)
public class CallQualityTest extends LoggedInDevice {

    /**
     * Reads a text view inside a view the adapter builds; with no view passed in for reuse, each
     * call builds a fresh one.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void aLongPressOnTheMetricsShowsTheStatisticsInSevenGroupsRefreshedAtTheChosenInterval() throws Exception {
        inCallWithBob();
        device.longTap("voice_controls_call_metrics");
        CallQualityActivity quality = device.until(CallQualityActivity.class);
        ExpandableListView list = (ExpandableListView) quality.findViewById(R.id.call_metrics_expandable_list);
        // The adapter may be set after the activity appears, so it is awaited before use.
        device.until(() -> list.getExpandableListAdapter() != null);
        ExpandableListAdapter groups = list.getExpandableListAdapter();
        assertEquals(7, groups.getGroupCount());
        assertEquals("Peer", text(groups.getGroupView(0, false, null, list), R.id.voice_call_metrics_field_label));
        assertEquals("Jitter buffer", text(groups.getGroupView(6, false, null, list), R.id.voice_call_metrics_header));
        assertEquals("Min delay", text(groups.getChildView(6, 0, false, null, list), R.id.voice_call_metrics_field_label));
        // A first jitter buffer value other than "0 ms" shows that statistics have arrived.
        device.until(() -> !"0 ms".equals(text(groups.getChildView(6, 0, false, null, list), R.id.voice_call_metrics_field)));

        ((Spinner) device.find("ab_call_metrics_refresh_spinner")).setSelection(1); // "2 s"
        long[] refreshed = new long[3];
        AudioStats[] audio = new AudioStats[3];
        for (int i = 0; i < 3; i++) {
            Object before = groups.getGroup(5);
            // A refresh puts a new group object in place, so the check is by identity.
            device.until(() -> groups.getGroup(5) != before);
            refreshed[i] = SystemClock.uptimeMillis();
            audio[i] = (AudioStats) groups.getGroup(5);
        }
        // The first refresh only marks a start, since its time depends on when the new interval
        // took effect; the gap between the second and third must be 2000 ms within 250 ms.
        assertEquals(2000, refreshed[2] - refreshed[1], 250);
        // Packets received keep rising between refreshes while the call goes on.
        assertTrue(audio[2].getRx().getNumPackets() > audio[1].getRx().getNumPackets());
    }
}
