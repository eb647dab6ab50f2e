package com.sytetix.android.ui.directory.fragment;

import com.sytetix.android.ui.navigation.AbstractNavigationFragment;

/**
 * The directory's home for a user with no landing spot: the directory's main screen as the root
 * of the directory tab.
 */
public class SuperHomeDirectoryFragment extends MainDirectoryFragment {

    @Override
    public AbstractNavigationFragment newInstance() {
        return new SuperHomeDirectoryFragment();
    }

    @Override
    public String getAnalyticsDirectoryName() {
        return "Home";
    }
}
