/*
 * Feeds an expandable list with the audio metrics of one call. It has four groups (codec,
 * round-trip time, receive stream, transmit stream), and only the two stream groups have children.
 * Each stream group expands into twelve rows set by fixed position: five counter rows, a loss-type
 * row, and two three-row blocks for loss period and jitter that getMathView renders. updateMetrics
 * swaps in a new AudioStats snapshot, first saving the old stream totals and throughputs so child
 * rows can show previous and current values side by side. It then asks the list to rebind, and
 * every row is inflated anew on each call.
 */
package com.sytetix.android.one.voice.quality;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.sip.stats.AudioStats;
import com.sytetix.sip.stats.MathStats;
import com.sytetix.sip.stats.StreamStat;

import java.util.logging.Logger;

public class AudioQualityAdapter extends BaseExpandableListAdapter {

    private static Logger log = Logger.getLogger(AudioQualityAdapter.class.getName());

    /**
     * Matches the positions 0 to 3 that getGroup and getGroupView handle; any other position
     * yields null there.
     */
    private static final int GROUP_COUNT = 4;

    private static final int CODEC_POS = 0;
    private static final int RTT_POS = 1;
    private static final int RX_POS = 2;
    private static final int TX_POS = 3;

    /**
     * Child row positions inside a stream group. Positions 7, 8, 10 and 11 have no constant and
     * are reached as offsets from LOSS_PERIOD_POS and JITTER_POS.
     */
    private static final int PACKETS_POS = 0;
    private static final int TOTAL_SIZE_POS = 1;
    private static final int THROUGHPUT_POS = 2;
    private static final int DISCARDED_POS = 3;
    private static final int LOST_POS = 4;
    private static final int LOSS_TYPE_POS = 5;
    private static final int LOSS_PERIOD_POS = 6;
    private static final int JITTER_POS = 9;

    /**
     * Five counter rows, one loss-type row, three loss-period rows and three jitter rows give 5 +
     * 1 + 3 + 3 = 12, so changing the row layout in getChildView means changing this count.
     */
    private static final int STREAM_CHILD_COUNT = 12;

    private static final float DISABLED_ALPHA = 0.2f;

    private Context context;
    private LayoutInflater inflater;

    private AudioStats audioStat = null;

    /**
     * Previous-snapshot values are written only by updateMetrics and read by getChildView for the
     * total-size and throughput rows. They stay 0 until updateMetrics replaces a non-null
     * AudioStats.
     */
    private float prevRxThroughput = 0;
    private float prevTxThroughput = 0;

    private long prevRxTotal = 0;
    private long prevTxTotal = 0;

    /**
     * The time passed to updateMetrics divided by 1000; it is the divisor of both the current and
     * the previous throughput figures.
     */
    private long callTime = 0;

    public AudioQualityAdapter(Context context, AudioStats audioStats) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.audioStat = audioStats;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are bare positions, so the same id repeats in each group, and hasStableIds reports
        // false.
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Codec and RTT are single-row groups with no children, while RX and TX each expand to the
        // fixed twelve rows.
        if (groupPosition < RX_POS) {
            return 0;
        } else {
            return STREAM_CHILD_COUNT;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        switch (groupPosition) {
        case CODEC_POS:
            return audioStat.getCodec();

        case RTT_POS:
            return audioStat.getRtt();

        case RX_POS:
            return audioStat.getRx();

        case TX_POS:
            return audioStat.getTx();

        default:
            return null;
        }
    }

