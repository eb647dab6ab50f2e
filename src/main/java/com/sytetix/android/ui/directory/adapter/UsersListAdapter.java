package com.sytetix.android.ui.directory.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.directory.GroupMessageAction;
import com.sytetix.android.ui.util.UserDisplayUtil;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The rows of a users list: users (or the roles they hold) under headers, each with its presence.
 * A tap on a row goes to the listener, a swipe to the delegate; in group message mode a row shows
 * whether it is picked and a header can pick its whole group.
 */
public class UsersListAdapter extends GroupedListAdapter<DirectoryNode> {

    /** What a swipe on a row does: call or text, or during a call transfer, transfer. */
    public enum SWIPE_OPTION {
        SWIPE_INDEX_0,
        SWIPE_INDEX_1
    }

    /** How the users are listed: by name, by role, or by room. */
    public enum ViewType {
        NAME,
        ROLE,
        ROOM
    }

    /** Hears taps on the rows and asks what the headers show. */
    public interface Listener {
        void onUserRowClicked(int groupPosition, int childPosition);

        /** @return whether the whole group is now picked */
        boolean groupMessageSelectAll(int groupIndex, String key);

        void groupMessageDeselectAll(int groupIndex, String key);

        /** Whether some user of the group is picked. */
        boolean isSingleUserSelected(int groupIndex, String key);

        /** Whether the rows show the user's place under the name. */
        boolean shouldDisplayUnit();
    }

    /** Decides and carries out the swipes on rows. */
    public interface Delegate {
        boolean canSwipeLeft(int groupPosition, int childPosition);

        boolean canSwipeRight(int groupPosition, int childPosition);

        void onSwipeLeft(int groupPosition, int childPosition);

        void onSwipeRight(int groupPosition, int childPosition);
    }

    private final Context context;
    private final LayoutInflater inflater;
    private final int swipeOptionIndex;
    private final boolean swipeLeftOptEnabled;
    private final boolean showPresence;
    private Listener listener;
    private Delegate delegate;
    private SwipeRowTouchListener swipeTouchListener;
    private ViewType viewType = ViewType.NAME;
    private int customChildDivider;
    private DirectoryObjectId roleLocation;
    private String patientId;
    private boolean ignoreHeaderFirstRow;
    private List<Integer> visibleGroupActionIndexes = new ArrayList<Integer>();

