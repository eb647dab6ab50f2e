/*
 * Shows a call log as one list that mixes day header rows with call rows. An item counts as a
 * header when it is in the section header list; it is then drawn with the day title layout, and
 * otherwise with the call row layout. The header list is a static field shared by every instance
 * and replaced by the constructor and setSectionHeaders, while updateCallLog swaps the items. Each
 * call row shows its type, start time and a duration text built from the start and finish times.
 */
package com.sytetix.android.one.voice.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.voice.CallInfo;
import com.sytetix.protocol.util.DateUtil;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CallLogAdapter extends ArrayAdapter<CallInfo> {

    /**
     * Matched with contains, so headers are found by CallInfo equality. Because it is static, the
     * list last set by any instance applies to all of them.
     */
    private static List<CallInfo> mSectionHeaders;

    private enum ItemType {
        ITEM_HEADER, ITEM_LOG
    }

    private Context context;

    public CallLogAdapter(Context context, List<CallInfo> sectionHeaders,
                          List<CallInfo> callInfos) {
        super(context, R.layout.call_history_list_row, callInfos);
        this.context = context;
        mSectionHeaders = sectionHeaders;
    }

    /**
     * Whole seconds are split into hours, minutes and seconds, with hours taken modulo 24: 3725000
     * ms gives 3725 s, which reads as 1 h 2 min 5 s. A zero or negative span yields the
     * not-answered text instead.
     */
    private String getDurationString(Date start, Date end) {
        long diffInMilliseconds = end.getTime() - start.getTime();
        long durationSeconds = 0;

        if (0 < diffInMilliseconds) {
            durationSeconds = TimeUnit.MILLISECONDS
                    .toSeconds(diffInMilliseconds);
            long hours = (durationSeconds / 3600) % 24;
            long minutes = (durationSeconds / 60) % 60;
            long seconds = durationSeconds % 60;
            return context.getResources().getString(
                    R.string.call_detail_duration, hours, minutes, seconds);

        } else {
            return context.getResources().getString(
                    R.string.call_detail_not_answered);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CallInfo callInfo = getItem(position);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is never reused, since headers and calls use different layouts. Each call
        // inflates a fresh view, so red text set for a missed call never carries over to another
        // row.
        if (mSectionHeaders.contains(callInfo)) {
            convertView = inflater.inflate(R.layout.call_log_title, parent,
                    false);
            TextView day = (TextView) convertView
                    .findViewById(R.id.call_log_title_day);
            day.setText(DateUtil.getDayFormat(callInfo.getStarted()));
        } else {
            convertView = inflater.inflate(R.layout.call_log_row, parent, false);
            TextView time = (TextView) convertView
                    .findViewById(R.id.call_log_call_time);
            TextView type = (TextView) convertView
                    .findViewById(R.id.call_log_call_type);
            TextView duration = (TextView) convertView
                    .findViewById(R.id.call_log_call_duration);

            // Odd positions get a white background and even ones light blue gray. Header rows
            // count toward the position.
            convertView.setBackgroundColor((position % 2 == 1) ? context.getResources().getColor(R.color.white) : context.getResources().getColor(R.color.light_blue_gray));

            // Error calls fall through to the outgoing case. Missed calls show the incoming label
            // with the missed text and a red time, type and duration. Any other type keeps the
            // layout's default type and duration text.
            switch (callInfo.getType()) {
                case ERROR_CALL:
                case OUTGOING_CALL:
                    type.setText(context.getString(R.string.call_detail_type_outgoing));
                    duration.setText(getDurationString(callInfo.getStarted(),
                            callInfo.getFinished()));
                    break;
                case INCOMING_CALL:
                    type.setText(context.getString(R.string.call_detail_type_incoming));
                    duration.setText(getDurationString(callInfo.getStarted(),
                            callInfo.getFinished()));
                    break;
                case MISSED_CALL:
                    type.setText(context.getString(R.string.call_detail_type_incoming));
                    duration.setText(context.getString(R.string.call_detail_missed_call));
                    type.setTextColor(context.getResources().getColor(R.color.red));
                    duration.setTextColor(context.getResources().getColor(R.color.red));
                    time.setTextColor(context.getResources().getColor(R.color.red));
                    break;
            }

            time.setText(DateUtil.getHourFormatUsingDeviceFormat(
                    callInfo.getStarted(), context));
        }

        return convertView;
    }

    /**
     * Only items in this list are drawn as headers, so it should match the items given to
     * updateCallLog.
     */
    public void setSectionHeaders(List<CallInfo> sectionHeaders) {
        mSectionHeaders = sectionHeaders;
    }

    /**
     * Clears and refills the base adapter's items, then redraws. The header list is left as it is.
     */
    public void updateCallLog(List<CallInfo> callInfos) {
        super.clear();
        super.addAll(callInfos);
        notifyDataSetChanged();
    }
}
