package com.sytetix.android.ui.directory.adapter;

import android.view.MotionEvent;
import android.view.View;

/**
 * Swipes on the rows of a users list: a horizontal stroke across a row goes to the adapter's
 * delegate as a swipe left or right, when the delegate allows it for that row. A swipe takes the
 * place of the tap.
 */
public class SwipeRowTouchListener implements View.OnTouchListener {

    /** How far a stroke goes to count as a swipe, in dp. */
    private static final int SWIPE_DISTANCE_DP = 60;

    private final UsersListAdapter adapter;
    private int groupPosition = -1;
    private int childPosition = -1;
    private float downX;
    private float downY;

    public SwipeRowTouchListener(UsersListAdapter adapter) {
        this.adapter = adapter;
    }

    /** The row the next stroke starts on. */
    void setRow(View row, int groupPosition, int childPosition) {
        row.setTag(new int[]{groupPosition, childPosition});
        row.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View row, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                int[] position = (int[]) row.getTag();
                groupPosition = position[0];
                childPosition = position[1];
                downX = event.getRawX();
                downY = event.getRawY();
                return false;
            case MotionEvent.ACTION_UP:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                float distance = SWIPE_DISTANCE_DP * row.getResources().getDisplayMetrics().density;
                boolean swiped = groupPosition >= 0 && Math.abs(dx) > distance && Math.abs(dx) > 2 * Math.abs(dy)
                        && swipe(dx < 0);
                cancelSwipe();
                return swiped;
            case MotionEvent.ACTION_CANCEL:
                cancelSwipe();
                return false;
            default:
                return false;
        }
    }

    private boolean swipe(boolean left) {
        UsersListAdapter.Delegate delegate = adapter.getDelegate();
        if (delegate == null) {
            return false;
        }
        if (left && delegate.canSwipeLeft(groupPosition, childPosition)) {
            delegate.onSwipeLeft(groupPosition, childPosition);
            return true;
        } else if (!left && delegate.canSwipeRight(groupPosition, childPosition)) {
            delegate.onSwipeRight(groupPosition, childPosition);
            return true;
        }
        return false;
    }

    /** Forgets the stroke under way, as when the list changes under it. */
    public void cancelSwipe() {
        groupPosition = -1;
        childPosition = -1;
    }
}
