/*
 * Binds aggregated call history entries, plus an optional load-more row, to reusable list rows,
 * and keeps the user parties shown in step with the directory. Each row view stores its child
 * views, the position it was bound to and its party in a CallHistoryListHolder. The swipe detector
 * reads these back through getChildPositionForView and isViewSwipeable to find and delete rows.
 * activateUsers registers the current user parties with DirectoryCache, with this adapter as
 * listener, so nodesUpdated can swap in fresh user data and redraw. updateCallList and updateList
 * rerun it after the rows change, and setEditMode switches how call rows are drawn.
 */
package com.sytetix.android.one.voice.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryCache;
import com.sytetix.android.lib.storage.directory.DirectoryListener;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.lib.storage.voice.AggregatedCallInfo;
import com.sytetix.android.lib.storage.voice.BPartyInfo;
import com.sytetix.android.lib.storage.voice.CallInfo;
import com.sytetix.android.ui.util.UserDisplayUtil;
import com.sytetix.android.ui.util.SytetixTextFormatUtil;
import com.sytetix.android.ui.voice.AggregatedCallInfoLoadMore;
import com.sytetix.android.ui.widgets.SwipeTouchDetector;
import com.sytetix.android.util.ImageCacheManager;
import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.util.DateUtil;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.RoleLocation;
import com.sytetix.protocol.vap.datamodel.User;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class CallHistoryListAdapter extends ArrayAdapter<AggregatedCallInfo>
		implements SwipeTouchDetector.SwipeAdapterInterface, DirectoryListener {
	protected static final Logger log = Logger
			.getLogger(CallHistoryListAdapter.class.getName());

	private Context context;
	/**
	 * Rows that getView and the update methods read by position. It starts as the same list handed
	 * to the base adapter, and updateCallList replaces it with the new list.
	 */
	private List<AggregatedCallInfo> aggregatedCalls;
	private SwipeTouchDetector.DeleteRowListener deleteCallback;
	/**
	 * Read each time a call row is bound: it shows the remove icon and labels the delete button
	 * clear instead of delete.
	 */
	private boolean editModeEnabled = false;
	/** The users asked for last: the directory is asked again only for others. */
	private List<DirectoryObjectId> activatedUsers;

	public CallHistoryListAdapter(Context context,
			List<AggregatedCallInfo> objects, SwipeTouchDetector.DeleteRowListener deleteCallback) {
		super(context, R.layout.call_history_list_row, objects);
		this.context = context;
		this.aggregatedCalls = objects;
		this.deleteCallback = deleteCallback;
		activateUsers();
	}

	/**
	 * Collects the directory ids of user parties in row order, skipping the load-more row and any
	 * role or number parties. It registers them as active nodes only when this list differs from
	 * the last one sent.
	 */
	private void activateUsers() {
		List<DirectoryObjectId> activeUsers = new ArrayList<DirectoryObjectId>();
		for (AggregatedCallInfo info : this.aggregatedCalls) {
			if (isLoadMoreNode(info)) {
				continue;
			}
			if (info.getBParty().getType() == BPartyInfo.partyType.BPARTY_USER) {
				activeUsers
						.add(info.getBParty().getUserData().getObjId());
			}
		}
		// List equality compares element by element in order, so the same users in a new order
		// still cause a fresh registration.
		if (activeUsers.equals(activatedUsers)) {
			return;
		}
		activatedUsers = activeUsers;
		DirectoryCache.getDirectory().setActiveNodesById(activeUsers, this);
	}

	/**
	 * Removes the item both from the list getView reads rows from and through the base adapter.
	 */
	@Override
	public void remove(AggregatedCallInfo object) {
		this.aggregatedCalls.remove(object);
		super.remove(object);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final CallHistoryListHolder holder;

		// Rows are recycled: a new row is inflated and its child views are looked up once, and
		// later calls reuse the holder kept in the view's tag.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.call_history_list_row,
					parent, false);
			holder = new CallHistoryListHolder();
			holder.swipeRoot = convertView
					.findViewById(R.id.call_history_list_view_to_swipe);
			holder.bPartyName = (TextView) convertView
					.findViewById(R.id.call_history_list_bparty_name);
			holder.avatar = (ImageView) convertView
					.findViewById(R.id.call_history_list_avatar);
			holder.started = (TextView) convertView
					.findViewById(R.id.call_history_list_started_time);
			holder.callInfo = (TextView) convertView
					.findViewById(R.id.call_history_list_call_info);
			holder.presenceIndicator = (ImageView) convertView
					.findViewById(R.id.call_history_list_presence_indicator);
			holder.removeRow = (ImageView) convertView
					.findViewById(R.id.call_history_list_remove_row);
			holder.deleteTV = (TextView) convertView
					.findViewById(R.id.call_history_list_delete_row_button);
			convertView.setTag(holder);
		} else {
			holder = (CallHistoryListHolder) convertView.getTag();
		}

		// Set on every bind because a recycled row would otherwise delete the position it showed
		// before. Group 0 matches getGroupPositionForView.
		holder.deleteTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				deleteCallback.onDelete(0, position);
			}
		});

		convertView.setBackgroundResource(R.drawable.selector_list_row);
		holder.swipeRoot.setBackgroundResource(R.drawable.selector_list_row);
		AggregatedCallInfo itemAt = this.aggregatedCalls.get(position);

		// Binding holder fields to current item
		if (itemAt instanceof AggregatedCallInfoLoadMore) {
			setLoadMoreNode(holder,
					((AggregatedCallInfoLoadMore) itemAt).getDisplayString());
		} else {
			setAggregatedCallsNode(holder, itemAt);
		}

		// Saving current position in row holder
		holder.position = position;

		return convertView;
	}

	private void setAggregatedCallsNode(CallHistoryListHolder holder,
			AggregatedCallInfo itemAt) {
		// A row last used for the load-more entry has its date, call info and presence hidden, so
		// they are made visible again before a call is bound.
		restoreViewFieldsVisibility(holder);
		BPartyInfo bPartyInfo = itemAt.getBParty();
		holder.info = bPartyInfo;
		BPartyInfo.partyType partyType = bPartyInfo.getType();
		if (partyType == BPartyInfo.partyType.BPARTY_USER) {
			DirectoryNode userData = bPartyInfo.getUserData();
			// User avatars are fetched through the shared image cache into this row's avatar view
			// at a 240 by 240 thumbnail size.
			if (userData.getAvatar() != null) {
				ImageCacheManager.getInstance().loadThumbBitmap(
						getContext().getApplicationContext(),
						userData.getAvatar().getUrl(), holder.avatar, 240, 240,
						0);
			} else {
				// a recycled row must not keep another user's picture
				holder.avatar.setImageResource(R.drawable.vcom_dir_cellicon_generic_a);
			}
			holder.presenceIndicator.setVisibility(View.VISIBLE);
			holder.presenceIndicator
					.setImageResource(UserDisplayUtil
							.getPresenceResource(userData
									));
			holder.bPartyName.setText(userData.getDisplayName());
		} else if (partyType == BPartyInfo.partyType.BPARTY_ROLE) {
			RoleLocation roleData = bPartyInfo.getRoleData();
			holder.avatar
					.setImageResource(R.drawable.vcom_dir_cellicon_roles_a);
			holder.presenceIndicator.setVisibility(View.GONE);
			// Roles show as role and location, so role Nurse at location Ward 3 reads Nurse - Ward
			// 3.
			holder.bPartyName.setText(roleData.getRole() + " - "
					+ roleData.getLocation());
		} else {
			// Phone number anonymous etc
			if (!bPartyInfo.canDisplayNumber()) {
				// A number that may not be shown gets the generic icon instead of the phone-number
				// icon.
				holder.avatar
						.setImageResource(R.drawable.vcom_dir_cellicon_generic_a);
			} else {
				holder.avatar
						.setImageResource(R.drawable.von_call_history_cellicon_phone_number);
			}
			holder.presenceIndicator.setVisibility(View.GONE);
			// Falls back to the formatted phone number only when the party has no display name.
			if (bPartyInfo.getDisplayName() != null) {
				holder.bPartyName.setText(bPartyInfo.getDisplayName());
			} else {
				holder.bPartyName.setText(SytetixTextFormatUtil
						.getFormattedPhoneNumber(bPartyInfo.getPhoneNumberData()));
			}
		}
		holder.started.setText(DateUtil
				.getSytetixDateAndTimeFormatUsingDeviceFormat(itemAt.getStarted(),
						this.context));
		CallInfo.CallType type = itemAt.getType();
		String callInfoString = type.getMsg();
		// Text colors are set on both branches because a recycled row keeps the color of the call
		// it showed before. A missed row with a count of 3 reads as the missed message followed by
		// (3), and a count of 0 adds nothing.
		if (type == CallInfo.CallType.MISSED_CALL) { // Missed call
														// color
			holder.bPartyName.setTextColor(context.getResources()
					.getColorStateList(R.color.selector_chat_red_preview_row));
			holder.callInfo.setTextColor(context.getResources()
					.getColorStateList(R.color.selector_chat_red_preview_row));
			if (itemAt.getNumCalls() > 0) {
				callInfoString += " (" + itemAt.getNumCalls() + ")";
			}
		} else {
			// Just normal color
			holder.bPartyName.setTextColor(context.getResources()
					.getColorStateList(R.color.selector_row_title));
			holder.callInfo.setTextColor(context.getResources()
					.getColorStateList(R.color.selector_row_subtitle));
			// Error calls are showed just like outgoing calls
			if (type == CallInfo.CallType.ERROR_CALL) {
				callInfoString = CallInfo.CallType.OUTGOING_CALL.getMsg();
			}
		}
		// Edit mode is applied on each bind, which is why setEditMode forces the rows to be
		// rebound.
		if (editModeEnabled) {
			holder.removeRow.setVisibility(View.VISIBLE);
			holder.deleteTV.setText(context.getString(R.string.clear));
		} else {
			holder.removeRow.setVisibility(View.GONE);
			holder.deleteTV.setText(context.getString(R.string.delete));
		}
		holder.callInfo.setText(callInfoString);
	}

	/**
	 * Shows only the icon and title. The hidden fields are turned back on by
	 * restoreViewFieldsVisibility when the row is reused for a call.
	 */
	private void setLoadMoreNode(CallHistoryListHolder holder, String value) {
		holder.avatar.setImageResource(R.drawable.vcom_dir_cellicon_loadmore_a);
		holder.bPartyName.setText(value);
		holder.bPartyName.setTextColor(context.getResources().getColorStateList(
				R.color.selector_row_title));
		holder.presenceIndicator.setVisibility(View.GONE);
		holder.started.setVisibility(View.GONE);
		holder.removeRow.setVisibility(View.GONE);
		holder.callInfo.setVisibility(View.GONE);
	}

	private void restoreViewFieldsVisibility(CallHistoryListHolder holder) {
		// Restoring visibility of row fields
		holder.presenceIndicator.setVisibility(View.VISIBLE);
		holder.started.setVisibility(View.VISIBLE);
		holder.callInfo.setVisibility(View.VISIBLE);
	}

	/**
	 * Copies the new presence onto the first user row whose user id matches and stops there, then
	 * redraws all rows.
	 */
	public void updateUser(User updatedUser) {
		for (AggregatedCallInfo info : this.aggregatedCalls) {
			// the load-more row has no party
			if (isLoadMoreNode(info)) {
				continue;
			}
			if (info.getBParty().getType() == BPartyInfo.partyType.BPARTY_USER
					&& info.getBParty().getUserData().getUserId()
							.equals(updatedUser.getUserId())) {
				info.getBParty().getUserData()
						.setPresence(updatedUser.getPresence());
				break;
			}
		}
		// TODO optimize
		notifyDataSetChanged();
	}

	/**
	 * Replaces the row list and refills the base adapter with it, then re-registers active users
	 * and redraws. The size is computed only for the log line.
	 */
	public void updateCallList(List<AggregatedCallInfo> callList) {
		int size = CollectionUtil.isNullOrEmpty(callList) ? 0 : callList.size();
		log.info("Update call list with " + size + " calls");
		this.aggregatedCalls = callList;
		super.clear();
		super.addAll(this.aggregatedCalls);
		updateList();
	}

	/**
	 * Returns the position saved at the last bind, or -1 for views whose tag is not a row holder
	 * of this adapter.
	 */
	@Override
	public int getChildPositionForView(View item) {
		if (item.getTag() instanceof CallHistoryListHolder) {
			CallHistoryListHolder holder = (CallHistoryListHolder) item
					.getTag();
			return holder.position;
		}
		return -1;
	}

	/**
	 * Rows are flat, so every view is in group 0.
	 */
	@Override
	public int getGroupPositionForView(View item) {
		return 0;
	}

	/**
	 * Views without a holder cannot be swiped, and neither can the load-more row. A position
	 * outside the current count is treated as not load-more.
	 */
	@Override
	public boolean isViewSwipeable(View item) {
		CallHistoryListHolder holder = (CallHistoryListHolder) item.getTag();
		if (holder == null) {
			return false;
		}
		return !isLoadMoreNode(holder.position);
	}

	/**
	 * Acts only on a real change. Both notifications make the list rebind rows, so the remove icon
	 * and delete label follow the new mode.
	 */
	public void setEditMode(boolean isEditMode) {
		if (editModeEnabled != isEditMode) {
			editModeEnabled = isEditMode;
			notifyDataSetChanged();
			notifyDataSetInvalidated();
		}
	}

	/**
	 * Returns the party stored when this row was last bound as a call. The view must carry a
	 * holder tag.
	 */
	public BPartyInfo getBPartyForRowView(View item) {
		CallHistoryListHolder holder = (CallHistoryListHolder) item.getTag();
		return holder.info;
	}

	@Override
	public void nodesAdded(List<DirectoryNode> nodes) {
		// NOOP
	}

	/**
	 * For each updated node, replaces the user data of the first user row whose data equals it, so
	 * later binds show the fresh name, avatar and presence. It then redraws.
	 */
	@Override
	public void nodesUpdated(List<DirectoryNode> nodes) {
		for (DirectoryNode node : nodes) {
			for (AggregatedCallInfo info : aggregatedCalls) {
				if (isLoadMoreNode(info)) {
					continue;
				}
				if (info.getBParty().getType() == BPartyInfo.partyType.BPARTY_USER
						&& info.getBParty().getUserData().equals(node)) {
					info.getBParty().setUserData(node);
					break;
				}
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public void nodeRemoved(DirectoryNode node) {
		// NOOP
	}

	/**
	 * Registers the current users with the directory before the redraw.
	 */
	public void updateList() {
		activateUsers();
		notifyDataSetChanged();
	}

	public boolean isLoadMoreNode(AggregatedCallInfo item) {
		return item instanceof AggregatedCallInfoLoadMore;
	}

	/**
	 * Bounds-checked against the base adapter's count, so the -1 from getChildPositionForView
	 * yields false.
	 */
	public boolean isLoadMoreNode(int position) {
		if (position < 0 || position >= getCount()) {
			return false;
		}
		return isLoadMoreNode(getItem(position));
	}

	/**
	 * Per-row cache of child views. The position is rewritten on every bind, and the party only
	 * when a call row is bound.
	 */
	class CallHistoryListHolder {
		View swipeRoot;
		TextView bPartyName;
		ImageView avatar;
		TextView started;
		TextView callInfo;
		ImageView presenceIndicator;
		ImageView removeRow;
		TextView deleteTV;
		BPartyInfo info;
		int position;
	}
}
