package com.sytetix.android.ui.widgets;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Sideways swipes on the rows of a list. The row's swipe view follows the finger; a swipe over a
 * third of the row's width that the listener allows is told to it, and the row slides back unless
 * the listener keeps it. With a delete button, a swipe to the left (or a tap on the row's remove
 * icon) reveals the row's delete button instead; a scroll, a touch on another row or
 * {@link #resetView()} hides it again.
 */
public class SwipeTouchDetector implements View.OnTouchListener {

    /** What the list's adapter tells of its row views. */
    public interface SwipeAdapterInterface {
        /** The row's position within its group; -1 for a view that is no row. */
        int getChildPositionForView(View item);

        int getGroupPositionForView(View item);

        boolean isViewSwipeable(View item);
    }

    /** Decides on and hears the swipes, by the row's group and child positions. */
    public interface SwipeListener {
        boolean canSwipeLeft(int primaryTextPos, int secondaryTextPos);

        boolean canSwipeRight(int primaryTextPos, int secondaryTextPos);

        /** Whether the row slides back once its swipe was told. */
        boolean canResetViewsAfterSwipe();

        /** Whether a finished swipe is told at all. */
        boolean canExecuteAfterSwipe();

        void onSwipeRight(int primaryTextPos, int secondaryTextPos);

        void onSwipeLeft(int primaryTextPos, int secondaryTextPos);

        /** The rows slid back; changed when one had moved or showed its delete button. */
        void onViewsReset(boolean changed);
    }

    /** Hears the delete button of a row. */
    public interface DeleteRowListener {
        void onDelete(int primaryTextPos, int secondaryTextPos);
    }

    /** Hears the delete button of a row being revealed. */
    public interface SwipeToDeleteEvents {
        void onRevealingDeleteButton(int primaryTextPos, int secondaryTextPos);
    }

    private final ListView listView;
    private final SwipeAdapterInterface adapter;
    private final int swipeViewId;
    private final int removeRowId;
    private final int deleteButtonId;
    private final SwipeListener listener;
    private final int touchSlop;
    private SwipeToDeleteEvents swipeToDeleteEvents;

    private View row;
    private float downX;
    private float downY;
    private boolean swiping;
    private boolean deleteRevealed;

    /** Swipes only, no delete button. */
    public SwipeTouchDetector(ListView listView, SwipeAdapterInterface adapter, int swipeViewId, SwipeListener listener) {
        this(listView, adapter, swipeViewId, 0, 0, listener, null);
    }

    /**
     * Swipes that reveal the row's delete button (deleteButtonId), also revealed by a tap on the
     * row's remove icon (removeRowId). The button's own click reaches the delete listener through
     * the adapter, which binds it.
     */
    public SwipeTouchDetector(ListView listView, SwipeAdapterInterface adapter, int swipeViewId, int removeRowId,
                              int deleteButtonId, SwipeListener listener, DeleteRowListener deleteRowListener) {
        this.listView = listView;
        this.adapter = adapter;
        this.swipeViewId = swipeViewId;
        this.removeRowId = removeRowId;
        this.deleteButtonId = deleteButtonId;
        this.listener = listener;
        this.touchSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
    }

    public void setSwipeToDeleteEvents(SwipeToDeleteEvents events) {
        this.swipeToDeleteEvents = events;
    }

    public boolean isDeleteRevealed() {
        return deleteRevealed;
    }

    /** Scrolling the list hides a revealed delete button. */
    public void makeScrollListener() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState != SCROLL_STATE_IDLE && deleteRevealed) {
                    resetView();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /** Slides every row back and hides the delete buttons. */
    public void resetView() {
        boolean changed = deleteRevealed;
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            View swipeView = child.findViewById(swipeViewId);
            if (swipeView != null && swipeView.getTranslationX() != 0) {
                swipeView.setTranslationX(0);
                changed = true;
            }
            View deleteButton = deleteButtonId != 0 ? child.findViewById(deleteButtonId) : null;
            if (deleteButton != null) {
                deleteButton.setVisibility(View.GONE);
            }
        }
        deleteRevealed = false;
        listener.onViewsReset(changed);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                swiping = false;
                row = rowAt((int) downX, (int) downY);
                if (deleteRevealed && (row == null || row.findViewById(deleteButtonId).getVisibility() != View.VISIBLE)) {
                    resetView();
                }
                return false;
            case MotionEvent.ACTION_MOVE: {
                if (row == null) {
                    return false;
                }
                float dx = event.getX() - downX;
                if (!swiping && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    swiping = true;
                    listView.requestDisallowInterceptTouchEvent(true);
                }
                if (swiping && canSwipe(dx)) {
                    row.findViewById(swipeViewId).setTranslationX(dx);
                }
                return swiping;
            }
            case MotionEvent.ACTION_UP:
                if (row == null) {
                    return false;
                }
                if (swiping) {
                    swipeEnded(event.getX() - downX);
                    return true;
                }
                if (removeRowId != 0 && isOn(row.findViewById(removeRowId), event) && canSwipe(-1)) {
                    revealDelete();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_CANCEL:
                if (row != null && swiping) {
                    row.findViewById(swipeViewId).setTranslationX(0);
                }
                swiping = false;
                return false;
            default:
                return false;
        }
    }

    private void swipeEnded(float dx) {
        swiping = false;
        View swipeView = row.findViewById(swipeViewId);
        boolean done = Math.abs(dx) > row.getWidth() / 3f && canSwipe(dx) && listener.canExecuteAfterSwipe();
        if (done && dx < 0 && deleteButtonId != 0) {
            swipeView.setTranslationX(0);
            revealDelete();
            return;
        }
        if (done && dx < 0) {
            listener.onSwipeLeft(adapter.getGroupPositionForView(row), adapter.getChildPositionForView(row));
        } else if (done) {
            listener.onSwipeRight(adapter.getGroupPositionForView(row), adapter.getChildPositionForView(row));
        }
        if (!done || listener.canResetViewsAfterSwipe()) {
            swipeView.setTranslationX(0);
        }
    }

    private void revealDelete() {
        int group = adapter.getGroupPositionForView(row);
        int child = adapter.getChildPositionForView(row);
        row.findViewById(deleteButtonId).setVisibility(View.VISIBLE);
        deleteRevealed = true;
        if (swipeToDeleteEvents != null) {
            swipeToDeleteEvents.onRevealingDeleteButton(group, child);
        }
        listener.onSwipeLeft(group, child);
    }

    private boolean canSwipe(float dx) {
        int group = adapter.getGroupPositionForView(row);
        int child = adapter.getChildPositionForView(row);
        return dx < 0 ? listener.canSwipeLeft(group, child) : listener.canSwipeRight(group, child);
    }

    /** The swipeable row under the point, or null. */
    private View rowAt(int x, int y) {
        Rect bounds = new Rect();
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            child.getHitRect(bounds);
            if (bounds.contains(x, y)) {
                return adapter.isViewSwipeable(child) ? child : null;
            }
        }
        return null;
    }

    /** Whether the touch, in the list's coordinates, is on the view (shown) of the current row. */
    private boolean isOn(View view, MotionEvent event) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return false;
        }
        int[] list = new int[2];
        int[] target = new int[2];
        listView.getLocationInWindow(list);
        view.getLocationInWindow(target);
        float x = list[0] + event.getX() - target[0];
        float y = list[1] + event.getY() - target[1];
        return x >= 0 && y >= 0 && x < view.getWidth() && y < view.getHeight();
    }
}
