package com.sytetix.android.ui.navigation;

import android.view.View;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * A tab listing what the app stores (the alarms, the chats): the list is read again when the tab
 * resumes and when a message changes it, and its empty text shows while it is empty.
 */
public abstract class AbstractListTabFragment<T> extends AbstractNavigationFragment {

    protected ArrayAdapter<T> adapter;
    protected View emptyText;

    /** The items, in the order shown. */
    protected abstract List<T> getItems();

    /** Whether the service message changes the items. */
    protected abstract boolean changesItems(int messageCode);

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void handleVapMessage(int messageCode, Object obj) {
        if (changesItems(messageCode) && getView() != null) {
            refresh();
        }
    }

    protected void refresh() {
        adapter.clear();
        adapter.addAll(getItems());
        emptyText.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