    @Override
    public int getGroupCount() {
        return GROUP_COUNT;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View groupView = null;

        // Codec and RTT show a label and a value in the group row itself. RX and TX show only a
        // header and carry their data in child rows.
        switch (groupPosition) {
        case CODEC_POS:
        case RTT_POS: {
            groupView = inflater.inflate(R.layout.voice_call_metrics_field_lvl2_layout, parent, false);
            TextView title = (TextView) groupView.findViewById(R.id.voice_call_metrics_field_label);
            TextView value = (TextView) groupView.findViewById(R.id.voice_call_metrics_field);
            switch (groupPosition) {
            case CODEC_POS:
                title.setText(context.getString(R.string.voice_call_metrics_audio_codec));
                value.setText(audioStat.getCodec());
                break;

            case RTT_POS:
                title.setText(context.getString(R.string.voice_call_metrics_audio_rtt));
                // RTT shows only the average of its statistics, passed as the single format
                // argument.
                value.setText(context.getString(R.string.voice_call_metrics_us_value, audioStat.getRtt().getAvg()));
                break;

            default:
                break;
            }
            break;
        }

        case RX_POS:
        case TX_POS:
            groupView = inflater.inflate(R.layout.voice_call_metrics_header2_layout, parent, false);
            TextView header = (TextView) groupView.findViewById(R.id.voice_call_metrics_header);
            switch (groupPosition) {
            case RX_POS:
                header.setText(context.getString(R.string.voice_call_metrics_audio_rx));
                break;

            case TX_POS:
                header.setText(context.getString(R.string.voice_call_metrics_audio_tx));
                break;

            default:
                break;
            }
            break;

        default:
            break;
        }

        // Positions outside 0 to 3 leave groupView null.
        return groupView;

    }

