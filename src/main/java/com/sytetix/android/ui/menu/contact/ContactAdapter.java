package com.sytetix.android.ui.menu.contact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.ui.directory.adapter.GroupedListAdapter;
import com.sytetix.android.ui.directory.adapter.UsersListAdapter;
import com.sytetix.protocol.vap.datamodel.Contact;

import java.util.List;
import java.util.Map;

/**
 * The rows of the personal contacts under their headers: name and number. A tap goes to the
 * listener, a horizontal stroke across a row to it as a swipe, when it allows that swipe.
 */
public class ContactAdapter extends GroupedListAdapter<Contact> {

    /** Hears taps and decides and carries out the swipes. */
    public interface Listener extends UsersListAdapter.Delegate {
        void onContactClicked(int groupPosition, int childPosition);
    }

    /** How far a stroke goes to count as a swipe, in dp. */
    private static final int SWIPE_DISTANCE_DP = 60;

    private final LayoutInflater inflater;
    private final boolean callAllowed;
    private final boolean transferring;
    private Listener listener;

    private final View.OnTouchListener swipeListener = new View.OnTouchListener() {
        private float downX;

        @Override
        public boolean onTouch(View row, MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = event.getRawX();
                return false;
            }
            if (event.getActionMasked() != MotionEvent.ACTION_UP || listener == null) {
                return false;
            }
            int[] position = (int[]) row.getTag();
            float dx = event.getRawX() - downX;
            if (Math.abs(dx) < SWIPE_DISTANCE_DP * row.getResources().getDisplayMetrics().density) {
                return false;
            }
            if (dx < 0 && listener.canSwipeLeft(position[0], position[1])) {
                listener.onSwipeLeft(position[0], position[1]);
                return true;
            } else if (dx > 0 && listener.canSwipeRight(position[0], position[1])) {
                listener.onSwipeRight(position[0], position[1]);
                return true;
            }
            return false;
        }
    };

    /**
     * The adapter shows the lists it is given as they change.
     *
     * @param callAllowed  whether a call may start now
     * @param transferring whether a call is being transferred
     */
    public ContactAdapter(Context context, List<String> headerList, Map<String, List<Contact>> contacts, boolean callAllowed, boolean transferring) {
        super(headerList, contacts);
        // the caller's own list, which it changes before it refreshes the adapter
        this.listHeaders = headerList;
        this.inflater = LayoutInflater.from(context);
        this.callAllowed = callAllowed;
        this.transferring = transferring;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Whether the left swipe (the call) is offered: a call may start and none is transferred. */
    public boolean isCallSwipeEnabled() {
        return callAllowed && !transferring;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(R.layout.row_group_header, parent, false);
        ((TextView) view.findViewById(R.id.tv_group_header)).setText(getGroup(groupPosition));
        return view;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        Contact contact = getChild(groupPosition, childPosition);
        ((TextView) view.findViewById(android.R.id.text1)).setText(contact.getDisplayName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(contact.getPhoneNum());
        view.setTag(new int[]{groupPosition, childPosition});
        view.setOnTouchListener(swipeListener);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onContactClicked(groupPosition, childPosition);
                }
            }
        });
        return view;
    }
}
