package com.sytetix.android.ui.directory;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

/**
 * The list of a directory screen: groups under headers, always expanded, with a header area above
 * them for a banner.
 */
public class DirectoryListView extends ExpandableListView {

    private final RelativeLayout headerLayout;

    public DirectoryListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        headerLayout = new RelativeLayout(context);
        addHeaderView(headerLayout, null, false);
        setGroupIndicator(null);
        // a tap on a header does not fold its group
        setOnGroupClickListener(new OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
    }

    /** The area above the groups. */
    public RelativeLayout getHeaderLayout() {
        return headerLayout;
    }

    /** Unfolds every group. */
    public void expandGroupsForHeaders() {
        if (getExpandableListAdapter() == null) {
            return;
        }
        for (int i = 0; i < getExpandableListAdapter().getGroupCount(); i++) {
            expandGroup(i);
        }
    }
}
