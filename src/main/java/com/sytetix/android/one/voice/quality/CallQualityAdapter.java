/*
 * Shows the statistics of one voice call as a two-level expandable list. The data comes from a
 * VoiceCallStats object that updateMetrics stores in callStats. Groups 0 to 3 are single
 * label/value rows for peer, duration, media-active time and encryption. Groups 4 to 6 are section
 * headers for Wi-Fi, audio and jitter buffer, and their children come from the nested statistics
 * objects. The audio group's one child is a nested AudioStatsListView backed by its own
 * AudioQualityAdapter. updateMetrics has to run before the list shows any rows, because callStats
 * and that nested view start out null.
 */
package com.sytetix.android.one.voice.quality;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.voice.VoiceCallStats;

import java.util.concurrent.TimeUnit;

public class CallQualityAdapter extends BaseExpandableListAdapter {
    /**
     * Group indices in display order; the switches in getChildrenCount, getGroup and the view
     * methods each select on these values.
     */
    private static final int PEER_POS = 0;
    private static final int DURATION_POS = 1;
    private static final int STARTTIME_POS = 2;
    private static final int ENCRYPTED_POS = 3;
    private static final int WIFI_POS = 4;
    private static final int AUDIO_POS = 5;
    private static final int JB_POS = 6;


    /**
     * Rows shown under the Wi-Fi header; SSID, BSSID and RSSI take child positions 0, 1 and 2.
     */
    private static final int WIFI_CHILD_COUNT = 3;
    private static final int WIFI_SSID_CHILD_POS = 0;
    private static final int WIFI_BSSID_CHILD_POS = 1;
    private static final int WIFI_RSSI_CHILD_POS = 2;


    /**
     * The audio section has a single child, which getChildView fills with the shared nested list
     * view.
     */
    private static final int AUDIO_CHILD_COUNT = 1;

    /**
     * Audio child values; isChildSelectable tests positions 2 and 3, and getChild matches on the
     * values 0 to 3 through case labels named for other groups.
     */
    private static final int AUDIO_CODEC_CHILD_POS = 0;
    private static final int AUDIO_RTT_CHILD_POS = 1 ;
    private static final int AUDIO_RX_CHILD_POS = 2 ;
    private static final int AUDIO_TX_CHILD_POS = 3;


    /**
     * Five jitter-buffer rows, one per delay figure, at positions 0 to 4.
     */
    private static final int JB_CHILD_COUNT = 5;

    private static final int JB_MIN_CHILD_POS = 0;
    private static final int JB_MAX_CHILD_POS = 1;
    private static final int JB_AVG_CHILD_POS = 2;
    private static final int JB_AVG_BURST_CHILD_POS = 3;
    private static final int JB_DEV_CHILD_POS = 4;



    private Context context;
    private LayoutInflater inflater;
    /**
     * Stays null until updateMetrics runs; getGroup, getChild and getGroupView return null while
     * it is null.
     */
    private VoiceCallStats callStats=null;

    /**
     * Both are built once, on the first updateMetrics call, and reused afterwards;
     * audioStatsListView is the view returned for the audio group's child.
     */
    AudioQualityAdapter audioAdapter =null;
    AudioStatsListView audioStatsListView=null;



    /**
     * Keeps the context for string lookups and derives the inflater that every row view is built
     * with.
     */
    public CallQualityAdapter(Context context) {
        super();
        this.context = context;
        this.inflater = LayoutInflater.from(context);

    }


    /**
     * JB_POS is 6, so this returns 7 groups at positions 0 to 6.
     */
    @Override
    public int getGroupCount() {
        // one group per position, the jitter buffer last
        return JB_POS + 1;
    }

    /**
     * Scalar groups and any out-of-range position report 0 children, so the list shows them as
     * plain rows.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        int ret = 0;

        switch (groupPosition){
            case PEER_POS:
            case DURATION_POS:
            case STARTTIME_POS:
            case ENCRYPTED_POS:
                ret = 0;
                break;

            case WIFI_POS: ret = WIFI_CHILD_COUNT; break;
            case AUDIO_POS: ret = AUDIO_CHILD_COUNT; break;
            case JB_POS: ret = JB_CHILD_COUNT; break;


            default: break;
        }
        return ret;
    }

    /**
     * Returns the raw statistic behind a group: the encryption flag as a Boolean, and the nested
     * objects for the three section groups.
     */
    @Override
    public Object getGroup(int groupPosition) {
        Object ret = null;

        if(callStats == null)
            return  ret;

        switch (groupPosition){
            case PEER_POS: ret = callStats.getPeer(); break;
            case DURATION_POS : ret = callStats.getDuration(); break;
            case STARTTIME_POS: ret = callStats.getMediaActiveTime(); break;
            case ENCRYPTED_POS: ret = callStats.isEncrypted(); break;

            case WIFI_POS: ret = callStats.getWifi(); break;
            case AUDIO_POS: ret = callStats.getAudio(); break;
            case JB_POS: ret = callStats.getJitter_buffer(); break;

            default: break;
        }

        return ret;
    }

