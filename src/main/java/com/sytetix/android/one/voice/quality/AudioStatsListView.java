/*
 * An expandable list view that sizes itself to the full height of its visible rows, not to the
 * space it is offered, by measuring every row after the normal measure pass. The row count is one
 * per group plus the children of each group that is currently expanded.
 */
package com.sytetix.android.one.voice.quality;

import android.content.Context;
import android.view.View;
import android.widget.ExpandableListView;

public class AudioStatsListView extends ExpandableListView {

    private static final int ROW_HEIGHT_CORRECTION = 3;

    public AudioStatsListView(Context context) {
        super(context);
    }

    private int getNumRows() {
        int rowCount = 0;

        for (int i = 0; i < getExpandableListAdapter().getGroupCount(); i++) {
            if (isGroupExpanded(i)) {
                rowCount += getExpandableListAdapter().getChildrenCount(i);
            }
            rowCount++;
        }

        return rowCount;
    }

    private int getViewHeight() {
        int height = 0;
        // Each flat row is built through the list's wrapped adapter and measured with no size
        // limit, and the divider height is added once per row. With four groups and RX expanded,
        // that is 4 + 12 = 16 rows.
        for (int i = 0; i < getNumRows(); i++) {
            View view = getAdapter().getView(i, null, this);
            view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            height += view.getMeasuredHeight() + getDividerHeight();
        }

        return height;
    }

    @Override
    public boolean expandGroup(int groupPos, boolean animate) {
        return super.expandGroup(groupPos, animate);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The width from the normal pass is kept, and only the height is replaced.
        setMeasuredDimension(getMeasuredWidth(), getViewHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }
}