    /**
     * @param swipeOptionIndex    the ordinal of the {@link SWIPE_OPTION} of the rows
     * @param swipeLeftOptEnabled whether the left swipe (the call) is offered
     * @param showPresence        whether the rows show the presence
     */
    public UsersListAdapter(Context context, List<String> listHeaders, Map<String, List<DirectoryNode>> headerToUserListMap,
                            int swipeOptionIndex, boolean swipeLeftOptEnabled, boolean showPresence, Listener listener) {
        super(listHeaders, headerToUserListMap);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.swipeOptionIndex = swipeOptionIndex;
        this.swipeLeftOptEnabled = swipeLeftOptEnabled;
        this.showPresence = showPresence;
        this.listener = listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public Delegate getDelegate() {
        return delegate;
    }

    public void setSwipeTouchListener(SwipeRowTouchListener swipeTouchListener) {
        this.swipeTouchListener = swipeTouchListener;
    }

    public SWIPE_OPTION getSwipeOption() {
        return SWIPE_OPTION.values()[swipeOptionIndex];
    }

    public boolean isSwipeLeftOptEnabled() {
        return swipeLeftOptEnabled;
    }

    public void setHeaderToUserListMap(Map<String, List<DirectoryNode>> headerToUserListMap) {
        setHeaderToItemsMap(headerToUserListMap);
    }

    public void setViewType(ViewType viewType) {
        this.viewType = viewType;
    }

    public ViewType getViewType() {
        return viewType;
    }

    /** A layout put under each row. */
    public void setCustomChildDivider(int layoutId) {
        this.customChildDivider = layoutId;
    }

    /** The place the role rows stand for. */
    public void setRoleLocation(DirectoryObjectId roleLocation) {
        this.roleLocation = roleLocation;
    }

    /** The patient the list's users care for, or null. */
    public void setPatientID(String patientId) {
        this.patientId = patientId;
    }

    public boolean hasPatient() {
        return patientId != null;
    }

    /** Whether the first group's header is left out. */
    public void setIgnoreHeaderFirstRow(boolean ignoreHeaderFirstRow) {
        this.ignoreHeaderFirstRow = ignoreHeaderFirstRow;
    }

    /** The groups whose header offers picking the whole group, in group message mode. */
    public void setVisibleGroupActionIndexes(List<Integer> visibleGroupActionIndexes) {
        this.visibleGroupActionIndexes = visibleGroupActionIndexes;
    }

    public boolean isLoadMoreRow(int groupPosition, int childPosition) {
        DirectoryNode node = getChild(groupPosition, childPosition);
        return node != null && node.isLoadMoreNode();
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(R.layout.row_group_header, parent, false);
        final String key = getGroup(groupPosition);
        TextView header = (TextView) view.findViewById(R.id.tv_group_header);
        header.setText(key);
        header.setVisibility(ignoreHeaderFirstRow && groupPosition == 0 ? View.GONE : View.VISIBLE);
        TextView action = (TextView) view.findViewById(R.id.tv_group_action);
        if (GroupMessageAction.getInstance().isGroupMessageMode() && visibleGroupActionIndexes.contains(groupPosition) && listener != null) {
            final boolean selected = listener.isSingleUserSelected(groupPosition, key);
            action.setText(selected ? R.string.group_message_deselect_all : R.string.group_message_select_all);
            action.setVisibility(View.VISIBLE);
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selected) {
                        listener.groupMessageDeselectAll(groupPosition, key);
                    } else {
                        listener.groupMessageSelectAll(groupPosition, key);
                    }
                    notifyDataSetChanged();
                }
            });
        } else {
            action.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.row_user, parent, false);
            if (customChildDivider != 0) {
                ((LinearLayout) view).addView(inflater.inflate(customChildDivider, (ViewGroup) view, false));
            }
        }
        DirectoryNode node = getChild(groupPosition, childPosition);
        TextView name = (TextView) view.findViewById(R.id.tv_user_name);
        TextView subtitle = (TextView) view.findViewById(R.id.tv_user_subtitle);
        TextView presence = (TextView) view.findViewById(R.id.tv_user_presence);
        CheckBox selected = (CheckBox) view.findViewById(R.id.cb_user_selected);
        boolean roleRow = viewType == ViewType.ROLE && node.getTag() != null;
        boolean userRow = node.isUser() && !node.isLoadMoreNode();
        if (node.isLoadMoreNode()) {
            name.setText(node.getDisplayName());
            subtitle.setText(null);
        } else if (roleRow) {
            name.setText(node.getTag());
            subtitle.setText(node.isUser() ? node.getDisplayName()
                    : context.getString(R.string.role_online_count, node.getOnlineCount()));
        } else if (userRow) {
            name.setText(node.backupDisplayName());
            subtitle.setText(UserDisplayUtil.getRoleAndLocation(node, listener != null && listener.shouldDisplayUnit()));
        } else {
            name.setText(node.getDisplayName());
            subtitle.setText(node.getSubtype() != null ? node.getSubtype() : node.getObjId().getObjType());
        }
        subtitle.setVisibility(subtitle.getText().length() > 0 ? View.VISIBLE : View.GONE);
        if (showPresence && userRow && !roleRow) {
            presence.setText(UserDisplayUtil.getPresenceText(context, node.getPresence()));
            presence.setTextColor(UserDisplayUtil.getPresenceColor(context, node.getPresence()));
            presence.setVisibility(View.VISIBLE);
        } else {
            presence.setVisibility(View.GONE);
        }
        // a user, or a role several hold, is picked for a group message
        GroupMessageAction group = GroupMessageAction.getInstance();
        boolean groupMessageMode = group.isGroupMessageMode() && (userRow || roleRow);
        selected.setVisibility(groupMessageMode ? View.VISIBLE : View.GONE);
        selected.setChecked(groupMessageMode && (group.getSelectedUsers().contains(node.getObjId().getId()) || group.isPicked(node.getObjId())));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onUserRowClicked(groupPosition, childPosition);
                }
            }
        });
        if (swipeTouchListener != null) {
            swipeTouchListener.setRow(view, groupPosition, childPosition);
        }
        return view;
    }
}