    /**
     * Switches on the child position first and then on the group, so one case serves the same
     * index in every section.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Object ret = null;

        if(callStats == null)
            return  ret;

        // Labels are matched by value, so case 0 returns the Wi-Fi SSID, the audio codec or the
        // minimum jitter delay depending on the group.
        switch (childPosition){
            case WIFI_SSID_CHILD_POS:{

                if(groupPosition == WIFI_POS)
                    ret = callStats.getWifi().getSsid();
                else if(groupPosition == AUDIO_POS)
                    ret = callStats.getAudio().getCodec();
                else if(groupPosition == JB_POS)
                    ret = callStats.getJitter_buffer().getMinDelay();

                break;
            }
            case WIFI_BSSID_CHILD_POS:{

                if(groupPosition == WIFI_POS)
                    ret = callStats.getWifi().getBssid();
                else if(groupPosition == AUDIO_POS)
                    ret = callStats.getAudio().getRtt();
                else if(groupPosition == JB_POS)
                    ret = callStats.getJitter_buffer().getMaxDelay();


                break;
            }
            case WIFI_RSSI_CHILD_POS:{

                if(groupPosition == WIFI_POS)
                    ret = callStats.getWifi().getRssi();
                else if(groupPosition == AUDIO_POS)
                    ret = callStats.getAudio().getRx();
                else if(groupPosition == JB_POS)
                    ret = callStats.getJitter_buffer().getAvgDelay();

                break;
            }
            // Value 3 is shared by AUDIO_TX_CHILD_POS and JB_AVG_BURST_CHILD_POS, so this case
            // returns audio tx or the average burst.
            case AUDIO_TX_CHILD_POS:{

                if(groupPosition == AUDIO_POS)
                    ret = callStats.getAudio().getTx();
                else if(groupPosition == JB_POS)
                    ret = callStats.getJitter_buffer().getAvgBurst();
   
                break;
            }
            // Position 4 exists only in the jitter-buffer group; any other group gets null here.
            case JB_DEV_CHILD_POS:{

                if(groupPosition == JB_POS)
                    ret = callStats.getJitter_buffer().getDevDelay();

                break;
            }
            default: break;
        }
        return ret;
    }

    /**
     * Child ids repeat across groups, which fits hasStableIds returning false.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Works in two passes: the first picks a layout, the second writes the texts. convertView is
     * ignored, so every call inflates a fresh view.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        // Before the first updateMetrics call no group view can be built, and the method returns
        // null.
        if(callStats == null)
            return  null;

        View v = null;
        TextView fieldTextLabel=null;
        TextView fieldTextValue=null;
        switch (groupPosition){
            case PEER_POS:
            case DURATION_POS :
            case STARTTIME_POS:
            case ENCRYPTED_POS:
                // Scalar rows use the field layout, which has both a label and a value TextView.
                v = inflater.inflate(R.layout.voice_call_metrics_field_layout, parent, false);
                fieldTextLabel = (TextView) v.findViewById(R.id.voice_call_metrics_field_label);
                fieldTextValue = (TextView) v.findViewById(R.id.voice_call_metrics_field);
                break;

            case WIFI_POS:
            case AUDIO_POS:
            case JB_POS:
            default: {
                // Section rows use the header layout, which has only a label, so fieldTextValue
                // stays null and the second pass must not write a value for these groups.
                v = inflater.inflate(R.layout.voice_call_metrics_header1_layout, parent, false);
                fieldTextLabel = (TextView) v.findViewById(R.id.voice_call_metrics_header);
                break;
            }
        }



        switch (groupPosition){
            case PEER_POS: {
                fieldTextLabel.setText(context.getString(R.string.voice_call_metrics_peer));
                fieldTextValue.setText(callStats.getPeer());
                break;
            }
            case DURATION_POS :{
                fieldTextLabel.setText(context.getString(R.string.voice_call_metrics_duration));

                long duration = callStats.getDuration();

                // Splits the millisecond duration into clock parts: 3,725,000 ms gives 3725 % 60 =
                // 5 s, 62 % 60 = 2 min and 1 h. Hours are not wrapped, so 25 hours shows as 25.
                long second = (TimeUnit.MILLISECONDS.toSeconds(duration) % 60);
                long minute = (TimeUnit.MILLISECONDS.toMinutes(duration) % 60);
                long hour = (TimeUnit.MILLISECONDS.toHours(duration));

                fieldTextValue.setText(context.getString(R.string.voice_call_metrics_duration_format,hour,minute,second));
                break;
            }
            case STARTTIME_POS: {
                fieldTextLabel.setText(context.getString(R.string.voice_call_metrics_media_active_timestamp));
                fieldTextValue.setText(callStats.getMediaActiveTime());
                break;
            }
            case ENCRYPTED_POS: {
                fieldTextLabel.setText(context.getString(R.string.voice_call_metrics_encrypted));
                // The boolean is shown as the localized Yes or No string, not as true/false.
                fieldTextValue.setText(callStats.isEncrypted() ? context.getString(R.string.Yes):context.getString(R.string.No));
                break;
            }


            case WIFI_POS:
                fieldTextLabel.setText(context.getString(R.string.voice_call_metrics_wifi));
                break;
            case AUDIO_POS: {
                fieldTextLabel.setText(context.getString(R.string.voice_call_metrics_audio));
                break;
            }
            case JB_POS: {
                fieldTextLabel.setText(context.getString(R.string.voice_call_metrics_jb));
                break;
            }
            default: break;
        }
        return v;
    }

    /**
     * The audio group returns the shared nested list view whatever the child position; every other
     * group inflates a fresh level-2 row. Reads callStats without a null check, so updateMetrics
     * must have run first.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View v = null;
        TextView fieldTextLabel = null;
        TextView fieldTextValue = null;

        if(groupPosition != AUDIO_POS)
        {
            v = inflater.inflate(R.layout.voice_call_metrics_field_lvl2_layout, parent, false);
            fieldTextLabel = (TextView) v.findViewById(R.id.voice_call_metrics_field_label);
            fieldTextValue = (TextView) v.findViewById(R.id.voice_call_metrics_field);
        }

        else
        {
            v = audioStatsListView;
        }


        // Audio needs nothing here because the nested adapter fills its own rows.
        switch (groupPosition){

            case AUDIO_POS: {

                break;
            }
            case JB_POS: {
                switch (childPosition){
                    case JB_MIN_CHILD_POS:{
                        fieldTextLabel.setText(context.getString(R.string.voice_call_metrics_jb_min));
                        // Jitter-buffer delays go through the ms_value format string with the
                        // delay number as its argument.
                        fieldTextValue.setText(context.getString(R.string.voice_call_metrics_ms_value, callStats.getJitter_buffer().getMinDelay()));

                        break;
                    }
                    case JB_MAX_CHILD_POS:{
                        fieldTextLabel.setText(context.getString(R.string.voice_call_metrics_jb_max));
                        fieldTextValue.setText(context.getString(R.string.voice_call_metrics_ms_value, callStats.getJitter_buffer().getMaxDelay()));
                        break;
                    }
                    case JB_AVG_CHILD_POS:{
                        fieldTextLabel.setText(context.getString(R.string.voice_call_metrics_jb_avg));
                        fieldTextValue.setText(context.getString(R.string.voice_call_metrics_ms_value, callStats.getJitter_buffer().getAvgDelay()));

                        break;
                    }
                    case JB_AVG_BURST_CHILD_POS:{
                        fieldTextLabel.setText(context.getString(R.string.voice_call_metrics_jb_burst));
                        fieldTextValue.setText(context.getString(R.string.voice_call_metrics_ms_value, callStats.getJitter_buffer().getAvgBurst()));

                        break;
                    }
                    case JB_DEV_CHILD_POS:{
                        fieldTextLabel.setText(context.getString(R.string.voice_call_metrics_jb_dev));
                        fieldTextValue.setText(context.getString(R.string.voice_call_metrics_ms_value, callStats.getJitter_buffer().getDevDelay()));
                        break;
                    }
                }
                break;
            }

            case WIFI_POS: {
                switch (childPosition){
                    case WIFI_SSID_CHILD_POS:{
                        fieldTextLabel.setText(context.getString(R.string.voice_call_metrics_wifi_ssid));
                        // SSID and BSSID are set as they are, but RSSI below goes through its own
                        // format string.
                        fieldTextValue.setText(callStats.getWifi().getSsid());
                        break;
                    }
                    case WIFI_BSSID_CHILD_POS:{
                        fieldTextLabel.setText(context.getString(R.string.voice_call_metrics_wifi_bssid));
                        fieldTextValue.setText(callStats.getWifi().getBssid());
                        break;
                    }
                    case WIFI_RSSI_CHILD_POS:{
                        fieldTextLabel.setText(context.getString(R.string.voice_call_metrics_wifi_rssi));
                        fieldTextValue.setText(context.getString(R.string.voice_call_metrics_wifi_rssi_value, callStats.getWifi().getRssi()));
                        break;
                    }
                }
                break;
            }
            default: break;
        }

        return v;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {


        // True only for the audio group at child position 2 or 3; every other row cannot be
        // selected.
        return (groupPosition==AUDIO_POS && (childPosition==AUDIO_RX_CHILD_POS||childPosition==AUDIO_TX_CHILD_POS))? true:false;
    }

    /**
     * Replaces the stats behind every row and forwards the audio part to the nested adapter, then
     * asks the list to rebuild its views.
     */
    public void updateMetrics(VoiceCallStats stats) {

        this.callStats = stats;
        
        // The first call creates the nested adapter and view from that call's audio stats; later
        // calls reuse them and only push new data.
        if(audioAdapter == null){

            audioAdapter = new AudioQualityAdapter(context, callStats.getAudio());

            audioStatsListView = new AudioStatsListView(context);
            // A null indicator hides the expand arrow on the nested list's groups.
            audioStatsListView.setGroupIndicator(null);
            audioStatsListView.setAdapter(audioAdapter);
        }
        // The nested adapter gets the call duration along with the audio stats.
        audioAdapter.updateMetrics(callStats.getAudio(), callStats.getDuration());

        // Without this the expandable list would keep showing views built from the previous stats.
        this.notifyDataSetChanged();
    }
}
