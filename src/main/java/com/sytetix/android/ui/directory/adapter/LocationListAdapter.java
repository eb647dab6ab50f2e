/*
 * Builds the views of a grouped list of directory places. Each header is plain text with its
 * action hidden. Each row shows the node's name, an optional icon, a detail line from getDetail
 * and, in group message mode, a checkbox for rooms. Row taps go to the Listener by position, and
 * the Listener looks the item up again through getChild. Subclasses change the detail line by
 * overriding getDetail.
 */
package com.sytetix.android.ui.directory.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.directory.GroupMessageAction;

import java.util.List;
import java.util.Map;

/**
 * The rows of a list of places (buildings, units, departments, teams, rooms) under headers, each
 * with the place's icon and, when asked, how many people are online there. A tap on a row goes to
 * the listener.
 */
public class LocationListAdapter extends GroupedListAdapter<DirectoryNode> {

    /** Hears taps on the rows. */
    public interface Listener {
        void onLocationClicked(int groupPosition, int childPosition);
    }

    protected final Context context;
    private final LayoutInflater inflater;
    private final int iconResId;
    private final boolean showOnlineCount;
    private final Listener listener;
    /**
     * Zero means no divider; it is read only when a row view is first inflated, so set it before
     * the list is shown.
     */
    private int customChildDivider;

    public LocationListAdapter(Context context, List<String> listHeaders, Map<String, List<DirectoryNode>> headerToItemsMap,
                               int iconResId, boolean showOnlineCount, Listener listener) {
        super(listHeaders, headerToItemsMap);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.iconResId = iconResId;
        this.showOnlineCount = showOnlineCount;
        this.listener = listener;
    }

    /** A layout put under each row. */
    public void setCustomChildDivider(int layoutId) {
        this.customChildDivider = layoutId;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(R.layout.row_group_header, parent, false);
        ((TextView) view.findViewById(R.id.tv_group_header)).setText(getGroup(groupPosition));
        view.findViewById(R.id.tv_group_action).setVisibility(View.GONE);
        return view;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.row_location, parent, false);
            // The divider is added once, at inflation; recycled rows already carry it and skip
            // this step.
            if (customChildDivider != 0) {
                ((LinearLayout) view).addView(inflater.inflate(customChildDivider, (ViewGroup) view, false));
            }
        }
        DirectoryNode node = getChild(groupPosition, childPosition);
        ((TextView) view.findViewById(R.id.tv_location_name)).setText(node.getDisplayName());
        ImageView icon = (ImageView) view.findViewById(R.id.iv_location_icon);
        icon.setImageResource(iconResId);
        // The icon is hidden on load-more rows and whenever the icon id is 0.
        icon.setVisibility(iconResId != 0 && !node.isLoadMoreNode() ? View.VISIBLE : View.GONE);
        TextView detail = (TextView) view.findViewById(R.id.tv_location_detail);
        detail.setText(node.isLoadMoreNode() ? null : getDetail(node));
        // A null or empty detail hides the line, so rows without one take no space.
        detail.setVisibility(detail.getText().length() > 0 ? View.VISIBLE : View.GONE);
        GroupMessageAction group = GroupMessageAction.getInstance();
        // Only rooms can be picked, and only while group message mode is on; the box is checked
        // when the room's id is picked in the shared GroupMessageAction.
        boolean pickable = group.isGroupMessageMode() && node.isRoom();
        CheckBox selected = (CheckBox) view.findViewById(R.id.cb_location_selected);
        selected.setVisibility(pickable ? View.VISIBLE : View.GONE);
        selected.setChecked(pickable && group.isPicked(node.getObjId()));
        // A new click listener is bound each time, so a recycled view reports the positions it
        // shows now, not the ones it was inflated for.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onLocationClicked(groupPosition, childPosition);
                }
            }
        });
        return view;
    }

    /** The line under the place's name: how many are online there, when asked. */
    protected String getDetail(DirectoryNode node) {
        // The line appears only when showOnlineCount is set and the node has an available count;
        // the string is formatted with getOnlineCount, not with the available count.
        if (showOnlineCount && node.getAvailableCount() != null) {
            return context.getString(R.string.location_online_count, node.getOnlineCount());
        }
        return null;
    }
}
