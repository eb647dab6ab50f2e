/*
 * Builds the Menu tab's first screen as a plain list of five string resources and routes each tap
 * by the resource id of its row. The ids in items serve both as the row text and as the click key.
 * onCreateView fills items before the adapter reads it, and onItemClicked compares against the
 * same ids. The order in which ids are added is the order of the rows.
 */
package com.sytetix.android.ui.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sytetix.android.R;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.navigation.AbstractNavigationFragment;
import com.sytetix.android.ui.navigation.BaseNavigationActivity;
import com.sytetix.android.ui.session.LogoutDialogHelper;
import com.sytetix.android.ui.util.AnimationHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The first screen of the Menu tab: what the app offers there. Favorites and contacts open in the
 * tab ({@link BaseNavigationActivity#pushMenuFragment}); the settings open their screens; log out
 * asks first.
 */
public class MenuFragment extends AbstractNavigationFragment {

    /** The menu screens that pushMenuFragment opens. */
    public static final int MENU_FAVORITES = 1;
    public static final int MENU_CONTACTS = 2;

    /**
     * Holds one string resource id per row, in row order, so an adapter position indexes it
     * directly.
     */
    private final List<Integer> items = new ArrayList<Integer>();

    @Override
    public AbstractNavigationFragment newInstance() {
        return new MenuFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onCreateView can run again for the same fragment when its view is recreated, so the list
        // is cleared first. Without this the ids would be added again and every row would repeat.
        items.clear();
        items.add(R.string.directory_favorites);
        items.add(R.string.menu_contacts);
        items.add(R.string.menu_incall_notifications);
        items.add(R.string.menu_change_pin);
        items.add(R.string.logout);
        List<String> texts = new ArrayList<String>();
        for (int item : items) {
            texts.add(getString(item));
        }
        ListView list = new ListView(getActivity());
        list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, texts) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                // The listener is set on each row view, recycled or new, and captures this call's
                // position. A recycled row therefore answers for the position it now shows.
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onItemClicked(items.get(position));
                    }
                });
                return row;
            }
        });
        return list;
    }

    private void onItemClicked(int item) {
        if (item == R.string.directory_favorites) {
            navigationActivity.pushMenuFragment(MENU_FAVORITES, AnimationHelper.AnimationDirection.RIGHT_TO_LEFT);
        } else if (item == R.string.menu_contacts) {
            navigationActivity.pushMenuFragment(MENU_CONTACTS, AnimationHelper.AnimationDirection.RIGHT_TO_LEFT);
        } else if (item == R.string.menu_incall_notifications) {
            open(getSytetixApp().getIncallNotificationActivityClass());
        } else if (item == R.string.menu_change_pin) {
            open(getSytetixApp().getPinLockChangeScreenActivityClass());
        } else {
            new LogoutDialogHelper(navigationActivity).show(true);
        }
    }

    private void open(Class<? extends AbstractSytetixActivity> screen) {
        navigationActivity.startActivity(screen, null, false, false, false);
    }

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.menu_title);
    }

    @Override
    public String getAnalyticsDirectoryName() {
        return "Menu";
    }
}