    /**
     * Renders one of three rows of a statistics block, chosen by viewPos counted from the block's
     * first row. A viewPos of 0 is a header with mainText and ignores stat, 1 shows total, minimum
     * and maximum, and any other value shows last and average. For jitter, child 11 gives viewPos
     * 11 - 9 = 2, the last/average row.
     */
    private View getMathView(String mainText, int viewPos, MathStats stat, ViewGroup parent) {
        View view = null;
        if (viewPos == 0) {
            view = inflater.inflate(R.layout.voice_call_metrics_header3_layout, parent, false);
            TextView header = (TextView) view.findViewById(R.id.voice_call_metrics_header);
            header.setText(mainText);
        } else {
            view = inflater.inflate(R.layout.voice_call_metrics_math_stat_fields_layout, parent, false);

            if (viewPos == 1) {
                ((TextView) view.findViewById(R.id.voice_call_metrics_math_field1)).setText(context.getResources()
                        .getString(R.string.voice_call_metrics_math_total, stat.getTotal()));
                ((TextView) view.findViewById(R.id.voice_call_metrics_math_field2)).setText(context.getResources()
                        .getString(R.string.voice_call_metrics_math_min, stat.getMin()));
                ((TextView) view.findViewById(R.id.voice_call_metrics_math_field3)).setText(context.getResources()
                        .getString(R.string.voice_call_metrics_math_max, stat.getMax()));
            } else {
                ((TextView) view.findViewById(R.id.voice_call_metrics_math_field1)).setText(context.getResources()
                        .getString(R.string.voice_call_metrics_math_last, stat.getLast()));
                ((TextView) view.findViewById(R.id.voice_call_metrics_math_field2)).setText(context.getResources()
                        .getString(R.string.voice_call_metrics_math_avg, stat.getAvg()));
            }
        }

        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {

        // getChildrenCount gives groups 0 and 1 no children, so no row is built for them.
        if (groupPosition < RX_POS) {
            return null;
        }

        StreamStat stat = null;

        if (groupPosition == RX_POS) {
            stat = audioStat.getRx();
        } else {
            stat = audioStat.getTx();
        }

        View view = null;
        if (childPosition < LOSS_TYPE_POS) {
            // The previous total and throughput come from the same stream as the group, so RX rows
            // pair with the prevRx values and TX rows with the prevTx values.
            long prevTotal = (groupPosition == RX_POS) ? prevRxTotal : prevTxTotal;
            float prevThroughput = (groupPosition == RX_POS) ? prevRxThroughput : prevTxThroughput;

            view = inflater.inflate(R.layout.voice_call_metrics_field_lvl3_layout, parent, false);
            TextView title = (TextView) view.findViewById(R.id.voice_call_metrics_field_label);
            TextView value = (TextView) view.findViewById(R.id.voice_call_metrics_field);
            switch (childPosition) {
            case PACKETS_POS:
                title.setText(context.getString(R.string.voice_call_metrics_audio_packets));
                value.setText(String.valueOf(stat.getNumPackets()));
                break;

            case TOTAL_SIZE_POS:
                title.setText(context.getString(R.string.voice_call_metrics_audio_total_size));
                // Sizes are divided by 1024 as floats, so a total of 3072 shows as 3.0, with the
                // previous total beside it.
                value.setText(context.getString(R.string.voice_call_metrics_audio_total_size_format,
                        prevTotal / 1024f, stat.getTotalSize() / 1024f));
                break;

            case THROUGHPUT_POS:
                title.setText(context.getString(R.string.voice_call_metrics_audio_throughput));
                // Current throughput mirrors updateMetrics: total bytes times 8, divided by 1000
                // in long arithmetic before the float cast, then divided by callTime. For example,
                // 12999 bytes gives 103992 / 1000 = 103, which shows as 5.15 with a callTime of
                // 20.
                value.setText(context.getString(R.string.voice_call_metrics_audio_throughput_format, prevThroughput,
                        (float) (stat.getTotalSize() * 8L / 1000L) / callTime));
                break;

            case DISCARDED_POS:
                title.setText(context.getString(R.string.voice_call_metrics_audio_discarded));
                // Discarded and lost counts are shown with their share of all packets as a float
                // fraction; 5 discarded out of 200 packets gives 0.025.
                value.setText(context.getString(R.string.voice_call_metrics_audio_discarded_format,
                        stat.getDiscarded(), (float) stat.getDiscarded() / stat.getNumPackets()));
                break;

            case LOST_POS:
                title.setText(context.getString(R.string.voice_call_metrics_audio_lost));
                value.setText(context.getString(R.string.voice_call_metrics_audio_lost_format, stat.getLost(),
                        (float) stat.getLost() / stat.getNumPackets()));
                break;

            default:
                break;
            }
        } else if (childPosition == LOSS_TYPE_POS) {
            // The burst and random flags are checked separately, so both can be highlighted at
            // once.
            view = inflater.inflate(R.layout.voice_call_metrics_loss_type_field_layout, parent, false);
            ((TextView) view.findViewById(R.id.voice_call_metrics_header))
                    .setText(context.getString(R.string.voice_call_metrics_audio_loss_type));

            TextView burst = (TextView) view.findViewById(R.id.voice_call_metrics_loss_type_burst_field);
            burst.setText(context.getString(R.string.voice_call_metrics_audio_loss_type_burst));
            // A set flag of the group's own stream is drawn bold red. A clear flag or a missing loss
            // type dims the row to DISABLED_ALPHA.
            if (stat.getLossType() != null && stat.getLossType().getBurst()) {
                burst.setTextColor(context.getResources().getColor(R.color.red));
                burst.setTypeface(null, Typeface.BOLD);
            } else {
                burst.setAlpha(DISABLED_ALPHA);
            }

            TextView random = (TextView) view.findViewById(R.id.voice_call_metrics_loss_type_random_field);
            random.setText(context.getString(R.string.voice_call_metrics_audio_loss_type_random));
            if (stat.getLossType() != null && stat.getLossType().getRandom()) {
                random.setTextColor(context.getResources().getColor(R.color.red));
                random.setTypeface(null, Typeface.BOLD);
            } else {
                random.setAlpha(DISABLED_ALPHA);
            }
        } else if (childPosition >= LOSS_PERIOD_POS && childPosition < JITTER_POS) {
            view = getMathView(context.getString(R.string.voice_call_metrics_audio_loss_period),
                    childPosition - LOSS_PERIOD_POS, stat.getLossPeriod(), parent);
        } else {
            view = getMathView(context.getString(R.string.voice_call_metrics_audio_jitter),
                    childPosition - JITTER_POS, stat.getJitter(), parent);
        }

        return view;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Rows are display only, and no child can be selected.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * The snapshot must be taken from the outgoing stats and old callTime before either is
     * overwritten, so the previous throughput pairs old totals with old time. Old total 64000 with
     * callTime 10 gives 51.2. A null stat, or null stats held before, skip the snapshot.
     */
    public void updateMetrics(AudioStats stat, long time) {
        if (stat != null && audioStat != null) {
            prevRxTotal = audioStat.getRx().getTotalSize();
            prevTxTotal = audioStat.getTx().getTotalSize();

            prevRxThroughput = (float) (prevRxTotal * 8 / 1000) / callTime;
            prevTxThroughput = (float) (prevTxTotal * 8 / 1000) / callTime;
        }

        audioStat = stat;
        // Integer division, so a time of 9999 gives a callTime of 9.
        callTime = time / 1000;

        // Rebinding makes the list call getGroupView and getChildView again, now reading the new
        // stats and the saved previous values.
        notifyDataSetChanged();
    }
}
