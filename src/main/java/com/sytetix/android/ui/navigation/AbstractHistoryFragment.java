package com.sytetix.android.ui.navigation;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.sytetix.android.R;

/**
 * A navigation fragment listing a history (such as the calls): while its first page loads it
 * shows a progress, and once loaded with nothing in it, its empty view.
 */
public abstract class AbstractHistoryFragment extends AbstractNavigationFragment {

    private View progressView;
    private View emptyView;

    /**
     * Puts the progress over the list's container.
     *
     * @param hasEmptyView the container holds the empty view ({@code history_empty_layout})
     */
    protected void setupViews(LayoutInflater inflater, FrameLayout container, boolean hasEmptyView) {
        emptyView = hasEmptyView ? container.findViewById(R.id.history_empty_layout) : null;
        progressView = inflater.inflate(R.layout.history_progress, container, false);
        container.addView(progressView);
        checkToDisplayProgressOrEmpty();
    }

    /** Shows the progress while the first page loads, else the empty view when there is nothing. */
    protected void checkToDisplayProgressOrEmpty() {
        boolean loading = isLoadingInitialData();
        if (progressView != null) {
            progressView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
        if (emptyView != null) {
            emptyView.setVisibility(!loading && !hasItemsInList() ? View.VISIBLE : View.GONE);
        }
    }

    /** Whether the first page is still on its way. */
    protected abstract boolean isLoadingInitialData();

    protected abstract boolean hasItemsInList();
}
